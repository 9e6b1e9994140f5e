// Stand-in for outside code that can't be had: the ASN.1 coding error.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * Thrown when an ASN.1 object can't be encoded or decoded.
 */
public class CodingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodingException() {
    super();
  }

  public CodingException(String msg) {
    super(msg);
  }
}
