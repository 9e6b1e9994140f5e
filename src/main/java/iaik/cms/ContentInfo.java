package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * ContentInfo represents the ASN.1 ContentInfo class.
 */
public class ContentInfo {

  /**
   * This is the factory responsible for creating and registering
   * content implementation classes.
   */
  private static ContentFactory contentFactory;

  /**
   * This is a map containing all OIDs and correpsonding class
   * names of content implementation.
   */
  private static final HashMap contentClassNames = new HashMap(10);

  /**
   * Here we store if the encoded content shall be stored in the ContentInfo
   * object on parsing.
   */

  private static boolean keepEncodedContent = false;

  static {
    try{
      // The factory implementation depends on the provider version, and any failure while loading
      // falls back to c.
      contentFactory =  Utils.getIaikProviderVersion() >= 3.17 ? 
          (ContentFactory)Class.forName("iaik.cms.d").newInstance() : 
            (ContentFactory)Class.forName("iaik.cms.c").newInstance();
    }catch(Throwable ex){
      contentFactory=new c();
    }  
    // These default class names are used only when the factory cannot create a type that has not
    // been registered yet.
    contentClassNames.put(ObjectID.cms_data, "iaik.cms.Data");
    contentClassNames.put(ObjectID.cms_digestedData,
        "iaik.cms.DigestedData");
    contentClassNames.put(ObjectID.cms_signedData, "iaik.cms.SignedData");
    contentClassNames.put(ObjectID.cms_envelopedData,
        "iaik.cms.EnvelopedData");
    contentClassNames.put(ObjectID.cms_encryptedData,
        "iaik.cms.EncryptedData");
    contentClassNames.put(ObjectID.cms_authData,
        "iaik.cms.AuthenticatedData");
    contentClassNames.put(ContentInfoStream.authEnvelopedDataOid,
        "iaik.cms.AuthEnvelopedData");
    contentClassNames.put(ContentInfoStream.compressedDataOid,
        "iaik.cms.CompressedData");
    /* only necessary for ess */
    contentClassNames.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }

  /**
   * The content stored in this Content Info object.
   */
  private Content content;

  /**
   * ObjectID of Content Type.
   */
  private ObjectID contentType;

  /**
   * <code>true</code> if the content has already been parsed,
   * otherwise <code>false</code>.
   */
  private boolean contentParsed = false;

  /**
   * The DER encoded content, if the content has been read from an,
   * input stream in streaming mode.
   */
  private DerInputStream derContent;

  /**
   * The DER encoded content if the content has been read from an,
   * input stream and 'keepEncodedContent' has been set.
   */
  private byte[] encodedContent;

  /**
   * Default constructor. Creates an empty ContentInfo object. You
   * have to parse the ContentInfo out of an input stream or set the
   * content and the corresponding content type manually.
   */
  private ContentInfo() {
  }

  /**
   * Create a new ContentInfo object out of the given ASN1Object. If
   * the given object doesn't conform to the Cryptographic Message
   * Syntax standard, a CMSParsingException is thrown.
   * 
   * @param asn1Object the newly created ASN1Object that will contain
   *          the data of the new ContentInfo object.
   * @exception CMSParsingException thrown on error on parsing.
   */
  public ContentInfo(ASN1Object asn1Object) throws CMSParsingException {
    this();
    ByteArrayInputStream bin = new ByteArrayInputStream(DerCoder
        .encode(asn1Object));
    try {
      this.decode(new DerInputStream(bin));
    } catch (IOException e) {
      throw new CMSParsingException(
          "Error parsing ContentInfo: " + e.getMessage());
    }
  }

  /**
   * Create a ContentInfo object from the given content. The content
   * won't be encoded yet and the corresponding OID set. But it will
   * be set to the given content object.
   * 
   * @param content to be set to the new ContentInfo object.
   */
  public ContentInfo(Content content) {
    this();
    this.contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Create a new ContentInfo object by parsing out an input stream.
   * 
   * @param input the input stream to read the ContentInfo from.
   * @exception IOException if an error occurred while reading the
   *              input stream
   * @exception CMSParsingException thrown by parsing errors.
   */
  public ContentInfo(InputStream input)
                              throws IOException, CMSParsingException {
    this();
    if (input instanceof DerInputStream) {
      this.decode((DerInputStream)input);
    } else {
      this.decode(new DerInputStream(input));
    }
  }

  /**
   * Create a Content object for an already registered content type.
   * 
   * @param contentType any registered Content type.
   * @return the newly created Content object.
   * @throws CMSException if the Content can't be created.
   */
  public static Content create(ObjectID contentType) throws CMSException {
    Content content = null;

    try {
      content = (Content) contentFactory.create(Content.class, contentType, false);
    } catch (Exception ex) {
      // must try and get a new instance again.
      String className = (String) contentClassNames.get(contentType);
      // A type with no default class name ends here as a CMSException.
      if (className == null) {
        throw new CMSException("No implementation for " + contentType.getName());
      }
      try {
        Class implClass = Class.forName(className);
        if (implClass == null) {
          throw new CMSException(
              "No implementation for " + contentType.getName());
        }
        register(contentType, implClass);
        content = (Content) contentFactory.create(Content.class, contentType, false);

      } catch (ClassNotFoundException ex2) {
        throw new CMSException(ex2.toString());
      } catch (InstantiationException ex2) {
        throw new CMSException(ex2.toString());
      }
    }
    return content;
  }

  /**
   * This method creates a Content object of the appropriate type for
   * the given content type out of the given ASN1Object.
   * 
   * @param contentType the Object Identifier of the content type that
   *          will be created.
   * @param asn1Object the ASN1Object that will be decoded and the
   *          data read will be stored in the newly created Content
   *          object.
   * @return Content the newly created Content object.
   * @exception CMSParsingException if an error occurred while parsing
   *              the given object.
   */
  public static Content create(ObjectID contentType, ASN1Object asn1Object)
                                                 throws CMSParsingException {

    Content result;
    try {
      result = ContentInfo.create(contentType);
      result.decode(asn1Object);
    } catch (CMSException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
    return result;
  }

  /**
   * Parse the information from the given DerInputStream object.
   * 
   * @param input the DerInputStream used for parsing.
   * @exception CMSParsingException thrown by parse errors.
   * @exception java.io.IOException on stream decoding errors.
   */
  protected void decode(DerInputStream input)
                                    throws IOException, CMSParsingException {
    DerInputStream sequence = input.readSequence();
    this.contentType = sequence.readObjectID();
    
    // Only the [0] wrapper is read here; the content itself stays unparsed until parseContent,
    // unless keepEncodedContent is set.
    derContent = sequence.readContextSpecific();
    
    // With keepEncodedContent set, parsing happens at once, so the bytes are captured before the
    // stream moves past them.
    if (keepEncodedContent) {
      parseContent();
    }
  }

  private void parseContent() throws IOException, CMSParsingException {
    // Without a stored DER stream, nothing is parsed and content stays null.
    if (derContent != null){
      try {
        this.content = ContentInfo.create(this.contentType);
      } catch (CMSException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
      if (keepEncodedContent) {
        // The tracer records every byte the content decoder reads, giving the raw encoding of the
        // content.
        TracedInputStream tracer = new TracedInputStream(derContent);
        this.content.decode(tracer);
        encodedContent = tracer.getTracedData();
        // The end-of-contents of the [0] wrapper is consumed here on this path only; the other
        // path leaves it unread.
        derContent.readEOC();
      } else {
        this.content.decode(derContent);
      }
      contentParsed = true;
    }
  }

  /**
   * Get the content stored in this object. If the content has not yet
   * been parsed, this method will parse the content and stores the
   * results in this object.
   * 
   * @return the content of this ContentInfo object.
   * @throws CMSRuntimeException if the content can't be parsed.
   */
  public Content getContent() throws CMSRuntimeException {
    if (this.content == null) {
      try {
        parseContent();
      } catch (Exception ex) {
        throw new CMSRuntimeException("Error parsing content: " + ex.toString());
      }
    }
    return this.content;
  }

  /**
   * Get an InputStream for the encoded content of this object. If the
   * encoded content has been kept on parsing, a stream over it is
   * returned; otherwise the DER stream of the not yet parsed content
   * is returned, if any.
   * 
   * @return an InputStream for the content, or null if none is available.
   */
  public InputStream getContentInputStream(){
    InputStream contentInput = null;
    if(this.encodedContent != null){
      contentInput = new ByteArrayInputStream(this.encodedContent);  
    }else{
      if (derContent != null){
        // The raw stream is handed out and marked parsed, so toASN1Object will not try to parse a
        // stream the caller may already have read.
        this.contentParsed = true;
        contentInput = derContent;
      }
    }
    return contentInput;
  }
  /**
   * Get the content type of this ContentInfo object.
   * 
   * @return the OID of the content type of this object.
   */
  public ObjectID getContentType() {
    return this.contentType;
  }

  /**
   * Compute the DER representation of this ContentInfo object. For
   * the time being, this method just returns the ASN.1 encoded byte
   * array.
   * 
   * @return The DER encoding.
   * @exception CMSException if the information could not be encoded.
   */
  public byte[] getEncoded() throws CMSException {
    return toByteArray();
  }

  /**
   * Set if when parsing the content, the content shall be parsed
   * fully and be converted to its final representation or if the
   * DER encoded content shall be kept.
   * By default, the content will be parsed and only the implementation
   * classes will hold the DER-encoded content.
   *
   * @param keep <code>true</code> if ContentInfo shall hold the DER-encoded
   * content on parsing, <code>false</code> otherwise.
   */
  public static void keepEncodedContent(boolean keep) {
    keepEncodedContent = keep;
  }

  /**
   * Register a Content implementation for a Content type. Always use
   * this method to register the implementation classes for a content
   * type, that is declared inside this package.
   * 
   * @param contentType the Object ID of the content type to register.
   * @param contentClass the implementation class for the registered type.
   */
  public static void register(ObjectID contentType, Class contentClass) {
    contentFactory.register(Content.class, contentType, contentClass);
  }

  /**
   * Set the content of this ContentInfo object. This method will also
   * set the contentType to the corresponding one of the given content.
   * 
   * @param content the content that shall be set to this ContentInfo object.
   */
  public void setContent(Content content) {
    this.contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Create an ASN1Object from this ContentInfo object
   * 
   * @return ASN1Object holding the same information as this object.
   * @exception CMSException if an error occurred in content encoding.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (this.contentType == null) {
      throw new CMSException("Cannot create ASN.1 object. At least the "
          + "content type must be set!");
    }

    // Indefinite length is chosen from the content's block size; when content is not set yet,
    // definite length is used.
    boolean indefiniteLength = (this.content == null ) ? false : this.content.getBlockSize() > 0;
    ConstructedType obj = new SEQUENCE(indefiniteLength);
    obj.addComponent(contentType);
    
    // Parsing runs before the null check below, so a decoded but unparsed ContentInfo can still be
    // encoded.
    if (!contentParsed){
      try {
        parseContent();
      } catch (IOException ex) {
        throw new CMSException(ex.getMessage());
      }
    }

    // Encoding with no content throws; a ContentInfo made from a content type alone cannot be
    // written.
    if (content != null) {
      ASN1Object taggedContent = new CON_SPEC(0, this.content.toASN1Object());
      taggedContent.setIndefiniteLength(indefiniteLength);
      
      obj.addComponent(taggedContent);
    } else {
      throw new CMSException("CMS ContentInfo with empty content not"
          + " allowed!");
    }
    return obj;
  }

  /**
   * Converts this ContentInfo to its byte array representation.
   * 
   * @return the DER encoded ContentInfo as a byte array.
   * @exception CMSException thrown on error during encoding.
   */
  public byte[] toByteArray() throws CMSException {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(this.toASN1Object(), bout);
      return bout.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }

  }

  /**
   * The String representation of this object.
   * 
   * @return The String representation of this object.
   */
  public String toString() {
    return this.toString(false);
  }

  /**
   * The String representation of this object.
   * 
   * @param includeContent If true, the String representation of the
   *          included content will be considered (if possible).
   * @return The String representation of this object.
   */
  public String toString(boolean includeContent) {
    StringBuffer strbuf = new StringBuffer();
    // contentType must be set here; a null type causes a NullPointerException.
    strbuf.append("ContentType: " + contentType.getName() + " {\n");
    if (this.content == null) {
      strbuf.append("No content!\n");
    } else {
      strbuf.append(this.content.toString(includeContent) + "\n}");
    }
    return strbuf.toString();
  }

  /**
   * Write this CMS ContentInfo data to the given <code>OutputStream</code>.
   * 
   * @param output The stream to write to.
   * @exception java.io.IOException if the output stream cannot be written to.
   * @exception CMSException if error occured while creating the stream data to
   *              write
   */
  public void writeTo(OutputStream output) throws IOException, CMSException {
    DerCoder.encodeTo(this.toASN1Object(), output);
  }
}
