package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the CMS Data content type.
 * It reads in the data through an input stream. If used for encoding this
 * content type, a read block size can be specified, i.e. the number of bytes
 * that should be read in for each block. The content is not parsed.
 */
public class DataStream implements ContentStream {

  private static boolean debugMode;
  static {
    // The trailing "&& false" keeps debugMode false; the call still runs and so triggers the
    // banner.
    debugMode = DebugCMS.getDebugMode() && false;
  }


  /**
   * Data stream.
   */
  protected InputStream inputStream_;


  /**
   * The number of bytes that is used for each data block.
   */
  protected int blockSize_ = 2048; // default value


  /**
   * Constructor
   */
  protected DataStream() { }


  /**
   * Constructor
   *
   * Decodes a CMS Data Stream type from an {@link InputStream}.
   * In order to avoid having the complete content in an ASN.1 object,
   * it will automatically keep only the stream and provide it
   * when the {@link #getInputStream()} method is called.
   *
   * @param in The InputStream to read the encoded object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the next object is not a valid CMS Data type.
   */
  public DataStream(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }


  /**
   * Constructor
   *
   * @param inputStream An InputStream to read the content from.
   * @param blockSize specifies the number of bytes to use for each data block.
   */
  public DataStream(InputStream inputStream, int blockSize) {
    this();

    inputStream_ = inputStream;
    // A block size of 0 or less keeps the default of 2048, while setBlockSize accepts such values
    // and then disables chunking.
    if (blockSize > 0)
      blockSize_ = blockSize;
  }


  /**
   * Decodes a Data object from the given input stream.
   *
   * @param in The InputStream to read the encoded object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the data in the given InputStream does not belong to a valid CMS Data content type.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    if (in == null)
      throw new IOException("Cannot decode a null object!");

    if (!(in instanceof DerInputStream))
      in = new DerInputStream(in);

    DerInputStream dataInput = null;
    ObjectID objectId = null;

    // check if data object is contained within a ContentInfo
    int tag = ((DerInputStream)in).nextTag();
    // Tag 16 is a ContentInfo SEQUENCE that must carry the Data OID, and tag 4 is a bare OCTET
    // STRING; anything else is rejected.
    if (tag == 16) { // SEQUENCE

      dataInput = ((DerInputStream)in).readSequence();
      objectId = dataInput.readObjectID();
      if (!objectId.equals(ObjectID.cms_data))
        throw new CMSParsingException("Content type not Data!");

      // use the context specific data now
      dataInput = dataInput.readContextSpecific();
    }else if (tag == 4) { // OCTET STRING
      // the data input. Not contained within ContentInfo
      dataInput = (DerInputStream)in;

    }else{
        throw new IOException("Next tag no OCTET STRING!");
    }

    // Only a stream over the octet string value is kept; the content itself is read later by
    // whoever consumes getInputStream.
    inputStream_ = Utils.getOctetStringStream(dataInput);
  }


  /**
   * Returns the block size of the content.
   *
   * @return The block size.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Obtain the content type of this ContentStream.
   *
   * @return content type  OID for cms_data.
   */
  public ObjectID getContentType() {

    return ObjectID.cms_data;
  }


  /**
   * Returns the encoded input stream as an InputStream.
   *
   * @return The encoded input stream.
   */
   public InputStream getInputStream() {
     return inputStream_;
   }



  /**
   * Sets the number of bytes that shall be included in each block. If set to a
   * value not greater than 0, no blocks will be used.
   *
   * @param blockSize The block size.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }


  /**
   * Returns the encoded data of the Data object.
   *
   * @return The encoded data of the Data object.
   * @exception CMSException In case of an error.
   */
  public ASN1Object toASN1Object() throws CMSException {

    // The stream is read when the ASN.1 object is encoded, so it can be consumed only once.
    if (blockSize_ > 0)
      return new OCTET_STRING(inputStream_, blockSize_);
    else
      return new OCTET_STRING(inputStream_);
  }

  /**
   * Returns a string representation of the content.
   *
   * @return The string representation.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of the content.
   *
   * @param includeContent If <i>true</i>, the content will be included into the string.
   * @return The string representation.
   */
  public String toString(boolean includeContent) {

    StringBuffer ret = new StringBuffer();

    if (inputStream_ != null) {
      ret.append("Content: data supplied from input stream.");
    } else {
      ret.append("no content!");
    }

    return ret.toString();
  }

  /**
   * Writes the content to the supplied {@link OutputStream}.
   *
   * @param out The OutputStream to write the content to.
   * @exception IOException In case of an I/O error.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.getMessage());
    }
  }

}
