// Stand-in for outside code that can't be had: base of SEQUENCE and SET.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

import java.util.Vector;

/**
 * A constructed ASN.1 value holding a list of components.
 */
public abstract class ConstructedType extends ASN1Object {

  /** The components. */
  protected Vector<ASN1Object> components = new Vector<ASN1Object>();

  protected ConstructedType() {
  }

  /** Appends a component. */
  public void addComponent(ASN1Object component) {
    components.addElement(component);
  }

  public int countComponents() {
    return components.size();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= components.size()) {
      throw new CodingException("No component " + index + " in " + getAsnType());
    }
    return components.elementAt(index);
  }

  /** Returns the components as ASN1Object[]. */
  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }

  /** Tells whether this value is written with indefinite length. */
  public boolean indefiniteLength() {
    return indefiniteLength;
  }

  boolean isConstructed() {
    return true;
  }

  Vector<ASN1Object> parts() {
    return components;
  }

  public String toString() {
    return getAsnType() + components.toString();
  }
}
