// Stand-in for outside code that can't be had: the ASN.1 UTCTime.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 UTCTime (value YYMMDDhhmmssZ).
 */
public class UTCTime extends ASN1String {

  public UTCTime(String value) {
    super(ASN.UTCTime, value);
  }

  UTCTime(byte[] content) {
    super(ASN.UTCTime, content);
  }
}
