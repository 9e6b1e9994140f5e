// Stand-in for outside code that can't be had: a SET OF Attribute.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import java.util.Vector;

/**
 * A set of attributes, at most one per type, kept in the order added (or received).
 */
public class Attributes {

  /** The attributes. */
  protected Vector<Attribute> attributes = new Vector<Attribute>();

  public Attributes() {
  }

  /** Decodes a SET OF Attribute. */
  public Attributes(ASN1Object set) throws CodingException {
    decode(set);
  }

  /** Replaces the content with the attributes of the given SET OF Attribute. */
  public void decode(ASN1Object set) throws CodingException {
    attributes.clear();
    for (int i = 0; i < set.countComponents(); i++) {
      attributes.addElement(new Attribute(set.getComponentAt(i)));
    }
  }

  /** Number of attributes. */
  public int size() {
    return attributes.size();
  }

  /** Returns the attribute of the given type, or null. */
  public Attribute getAttribute(ObjectID type) {
    for (Attribute a : attributes) {
      if (a.getType().equals(type)) {
        return a;
      }
    }
    return null;
  }

  /** Adds an attribute, replacing one of the same type. */
  public void addAttribute(Attribute attribute) {
    for (int i = 0; i < attributes.size(); i++) {
      if (attributes.elementAt(i).getType().equals(attribute.getType())) {
        attributes.setElementAt(attribute, i);
        return;
      }
    }
    attributes.addElement(attribute);
  }

  /** Removes the attribute of the given type; returns it, or null. */
  public Attribute removeAttribute(ObjectID type) {
    Attribute a = getAttribute(type);
    attributes.remove(a);
    return a;
  }

  /** Returns the attributes. */
  public Attribute[] toArray() {
    return attributes.toArray(new Attribute[0]);
  }

  /** Removes all attributes. */
  public void clearAll() {
    attributes.clear();
  }

  /** Returns the SET OF Attribute, sorted by encoding (DER). */
  public SET toAsn1SET() throws CodingException {
    return toAsn1SET(true);
  }

  /**
   * Returns the SET OF Attribute.
   *
   * @param sortEncodings true to sort by encoding (DER), false to keep the order held here
   */
  public SET toAsn1SET(boolean sortEncodings) throws CodingException {
    SET set = new SET();
    set.setSortEncodings(sortEncodings);
    for (Attribute a : attributes) {
      set.addComponent(a.toASN1Object());
    }
    return set;
  }

  public String toString() {
    return attributes.toString();
  }
}
