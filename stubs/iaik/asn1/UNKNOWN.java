// Stand-in for outside code that can't be had: an ASN.1 value of a type not modelled here.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

import java.util.Vector;

/**
 * A decoded value of a type without its own class. It keeps its tag and its content (octets, or
 * components when constructed) and is written back unchanged; getValue() gives the content octets
 * or the components as ASN1Object[].
 */
public class UNKNOWN extends ASN1Object {

  private final byte[] raw;
  private final Vector<ASN1Object> parts;

  UNKNOWN(ASN type, byte[] raw, Vector<ASN1Object> parts) {
    asnType = type;
    this.raw = raw;
    this.parts = parts;
  }

  public Object getValue() {
    return parts != null ? parts.toArray(new ASN1Object[0]) : raw;
  }

  public int countComponents() {
    return parts != null ? parts.size() : 0;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (parts == null || index < 0 || index >= parts.size()) {
      throw new CodingException("No component " + index + " in " + getAsnType());
    }
    return parts.elementAt(index);
  }

  boolean isConstructed() {
    return parts != null;
  }

  Vector<ASN1Object> parts() {
    return parts;
  }

  byte[] encodeContent() {
    return raw;
  }
}
