// Stand-in for outside code that can't be had: the ASN.1 OBJECT IDENTIFIER with a name registry.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Hashtable;

/**
 * ASN.1 OBJECT IDENTIFIER; equal by value. getValue() and getID() give the dotted string.
 */
public class ObjectID extends ASN1Object {

  private static final Hashtable<String, String> names = new Hashtable<String, String>();

  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data");
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "SignedData");
  public static final ObjectID cms_envelopedData =
      new ObjectID("1.2.840.113549.1.7.3", "EnvelopedData");
  public static final ObjectID cms_digestedData =
      new ObjectID("1.2.840.113549.1.7.5", "DigestedData");
  public static final ObjectID cms_encryptedData =
      new ObjectID("1.2.840.113549.1.7.6", "EncryptedData");
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "Receipt");
  public static final ObjectID cms_authData =
      new ObjectID("1.2.840.113549.1.9.16.1.2", "AuthenticatedData");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "ContentType");
  public static final ObjectID messageDigest =
      new ObjectID("1.2.840.113549.1.9.4", "MessageDigest");
  public static final ObjectID smimeCapabilities =
      new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");
  public static final ObjectID contentHint =
      new ObjectID("1.2.840.113549.1.9.16.2.4", "ContentHints");
  public static final ObjectID contentIdentifier =
      new ObjectID("1.2.840.113549.1.9.16.2.7", "ContentIdentifier");
  public static final ObjectID contentReference =
      new ObjectID("1.2.840.113549.1.9.16.2.10", "ContentReference");
  public static final ObjectID signingCertificate =
      new ObjectID("1.2.840.113549.1.9.16.2.12", "SigningCertificate");
  public static final ObjectID timeStampToken =
      new ObjectID("1.2.840.113549.1.9.16.2.14", "TimeStampToken");
  public static final ObjectID signingCertificateV2 =
      new ObjectID("1.2.840.113549.1.9.16.2.47", "SigningCertificateV2");

  private final String id;
  private final String name;

  /** Creates an OID from its dotted form. */
  public ObjectID(String oid) {
    this(oid, null);
  }

  /** Creates an OID with a readable name (registered for the OID if it has none yet). */
  public ObjectID(String oid, String name) {
    asnType = ASN.ObjectID;
    this.id = oid;
    this.name = name;
    if (name != null) {
      names.putIfAbsent(oid, name);
    }
  }

  ObjectID(byte[] content) throws CodingException {
    this(decodeContent(content));
  }

  /** Returns the dotted form. */
  public String getID() {
    return id;
  }

  /** Returns the readable name, or the dotted form if none is known. */
  public String getName() {
    if (name != null) {
      return name;
    }
    String n = names.get(id);
    return n != null ? n : id;
  }

  public Object getValue() {
    return id;
  }

  public boolean equals(Object o) {
    return (o instanceof ObjectID) && ((ObjectID) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getName();
  }

  byte[] encodeContent() {
    String[] arcs = id.split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40));
    writeArc(out, first.add(arcs.length > 1 ? new BigInteger(arcs[1]) : BigInteger.ZERO));
    for (int i = 2; i < arcs.length; i++) {
      writeArc(out, new BigInteger(arcs[i]));
    }
    return out.toByteArray();
  }

  private static void writeArc(ByteArrayOutputStream out, BigInteger v) {
    int groups = Math.max(1, (v.bitLength() + 6) / 7);
    for (int g = groups - 1; g >= 0; g--) {
      int b = v.shiftRight(7 * g).intValue() & 0x7F;
      out.write(g > 0 ? b | 0x80 : b);
    }
  }

  private static String decodeContent(byte[] c) throws CodingException {
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < c.length; i++) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(c[i] & 0x7F));
      if ((c[i] & 0x80) == 0) {
        if (first) {
          int a = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      } else if (i == c.length - 1) {
        throw new CodingException("Truncated OBJECT IDENTIFIER");
      }
    }
    if (first) {
      throw new CodingException("Empty OBJECT IDENTIFIER");
    }
    return sb.toString();
  }
}
