// Stand-in for outside code that can't be had: the ASN.1 SET.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 SET. A SET built here is written with its components sorted by encoding (DER); a decoded
 * SET keeps the received order.
 */
public class SET extends ConstructedType {

  boolean sortEncodings = true;

  public SET() {
    asnType = ASN.SET;
  }

  /** Sets whether the components are sorted by encoding when written. */
  public void setSortEncodings(boolean sort) {
    sortEncodings = sort;
  }
}
