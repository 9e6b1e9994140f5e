// Stand-in for outside code that can't be had: the interface of types convertible to and from
// Written on plain Java (hands on to nothing else).
// ASN.1 objects.
package iaik.asn1;

/**
 * A type that can be converted to and from an ASN1Object.
 */
public interface ASN1Type {

  /** Returns this value as ASN1Object. */
  ASN1Object toASN1Object() throws CodingException;

  /** Decodes this value from the given ASN1Object. */
  void decode(ASN1Object obj) throws CodingException;
}
