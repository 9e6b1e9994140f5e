// Stand-in for outside code that can't be had: a context-specific tagged ASN.1 value.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A context-specific [n] value, explicit (wrapping the value) or implicit (replacing the value's
 * tag). A decoded one can't tell which: getValue() gives its first inner element (the explicit
 * view) until forceImplicitlyTagged re-reads its content as the given universal type.
 */
public class CON_SPEC extends ASN1Object {

  private final int tag;
  private ASN1Object value;
  private boolean implicit;
  // content of a decoded one not yet forced: components if constructed, octets if primitive
  private Vector<ASN1Object> parts;
  private byte[] raw;

  /** Explicitly tagged [tag] value. */
  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  /** [tag] value, implicitly tagged (replacing the value's tag) if implicitlyTagged. */
  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    this.tag = tag;
    this.value = value;
    this.implicit = implicitlyTagged;
    asnType = new ASN(tag, "CON_SPEC", ASN.CONTEXT_SPECIFIC);
  }

  CON_SPEC(int tag, Vector<ASN1Object> parts, byte[] raw) {
    this(tag, null, false);
    this.parts = parts;
    this.raw = raw;
  }

  /** Returns the tagged value (for a decoded, unforced one: its first inner element). */
  public Object getValue() {
    if (parts != null) {
      return parts.isEmpty() ? null : parts.elementAt(0);
    }
    if (raw != null) {
      return new OCTET_STRING(raw);
    }
    return value;
  }

  /** Tells whether the tag is implicit. */
  public boolean isImplicitlyTagged() {
    return implicit;
  }

  /**
   * Treats the tag as implicit: the content of a decoded value is re-read as the given universal
   * type (SEQUENCE, SET, OCTET_STRING, INTEGER, ...), which getValue() returns from then on.
   */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    if (parts != null) {
      switch (type.getTag()) {
        case 16:
          value = new SEQUENCE();
          break;
        case 17:
          SET set = new SET();
          set.sortEncodings = false;
          value = set;
          break;
        case 4:
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          for (ASN1Object p : parts) {
            if (!p.isA(ASN.OCTET_STRING)) {
              throw new CodingException("Segment of constructed OCTET STRING is " + p.getAsnType());
            }
            out.write((byte[]) p.getValue(), 0, ((byte[]) p.getValue()).length);
          }
          value = new OCTET_STRING(out.toByteArray());
          break;
        default:
          value = new UNKNOWN(type, null, parts);
      }
      if (value instanceof ConstructedType) {
        for (ASN1Object p : parts) {
          ((ConstructedType) value).addComponent(p);
        }
      }
      value.setIndefiniteLength(indefiniteLength);
    } else if (raw != null) {
      value = DerCoder.createPrimitive(type, raw);
    }
    parts = null;
    raw = null;
    implicit = true;
  }

  boolean isConstructed() {
    if (parts != null) {
      return true;
    }
    if (raw != null) {
      return false;
    }
    return !implicit || value.isConstructed();
  }

  // for DerCoder
  Vector<ASN1Object> decodedParts() {
    return parts;
  }

  byte[] encodeContent() throws IOException {
    return raw;
  }

  ASN1Object value() {
    return value;
  }

  public String toString() {
    return "[" + tag + "]" + (implicit ? " IMPLICIT " : " ") + getValue();
  }
}
