// Stand-in for outside code that can't be had: the ASN.1 NULL.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 NULL; getValue() gives null.
 */
public class NULL extends ASN1Object {

  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() {
    return null;
  }

  byte[] encodeContent() {
    return new byte[0];
  }
}
