// Stand-in for outside code that can't be had: base of attribute values.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The value of an Attribute; subclasses are registered with Attribute.register for their type.
 */
public abstract class AttributeValue implements ASN1Type {

  protected AttributeValue() {
  }

  /** Returns the attribute type this value belongs to. */
  public abstract ObjectID getAttributeType();

  /** Returns this value as ASN1Object. */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /** Decodes this value from the given ASN1Object. */
  public abstract void decode(ASN1Object obj) throws CodingException;
}
