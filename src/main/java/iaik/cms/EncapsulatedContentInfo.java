package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The CMS EncapsulatedContentInfo type with the content held in memory as a byte array.
 * By default it is encoded with definite lengths.
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

  /** The content, or null if there is none. */
  private byte[] content_;

  /**
   * Creates an EncapsulatedContentInfo of the given type without content.
   *
   * @param contentType the type of the content
   */
  public EncapsulatedContentInfo(ObjectID contentType) {
    super(contentType);
    // Content held in memory has a known length, so definite-length encoding is the default; -1 is
    // the non-positive value that selects it.
    blockSize_ = -1;
  }

  /**
   * Creates an EncapsulatedContentInfo holding the given content.
   *
   * @param content the content
   * @param contentType the type of the content
   */
  public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
    this(contentType);
    content_ = content;
  }

  /**
   * Reads an EncapsulatedContentInfo from the given stream; the content, if any, is read into
   * memory.
   *
   * @param in the stream to read from
   * @exception IOException if an error occurs when reading from the stream
   * @exception CMSParsingException if the encoding is not a valid EncapsulatedContentInfo
   */
  public EncapsulatedContentInfo(DerInputStream in) throws IOException, CMSParsingException {
    // Set here too, because this constructor does not go through the content-type constructor.
    blockSize_ = -1;
    decode(in);
    if (contentData_ != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The content is read into memory at once; afterwards contentData_ is spent, and
      // toASN1Object replaces it with a new stream over content_.
      Utils.copyStream(contentData_, out, null);
      content_ = out.toByteArray();
    }
  }

  /**
   * Returns the content.
   *
   * @return the content, or null if there is none
   */
  public byte[] getContent() {
    return content_;
  }

  /**
   * Returns the ASN.1 representation of this EncapsulatedContentInfo.
   *
   * @return the ASN.1 representation
   * @exception CMSException if the content type is not set
   */
  public ASN1Object toASN1Object() throws CMSException {
    // a fresh stream for every call, so the object can be encoded more than once
    contentData_ = (content_ == null) ? null : new ByteArrayInputStream(content_);
    return super.toASN1Object();
  }
}
