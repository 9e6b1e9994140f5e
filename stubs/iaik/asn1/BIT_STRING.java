// Stand-in for outside code that can't be had: the ASN.1 BIT STRING.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 BIT STRING; getValue() gives the bytes of the bits (the unused-bits count dropped).
 */
public class BIT_STRING extends ASN1Object {

  private byte[] content; // unused-bits octet followed by the bits

  /** Creates a BIT STRING of whole bytes. */
  public BIT_STRING(byte[] value) {
    asnType = ASN.BIT_STRING;
    content = new byte[value.length + 1];
    System.arraycopy(value, 0, content, 1, value.length);
  }

  BIT_STRING(byte[] content, boolean raw) {
    asnType = ASN.BIT_STRING;
    this.content = content.length == 0 ? new byte[1] : content;
  }

  public Object getValue() {
    byte[] v = new byte[content.length - 1];
    System.arraycopy(content, 1, v, 0, v.length);
    return v;
  }

  byte[] encodeContent() {
    return content;
  }
}
