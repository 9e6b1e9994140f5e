package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * Implemented by all classes that represent a CMS content type in memory (not streamed). Such a
 * content can be parsed from an ASN.1 object and encoded to a byte array.
 */
public interface Content extends ContentStream {

  /**
   * Decodes the content from the given ASN.1 object.
   *
   * @param obj the ASN.1 object to decode
   * @exception CMSParsingException if the object is not a valid encoding of this content type
   */
  void decode(ASN1Object obj) throws CMSParsingException;

  /**
   * Returns the DER encoding of this content.
   *
   * @return the encoded content
   * @exception CMSException if the content cannot be encoded
   */
  byte[] getEncoded() throws CMSException;

}
