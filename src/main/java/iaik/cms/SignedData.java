package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The CMS SignedData type with the content held in memory. It encodes with definite lengths
 * unless a block size above 0 is set. See {@link SignedDataStream} for the structure.
 */
public class SignedData extends SignedDataStream implements Content {

  /**
   * The content, or null if absent.
   */
  private byte[] content_;

  {
    // Runs after the superclass constructor and overrides its default of 2048, so the encoding has
    // definite lengths unless a block size above 0 is set later.
    setBlockSize(-1);
  }

  /**
   * Default constructor, used by the content factory.
   */
  protected SignedData() {
  }

  /**
   * Creates a SignedData without content, e.g. one that only carries certificates and CRLs.
   *
   * @param contentType the type of the (absent) encapsulated content
   */
  public SignedData(ObjectID contentType) {
    super(contentType);
  }

  /**
   * Creates a SignedData over the given content of type data.
   *
   * @param content the content
   * @param mode IMPLICIT or EXPLICIT
   */
  public SignedData(byte[] content, int mode) {
    super(new ByteArrayInputStream(content), mode);
    // The array is kept so getContentBytes can return it without draining the stream; the stream
    // is read through the digests only when a signer asks for its digest.
    content_ = content;
  }

  /**
   * Parses the SignedData from the given ASN.1 object.
   *
   * @param obj the SignedData as ASN.1 object
   * @exception CMSParsingException if it is not a valid SignedData
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // The object is re-encoded as DER so that it is parsed by the same stream code as any other
      // input.
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Parses the whole SignedData from the given stream, the content included.
   *
   * @param in the stream to read from
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not a valid SignedData
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    super.decode(in);
    // Reads the content through the digests and keeps it in memory. This is null in explicit mode,
    // where super.decode has already read the rest.
    content_ = super.getContentBytes();
    // Returns at once if super.decode already read the rest (explicit mode). Otherwise it reads
    // the certificates, CRLs and signer infos that follow the content.
    decodeRest();
  }

  // the content is held in memory, digested when a signer asks for the digest
  byte[] getContentBytes() {
    return content_;
  }

  /**
   * Returns the content.
   *
   * @return the content, or null if it is not included (explicit mode)
   */
  public byte[] getContent() {
    return content_;
  }

  /**
   * Returns the DER encoding, signing first.
   *
   * @return the encoding
   * @exception CMSException if signing or encoding fails
   */
  public byte[] getEncoded() throws CMSException {
    return DerCoder.encode(toASN1Object());
  }
}
