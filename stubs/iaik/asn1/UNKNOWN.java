// Stand-in for outside code that can't be had: an ASN.1 value of a type not modelled here.
package iaik.asn1;

import java.util.Vector;

/**
 * A decoded value of a type without its own class. It keeps its tag and its content (octets, or
 * components when constructed) and is written back unchanged; getValue() gives the content octets
 * or the components.
 */
public class UNKNOWN extends ConstructedType {

  private final boolean constructed;
  private byte[] raw;

  UNKNOWN(ASN type, boolean constructed, byte[] raw, Vector<ASN1Object> parts) {
    asnType = type;
    this.constructed = constructed;
    this.raw = raw;
    if (parts != null) {
      components = parts;
    }
  }

  public Object getValue() {
    return constructed ? super.getValue() : raw;
  }

  boolean isConstructed() {
    return constructed;
  }

  byte[] encodeContent() {
    return raw;
  }
}
