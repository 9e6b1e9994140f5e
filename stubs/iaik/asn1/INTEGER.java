// Stand-in for outside code that can't be had: the ASN.1 INTEGER, on java.math.BigInteger.
package iaik.asn1;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER; getValue() gives a BigInteger.
 */
public class INTEGER extends ASN1Object {

  private BigInteger value;
  private byte[] raw;

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    asnType = ASN.INTEGER;
    this.value = value;
  }

  INTEGER(byte[] content) throws CodingException {
    this(decodeContent(content));
    raw = content;
  }

  private static BigInteger decodeContent(byte[] content) throws CodingException {
    if (content.length == 0) {
      throw new CodingException("Empty INTEGER");
    }
    return new BigInteger(content);
  }

  public Object getValue() {
    return value;
  }

  byte[] encodeContent() {
    return raw != null ? raw : value.toByteArray();
  }
}
