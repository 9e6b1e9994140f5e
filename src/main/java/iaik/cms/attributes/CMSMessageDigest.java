package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * CMSMessageDigest.java
 * 
 * <code>
 * id-messageDigest OBJECT IDENTIFIER ::=
 *   { iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1)
 *     pkcs-9(9) 4 }
 *
 * MessageDigest ::= OCTET STRING
 *
 * messageDigest  MessageDigest,
 * </code>
 *  
 */
public class CMSMessageDigest extends AttributeValue {
  
  static private final boolean debugMode_ = DebugCMS.getDebugMode() & false;
  
  public final static ObjectID oid;

  static {
    // Registers this class with Attribute for the messageDigest attribute type when the class is
    // loaded.
    Attribute.register(ObjectID.messageDigest, CMSMessageDigest.class);
    oid = ObjectID.messageDigest;
  }

  private byte[] digest_;

  /**
   * Creates an empty CMSMessageDigest.
   */
  public CMSMessageDigest() {
    super();
  }

  /**
   * Creates an CMSMessageDigest and decodes the CMSMessageDigest from a given ASN1Object.
   * 
   * @param asn1
   *          The ASN.1 structure representing the CMSMessageDigest.
   */
  public CMSMessageDigest(ASN1Object asn1) {
    this();
    decode(asn1);
  }

  /**
   * Creates an CMSMessageDigest with a given digest.
   * 
   * @param digest
   *          The digest.
   */
  public CMSMessageDigest(byte[] digest) {
    this();
    // Stores the caller's array itself; getDigest returns that same array.
    digest_ = digest;
  }

  /**
   * Decodes an CMSMessageDigest.
   * 
   * @param asn1
   *          The CMSMessageDigest to be decoded as ASN1Object.
   */
  public void decode(ASN1Object asn1) {
    // Expects an OCTET STRING, whose value is taken as the raw digest bytes.
    digest_ = (byte[]) asn1.getValue();
  }

  /**
   * Compares a certain object with this object identifier.
   * 
   * @param obj
   *          The Object to be compared.
   * @return true if the object equals this object, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CMSMessageDigest)) {
      return false;
    }

    CMSMessageDigest other = (CMSMessageDigest) obj;

    // Two unset digests are equal; otherwise the bytes are compared with CryptoUtils.equalsBlock.
    if ((digest_ != null) && (other.digest_ != null)) {
      return CryptoUtils.equalsBlock(digest_, other.digest_);
    }
    else if ((digest_ == null) && (other.digest_ == null)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the attribute type of this attribute value.
   * 
   * @return ObjectID The object id of this attribute.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the digest.
   * 
   * @return byte[]
   */
  public byte[] getDigest() {
    return digest_;
  }

  /**
   * Get a hash code for this object.
   * 
   * @return the hash code for this object.
   */
  public int hashCode() {
    // The hash is computed from the digest bytes, so it agrees with equals.
    return Util.calculateHashCode(digest_);
  }

  /**
   * Encodes this CMSMessageDigest as ASN1Object.
   * 
   * @return The ASN1Object representing this CMSMessageDigest.
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest_);
  }

  /**
   * Returns a String describing this CMSMessageDigest.
   * 
   * @return The String describing this CMSMessageDigest.
   */
  public String toString() {
    StringBuffer buffy = new StringBuffer();
    buffy.append(Util.toString(digest_));
    return buffy.toString();
  }

}
