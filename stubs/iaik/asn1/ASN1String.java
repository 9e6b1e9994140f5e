// Stand-in for outside code that can't be had: base of the ASN.1 string types.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 character string; getValue() gives a String. Decoded strings keep their content octets
 * and are written back unchanged.
 */
public class ASN1String extends ASN1Object {

  private String value;
  private byte[] raw;

  protected ASN1String(ASN type, String value) {
    asnType = type;
    this.value = value;
  }

  ASN1String(ASN type, byte[] content) {
    asnType = type;
    raw = content;
    value = new String(content, charset(type.getTag()));
  }

  private static Charset charset(int tag) {
    return (tag == 12) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
  }

  public Object getValue() {
    return value;
  }

  byte[] encodeContent() {
    return raw != null ? raw : value.getBytes(charset(asnType.getTag()));
  }

  public boolean equals(Object o) {
    return (o instanceof ASN1String) && ((ASN1String) o).asnType.equals(asnType)
        && ((ASN1String) o).value.equals(value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    return value;
  }
}
