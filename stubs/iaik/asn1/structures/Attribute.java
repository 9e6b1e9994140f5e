// Stand-in for outside code that can't be had: an X.501 Attribute with a registry of value classes.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF AttributeValue }. Decoding makes
 * each value with the class registered for the type (no-arg constructor, then decode), or an
 * UnknownAttributeValue.
 */
public class Attribute implements ASN1Type {

  private static final Hashtable<ObjectID, Class> registry = new Hashtable<ObjectID, Class>();

  private ObjectID type;
  private AttributeValue[] values;
  private boolean sortValues = true;

  /** Creates an attribute of the given type and values. */
  public Attribute(ObjectID type, AttributeValue[] values) {
    this.type = type;
    this.values = values;
  }

  /** Creates a single-valued attribute of the value's type. */
  public Attribute(AttributeValue value) throws CodingException {
    this(value.getAttributeType(), new AttributeValue[] { value });
  }

  /** Decodes an attribute. */
  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Registers the value class for an attribute type. */
  public static void register(ObjectID type, Class valueClass) {
    registry.put(type, valueClass);
  }

  /** Returns the attribute type. */
  public ObjectID getType() {
    return type;
  }

  /** Returns the first value. */
  public AttributeValue getAttributeValue() {
    return values.length > 0 ? values[0] : null;
  }

  /** Returns all values. */
  public AttributeValue[] getAttributeValues() {
    return values;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    set.setSortEncodings(sortValues);
    for (int i = 0; i < values.length; i++) {
      set.addComponent(values[i].toASN1Object());
    }
    seq.addComponent(set);
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("Invalid Attribute");
    }
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new AttributeValue[set.countComponents()];
    Class cls = registry.get(type);
    for (int i = 0; i < values.length; i++) {
      ASN1Object v = set.getComponentAt(i);
      if (cls == null) {
        values[i] = new UnknownAttributeValue(type, v);
      } else {
        try {
          Constructor c = cls.getDeclaredConstructor();
          c.setAccessible(true);
          values[i] = (AttributeValue) c.newInstance();
        } catch (Exception ex) {
          throw new CodingException("Cannot create " + cls.getName() + ": " + ex);
        }
        values[i].decode(v);
      }
    }
    sortValues = false;
  }

  public String toString() {
    return type.getName() + ": " + java.util.Arrays.toString(values);
  }
}
