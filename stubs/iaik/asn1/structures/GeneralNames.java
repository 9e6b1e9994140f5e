// Stand-in for outside code that can't be had: X.509 GeneralNames.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName, kept in ASN.1 form.
 */
public class GeneralNames {

  private final ASN1Object asn1 = new SEQUENCE();

  /** Returns the ASN.1 form. */
  public ASN1Object toASN1Object() throws CodingException {
    // Always an empty SEQUENCE in this stub, unlike the library class, which holds the names added
    // to it.
    return asn1;
  }
}
