// Stand-in for outside code that can't be had: the ASN.1 UTF8String.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 UTF8String.
 */
public class UTF8String extends ASN1String {

  public UTF8String(String value) {
    super(ASN.UTF8String, value);
  }

  UTF8String(byte[] content) {
    super(ASN.UTF8String, content);
  }
}
