package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;

/**
 * CMSContentType.java
 * 
 * <code>
 * id-contentType OBJECT IDENTIFIER ::=
 *   { iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1)
 *     pkcs-9(9) 3 }
 *
 * ContentType ::= OBJECT IDENTIFIER
 *
 * contentType  ContentType,
 * </code>
 *  
 */
public class CMSContentType extends AttributeValue {

  static private final boolean debugMode_ = DebugCMS.getDebugMode() & false;

  public final static ObjectID oid;

  static {
    // Registers this class with Attribute for the contentType attribute type when the class is
    // loaded.
    Attribute.register(ObjectID.contentType, CMSContentType.class);
    oid = ObjectID.contentType;
  }

  private ObjectID contentType_;

  /**
   * Creates an empty CMSContentType.
   */
  public CMSContentType() {
    super();
  }

  /**
   * Creates an CMSContentType and decodes the CMSContentType from a given ASN1Object.
   * 
   * @param asn1
   *          The ASN.1 structure representing the CMSContentType.
   */
  public CMSContentType(ASN1Object asn1) {
    this();
    decode(asn1);
  }

  /**
   * Creates an CMSContentType with a given content type.
   * 
   * @param contentType
   *          The contentType.
   */
  public CMSContentType(ObjectID contentType) {
    this();
    contentType_ = contentType;
  }

  /**
   * Decodes an CMSContentType.
   * 
   * @param asn1
   *          The CMSContentType to be decoded as ASN1Object.
   */
  public void decode(ASN1Object asn1) {
    // The value itself is the OBJECT IDENTIFIER; any other ASN.1 type throws ClassCastException.
    contentType_ = (ObjectID) asn1;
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

    if (!(obj instanceof CMSContentType)) {
      return false;
    }

    CMSContentType other = (CMSContentType) obj;

    // Two unset content types are equal; a set one and an unset one are not.
    if ((contentType_ != null) && (other.contentType_ != null)) {
      return contentType_.equals(other.contentType_);
    }
    else if ((contentType_ == null) && (other.contentType_ == null)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the content type.
   * 
   * @return ObjectID The content type
   */
  public ObjectID get() {
    return contentType_;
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
   * Get a hash code for this object.
   * 
   * @return the hash code for this object.
   */
  public int hashCode() {
    return (contentType_ == null) ? 0 : contentType_.hashCode();
  }

  /**
   * Encodes this CMSContentType as ASN1Object.
   * 
   * @return The ASN1Object representing this CMSContentType.
   * @exception CodingException
   *              If the ContentType is not set.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // An unset content type cannot be encoded; otherwise the ObjectID itself is the ASN.1 value.
    if (contentType_ == null) {
      throw new CodingException("Missing content type oid!");
    }
    return contentType_;
  }

  /**
   * Returns a String describing this CMSContentType.
   * 
   * @return The String describing this CMSContentType.
   */
  public String toString() {
    StringBuffer buffy = new StringBuffer();
    // An unset content type prints as "null".
    buffy.append(contentType_);
    return buffy.toString();
  }

}
