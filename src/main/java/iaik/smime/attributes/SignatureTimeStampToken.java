package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 * A <code>SignatureTimeStampToken</code> value:
 * <p>
 * <blockquote><pre>
 * SignatureTimeStampToken ::= timeStampToken
 *
 * TimeStampToken ::= ContentInfo
 * </pre></blockquote>
 */
public class SignatureTimeStampToken extends AttributeValue
{

  /**
   * The full OID of the attribute type.
   */
  public final static ObjectID oid = ObjectID.timeStampToken;

  /**
   * The time stamp token.
   */
  private ASN1Object timeStampToken;

  /**
   * Static debugging switch.
   */
  private static boolean debug;

  /**
   * Static initializer. Sets debugging mode.
   */
  static {
    debug = false;
    // The local switch is false, so this AND keeps debugging off regardless of the global mode.
    debug = DebugCMS.getDebugMode() && debug;
    // Maps the time stamp token OID to this class for the Attribute factory; this happens only
    // when this class is initialized.
    Attribute
        .register(oid, SignatureTimeStampToken.class);
  }

  /**
   * Should be used with care --- consider using the standard constructor and then setting the timestamp token.
   */
  public SignatureTimeStampToken()
  {}

  /**
   * Constructor used internally by the Attribute factory method.
   *
   * @param asn1 the <code>ASN1Object</code> containing the BER-encoded data.
   */
  public SignatureTimeStampToken(ASN1Object asn1)
  {
    this();
    // decode only stores the object and never throws, so this constructor declares no
    // CodingException.
    decode(asn1);
  }

  /**
   * Decodes the SignatureTimeStampToken. This method is called by an Attribute decoder.
   *
   * @param asn1 the SignatureTimeStampToken as ASN1Object.
   */
  public void decode(ASN1Object asn1)
  {
    // The ContentInfo is kept as given, without parsing or validation, and replaces any previous
    // token.
    this.timeStampToken = asn1;
  }

  /**
   * Compares this <code>SignatureTimeStampToken</code> to the specified object. The result is <code>true</code> if
   * and only if the argument is not <code>null</code>, and is a <code>SignatureTimeStampToken</code> object that
   * contains the same binary encoding as this object.
   *
   * @param other The object to compare this <code>SignatureTimeStampToken</code> against.
   * @return <code>true</code> if the given object represents a <code>SignatureTimeStampToken</code>
   *         equivalent to this attribute, <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SignatureTimeStampToken)) {
      return false;
    }

    SignatureTimeStampToken that = (SignatureTimeStampToken) other;

    // Two missing tokens are equal; exactly one missing makes them unequal. This check also keeps
    // null away from the encoder.
    if (this.timeStampToken == null || that.timeStampToken == null) {
      return (this.timeStampToken == null) && (that.timeStampToken == null);
    }

    // Comparison is by DER encoding, so tokens held in different object forms but encoding
    // identically are equal. Every call pays for two encodings.
    byte[] thisEncoded = DerCoder.encode(this.timeStampToken);
    byte[] thatEncoded = DerCoder.encode(that.timeStampToken);

    return CryptoUtils.equalsBlock(thisEncoded, thatEncoded);
  }

  /**
   * Returns the OID of the SignatureTimeStampToken attribute type.
   *
   * @return the OID of the SignatureTimeStampToken attribute type.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }

  /**
   * Get a hash code for this object. The hash code is computed from the attribute type OID.
   *
   * @return the hash code.
   */
  public int hashCode()
  {
    // we must not calculate the hash code value from the
    // encoded value. This may lead to an encoding occurs although
    // it is only the hashCode method that is called.
    return oid.hashCode();
  }

  /**
   * Returns the contained timestamp token
   *
   * @return the timestamp token
   */
  public ASN1Object toASN1Object()
  {

    if (this.timeStampToken == null) {
      // An object built with the no-arg constructor and never decoded cannot be encoded.
      throw new NullPointerException("Missing time stamp token!");
    }
    return this.timeStampToken;
  }

  /**
   * Returns a human readable string representation of this <code>SignatureTimeStampToken</code>.
   *
   * @return a human readable string representation of this <code>SignatureTimeStampToken</code>.
   */
  public String toString()
  {
    StringBuffer b = new StringBuffer();
    // A missing token is appended as the text "null".
    b.append(timeStampToken);
    return b.toString();

  }

}
