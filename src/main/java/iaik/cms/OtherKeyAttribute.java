package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Arrays;

/**
 * The CMS OtherKeyAttribute of a KEKIdentifier or RecipientKeyIdentifier:
 *
 * <pre>
 * OtherKeyAttribute ::= SEQUENCE {
 *      keyAttrId OBJECT IDENTIFIER,
 *      keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
 * </pre>
 */
public class OtherKeyAttribute extends KeyAttribute {

  private ObjectID keyAttrId_;

  private ASN1Object keyAttr_;

  /**
   * Creates an OtherKeyAttribute with the given id and (optional) value.
   *
   * @param keyAttrId the attribute id
   * @param keyAttr the attribute value, or null
   */
  public OtherKeyAttribute(ObjectID keyAttrId, ASN1Object keyAttr) {
    keyAttrId_ = keyAttrId;
    keyAttr_ = keyAttr;
  }

  /**
   * Creates an OtherKeyAttribute from its ASN.1 SEQUENCE.
   *
   * @param obj the SEQUENCE
   * @exception CodingException if decoding fails
   */
  public OtherKeyAttribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes this OtherKeyAttribute from its ASN.1 SEQUENCE.
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Component 0 is taken as the OID and component 1, if present, as the value. Further
    // components are ignored.
    keyAttrId_ = (ObjectID) obj.getComponentAt(0);
    keyAttr_ = (obj.countComponents() > 1) ? obj.getComponentAt(1) : null;
  }

  /**
   * Returns the attribute id.
   */
  public ObjectID getKeyAttributeID() {
    return keyAttrId_;
  }

  /**
   * Returns this OtherKeyAttribute as ASN.1 SEQUENCE.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(keyAttrId_);
    // A null value is left out, as the OPTIONAL field allows.
    if (keyAttr_ != null) {
      seq.addComponent(keyAttr_);
    }
    return seq;
  }

  /**
   * Compares id and value by their encodings.
   */
  public boolean equals(Object obj) {
    // DER encodings are compared, so attributes with the same id and value match even when their
    // objects differ.
    return (obj instanceof OtherKeyAttribute)
        && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((OtherKeyAttribute) obj).toASN1Object()));
  }

  public int hashCode() {
    // Only the id is hashed. Equal encodings imply equal ids, so this stays consistent with
    // equals.
    return keyAttrId_.hashCode();
  }

  public String toString() {
    return keyAttrId_.getName() + ((keyAttr_ != null) ? ": " + keyAttr_ : "");
  }
}
