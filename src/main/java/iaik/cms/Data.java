package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the CMS Data content type.
 */
public class Data extends DataStream implements Content {

  /**
   * The data.
   */
  private byte[] data;


  /**
   * Constructor of class Data.
   */
  protected Data() {
    // Data keeps its bytes in memory, so by default it encodes one OCTET STRING instead of the
    // inherited 2048-byte chunks.
    blockSize_ = -1; // initial default: use no blocks for output
  }


  /**
   * Constructor of class Data.
   *
   * @param rootObject The ASN.1 object representation of a CMS Data object.
   * @exception CMSParsingException If the given ASN.1 object is not a valid CMS Data object.
   */
  public Data(ASN1Object rootObject) throws CMSParsingException {
    this();
    decode(rootObject);
  }


  /**
   * Constructs a Data object by reading the data from the given input stream.
   *
   * @param in The InputStream to read the encoded object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the data in the given InputStream does not belong to a valid CMS Data content type.
   */
  public Data(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }


  /**
   * Constructor of class Data.
   *
   * @param data The data you want to contain in the Data object.
   */
  public Data(byte[] data) {
    this();
    this.data = data;
  }


  /**
   * Constructor of class Data.
   *
   * @param data The data you want to contain in the Data object.
   * @param blockSize Specifies the number of bytes that are written out per
   *                  chunk by the {@link #toASN1Object() toASN1Object} method.
   */
  public Data(byte[] data, int blockSize) {
    this();
    this.data = data;
    blockSize_ = blockSize;
  }


  /**
   * Decode a Data object. The data of the given ASN.1 object will be stored
   * within this class, too.
   *
   * @param rootObject The ASN.1 object representing a Data object.
   * @exception CMSParsingException If the given ASN.1 object has an invalid format.
   */
  public void decode(ASN1Object rootObject) throws CMSParsingException {

    if (rootObject == null)
      throw new CMSParsingException("Cannot parse a null object!");

    ASN1Object encapsulatedContent;
    // Accepts either a full ContentInfo SEQUENCE, checked strictly for two components, a Data OID
    // and a [0] wrapper, or a bare OCTET STRING.
    if (rootObject.isA(ASN.SEQUENCE)) {

      try {
        if (rootObject.countComponents() != 2)
          throw new CMSParsingException("ContentInfo must contain two components!");

        ASN1Object contentType = rootObject.getComponentAt(0);

        if (!contentType.isA(ASN.ObjectID))
          throw new CMSParsingException("First ContentInfo component must be content " +
                                        "type OID!");
        if (!contentType.equals(ObjectID.cms_data))
          throw new CMSParsingException("Content type not Data!");

        ASN1Object content = rootObject.getComponentAt(1);
        if (!content.isA(ASN.CON_SPEC))
          throw new CMSParsingException("Second ContentInfo component must be " +
                                        "context specfic");
        // The [0] tag is explicit, so its value is the encapsulated OCTET STRING itself.
        encapsulatedContent = (ASN1Object)content.getValue();
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing Data object: " + ex.toString());
      }
    } else {
      encapsulatedContent = rootObject;
    }

    decodeOctets(encapsulatedContent);
  }


  /**
   * Decodes a Data object from the given input stream.
   *
   * @param in The InputStream to read the encoded object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the next object is not a valid CMS Data type.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    DerInputStream dataInput;
    if (in instanceof DerInputStream)
      dataInput = (DerInputStream)in;
    else
      dataInput = new DerInputStream(in);

    // check if data object is contained within a content info
    int tag = dataInput.nextTag();
    // Universal tag 16 is SEQUENCE; any other tag is handed straight to the octet string decoding
    // below.
    if (tag == 16) { // SEQUENCE

      DerInputStream implicitInput = dataInput.readSequence();
      // Universal tag 6 is OBJECT IDENTIFIER.
      if (implicitInput.nextTag() != 6) // OBJECT IDENTIFIER
        throw new CMSParsingException("First ContentInfo component must be content " +
                                      "type OID!");

      if (!implicitInput.readObjectID().equals(ObjectID.cms_data))
        throw new CMSParsingException("Content type not Data!");

      if (!implicitInput.nextIsContextSpecific())
        throw new CMSParsingException("Second ContentInfo component must be " +
                                      "context specfic");

      // use the context specific data now
      dataInput = implicitInput.readContextSpecific();
    }

    try {
      decodeOctets(DerCoder.decode(dataInput));
      // Newer provider versions expect the end-of-contents octets of the indefinite-length [0] to
      // be consumed explicitly after the content.
      if(Utils.getIaikProviderVersion() >= 3.18 ){
        dataInput.readEOC();
      }
    } catch (CodingException ex) {
      throw new CMSParsingException("Content parsing error: " + ex.toString());
    }
  }


  /**
   * Decodes an octet string from the given ASN.1 object.
   *
   * @param rootObject The object that represents the root of the DER-encoded data.
   * @exception CMSParsingException If the given ASN.1 object has an invalid format.
   */
  private void decodeOctets(ASN1Object rootObject) throws CMSParsingException {

    if (rootObject == null)
      throw new CMSParsingException("Cannot decode a null object!");

    if (!rootObject.isA(ASN.OCTET_STRING))
      throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");

    try {
      // getWholeValue joins the chunks, so a constructed, chunked OCTET STRING decodes to one
      // array.
      data = ((OCTET_STRING)rootObject).getWholeValue();
    } catch (Exception ex) {
      throw new CMSParsingException("Error decoding octet string: " + ex.toString());
    }
  }


  /**
   * Returns the data of this Data object.
   *
   * @return The data of the Data object.
   */
  public byte[] getData() {
    return data;
  }


  /**
   * This method is used to get the encoded bytes of the content stream. This
   * can be useful if the provided InputStream {@link #getInputStream} shall
   * not be used and be kept open.
   *
   * @return The DER encoding of this ContentStream.
   * @exception CMSException If there is an error providing the encoded bytes.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }


  /**
   * Returns the data as an InputStream.
   *
   * @return An InputStream representation of the data contained in this Data object.
   */
  public InputStream getInputStream() {
    // Prefers the in-memory bytes and falls back to the inherited stream field only when no array
    // is held.
    if (data != null)
      return new ByteArrayInputStream(data);
    else
      return inputStream_;
  }


  /**
   * Returns the encoded data of the Data object.
   *
   * @return The encoded data of the Data object.
   * @exception CMSException If an error occurs while converting the data to an ASN.1 object.
   */
  public ASN1Object toASN1Object() throws CMSException {

    // A block size of 0 or less means the whole array is written as a single OCTET STRING.
    if (blockSize_ > 0)
      return new OCTET_STRING(data, blockSize_);
    else
      return new OCTET_STRING(data);
  }


  /**
   * Returns a string representation of this Data object.
   *
   * @param includeContent If <i>true</i>, the first bytes of the data will be included.
   * @return The string representation.
   */
  public String toString(boolean includeContent) {
    StringBuffer ret = new StringBuffer();

    if (data != null) {
      ret.append("Content: " + data.length + " bytes");

      if (includeContent) {
        // Only the first 15 bytes are shown, and "..." marks longer data; for 40 bytes the prefix
        // is followed by "...".
        ret.append(": " + Util.toString(data, 0, 15));
        if (data.length > 15)
          ret.append("...");
      }
    } else {
      ret.append("No content!");
    }

    return ret.toString();
  }

}
