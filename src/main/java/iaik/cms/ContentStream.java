package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface must be implemented by all classes that represent a CMS
 * Content type.
 */
public interface ContentStream {

  /**
   * Returns the block size of the content.
   *
   * @return The block size or -1 if the use of blocks is disabled.
   */
  int getBlockSize();

  /**
   * Returns the content type represented by this object.
   *
   * @return The content type represented by this object.
   */
  ObjectID getContentType();

  /**
   * Decodes a CMS Content Stream type from an {@link InputStream}.
   *
   * @param in The InputStream to read the encoded object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the next object is not a valid CMS Content type.
   */
  void decode(InputStream in) throws IOException, CMSParsingException;

  /**
   * Sets the number of bytes that shall be included in each block. If set to -1,
   * no blocks will be used.
   *
   * @param blockSize The block size.
   */
  void setBlockSize(int blockSize);

  /**
   * Returns an {@link ASN1Object} representation of this content stream.
   *
   * @return The ASN.1 representation of this content stream.
   * @exception CMSException If an error occurs while creating the ASN.1 object representation.
   */
  ASN1Object toASN1Object() throws CMSException;

  /**
   * Returns a {@link String} representation of this content stream.
   *
   * @param includeContent If <i>true</i>, the content will be included into the string.
   * @return The string representation of this content stream.
   */
  String toString(boolean includeContent);

}
