// Stand-in for outside code that can't be had: an X.500 distinguished name; hands its readable
// form on to javax.security.auth.x500.X500Principal.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.security.Principal;
import java.util.Arrays;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 Name, equal to another by DER encoding.
 */
public class Name implements Principal {

  private final ASN1Object asn1;
  private final byte[] der;

  /** Creates a Name from its ASN.1 form. */
  public Name(ASN1Object obj) throws CodingException {
    asn1 = obj;
    der = DerCoder.encode(obj);
  }

  /** Returns the ASN.1 form. */
  public ASN1Object toASN1Object() {
    return asn1;
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() {
    return der.clone();
  }

  /** Returns the RFC 2253 form. */
  public String getName() {
    return new X500Principal(der).getName();
  }

  public boolean equals(Object o) {
    return (o instanceof Name) && Arrays.equals(((Name) o).der, der);
  }

  public int hashCode() {
    return Arrays.hashCode(der);
  }

  public String toString() {
    return new X500Principal(der).toString();
  }
}
