// Stand-in for outside code that can't be had: the ASN.1 SEQUENCE.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  /**
   * @param indefiniteLength whether to write it with indefinite length
   */
  public SEQUENCE(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }
}
