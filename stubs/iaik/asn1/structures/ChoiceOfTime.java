// Stand-in for outside code that can't be had: Time ::= CHOICE { UTCTime, GeneralizedTime }.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time written as UTCTime (years 1950 to 2049, by default) or GeneralizedTime.
 */
public class ChoiceOfTime {

  private Date date;
  private ASN encodingType;

  /** Creates a time; the encoding type follows the year unless set. */
  public ChoiceOfTime(Date date) {
    this.date = date;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int year = c.get(Calendar.YEAR);
    encodingType = (year >= 1950 && year < 2050) ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  /** Decodes a UTCTime or GeneralizedTime. */
  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.UTCTime) && !obj.isA(ASN.GeneralizedTime)) {
      throw new CodingException("Time expected, found " + obj.getAsnType());
    }
    encodingType = obj.getAsnType();
    date = parse((String) obj.getValue(), obj.isA(ASN.UTCTime));
  }

  private static Date parse(String s, boolean utc) throws CodingException {
    String zone = "GMT";
    int z = Math.max(s.indexOf('Z'), Math.max(s.indexOf('+'), s.indexOf('-')));
    if (z >= 0) {
      if (s.charAt(z) != 'Z') {
        zone = "GMT" + s.substring(z, z + 3) + ":" + s.substring(z + 3);
      }
      s = s.substring(0, z);
    }
    String frac = "";
    int dot = Math.max(s.indexOf('.'), s.indexOf(','));
    if (dot >= 0) {
      frac = s.substring(dot + 1);
      s = s.substring(0, dot);
    }
    String pattern = utc ? "yyMMddHHmmss" : "yyyyMMddHHmmss";
    SimpleDateFormat f = new SimpleDateFormat(pattern.substring(0, s.length()));
    f.setTimeZone(TimeZone.getTimeZone(zone));
    if (utc) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.set(1950, 0, 1, 0, 0, 0);
      f.set2DigitYearStart(c.getTime());
    }
    try {
      Date d = f.parse(s);
      if (frac.length() > 0) {
        d = new Date(d.getTime() + Math.round(Double.parseDouble("0." + frac) * 1000));
      }
      return d;
    } catch (ParseException | RuntimeException ex) {
      throw new CodingException("Invalid time: " + s);
    }
  }

  /** Sets the encoding type, ASN.UTCTime or ASN.GeneralizedTime. */
  public void setEncodingType(ASN type) {
    encodingType = type;
  }

  /** Returns the date. */
  public Date getDate() {
    return date;
  }

  /** Returns the UTCTime or GeneralizedTime. */
  public ASN1Object toASN1Object() {
    boolean utc = ASN.UTCTime.equals(encodingType);
    SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss" : "yyyyMMddHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    String s = f.format(date);
    long ms = ((date.getTime() % 1000) + 1000) % 1000;
    if (!utc && ms != 0) {
      s += ("." + (1000 + ms)).replace(".1", ".").replaceAll("0+$", "");
    }
    return utc ? new UTCTime(s + "Z") : new GeneralizedTime(s + "Z");
  }

  public String toString() {
    return date.toString();
  }
}
