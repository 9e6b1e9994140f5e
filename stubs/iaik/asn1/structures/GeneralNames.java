// Stand-in for outside code that can't be had: X.509 GeneralNames.
// Written on plain Java (hands on to nothing else).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName, kept in ASN.1 form.
 */
public class GeneralNames {

  private final ASN1Object asn1;

  /** Creates GeneralNames holding one directoryName [4]. */
  public GeneralNames(Name name) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new CON_SPEC(4, name.toASN1Object()));
    asn1 = seq;
  }

  /** Returns the ASN.1 form. */
  public ASN1Object toASN1Object() throws CodingException {
    return asn1;
  }
}
