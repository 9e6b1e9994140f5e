// Stand-in for outside code that can't be had: the ASN.1 BOOLEAN.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 BOOLEAN; getValue() gives a Boolean.
 */
public class BOOLEAN extends ASN1Object {

  private boolean value;

  public BOOLEAN(boolean value) {
    asnType = ASN.BOOLEAN;
    this.value = value;
  }

  public Object getValue() {
    return Boolean.valueOf(value);
  }

  byte[] encodeContent() {
    return new byte[] { (byte) (value ? 0xFF : 0) };
  }
}
