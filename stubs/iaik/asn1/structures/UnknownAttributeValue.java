// Stand-in for outside code that can't be had: an attribute value of a type not registered.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * An attribute value whose type has no registered class; keeps the ASN1Object and writes it back
 * unchanged.
 */
public class UnknownAttributeValue extends AttributeValue {

  private ObjectID type;
  private ASN1Object value;

  /** Creates a value of the given type. */
  public UnknownAttributeValue(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  public ObjectID getAttributeType() {
    return type;
  }

  /** Returns the raw value. */
  public ASN1Object getValue() {
    return value;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public String toString() {
    return "Unknown attribute value of type " + type;
  }
}
