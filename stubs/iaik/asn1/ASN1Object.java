// Stand-in for outside code that can't be had: root of the ASN.1 value classes, written on plain
// Java (encoding in DerCoder).
package iaik.asn1;

import java.io.IOException;

/**
 * An ASN.1 value.
 */
public abstract class ASN1Object {

  /** The ASN.1 type of this value. */
  protected ASN asnType;
  /** Whether a constructed value is written with indefinite length. */
  protected boolean indefiniteLength;

  protected ASN1Object() {
  }

  /** Returns the ASN.1 type of this value. */
  public ASN getAsnType() {
    return asnType;
  }

  /**
   * Tells whether this value is of the given type; isA(ASN.CON_SPEC) holds for any [n].
   */
  public boolean isA(ASN type) {
    ASN mine = getAsnType();
    if (type == ASN.CON_SPEC) {
      return mine.getTagClass() == ASN.CONTEXT_SPECIFIC;
    }
    return mine.equals(type);
  }

  /** Number of components of a constructed value, 0 otherwise. */
  public int countComponents() {
    return 0;
  }

  /** Returns the component at the given index of a constructed value. */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(getAsnType() + " has no components");
  }

  /** Returns the Java value of this object. */
  public abstract Object getValue();

  /** Sets whether a constructed value is written with indefinite length. */
  public void setIndefiniteLength(boolean indefinite) {
    indefiniteLength = indefinite;
  }

  /** Whether the encoding is constructed. */
  boolean isConstructed() {
    return false;
  }

  /** The components of a constructed encoding, null if primitive. */
  java.util.Vector<ASN1Object> parts() {
    return null;
  }

  /** The content octets of a primitive encoding. */
  byte[] encodeContent() throws IOException {
    throw new IOException("no primitive content for " + getAsnType());
  }

  public String toString() {
    return getAsnType() + ": " + getValue();
  }
}
