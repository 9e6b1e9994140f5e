package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * This class represents a CMS ContentInfo object.
 * It is used to encode and decode content objects through an input stream.
 *
 * @see DataStream
 */
public class ContentInfoStream {

  /**
   * Object identifier for compressedData content type.
   */
  final static ObjectID compressedDataOid =
    new ObjectID("1.2.840.113549.1.9.16.1.9", "CMS compressedData");

  /**
   * Object identifier for authEnvelopedData content type.
   */
  final static ObjectID authEnvelopedDataOid =
    new ObjectID("1.2.840.113549.1.9.16.1.23", "CMS authEnvelopedData");

  /**
   * Maps content type OIDs to the names of their implementing classes.
   */
  private final static HashMap streamClassNames =
    new HashMap(10);

  static {
    // The factory is chosen by provider version; any failure, including a missing class, falls
    // back to a fresh c instance so contentFactory is never left null.
    try {
      // the factory class is looked up by name, depending on the provider version
      if (Utils.getIaikProviderVersion() >= 3.17)
        contentFactory = (ContentFactory)Class.forName("iaik.cms.d").newInstance();
      else
        contentFactory = (ContentFactory)Class.forName("iaik.cms.c").newInstance();
    } catch (Throwable ex) {
      contentFactory = new c();
    }
    // This table is only consulted by create when the factory has nothing registered for a type;
    // the named class is loaded and registered on that first miss.
    streamClassNames.put(ObjectID.cms_data,          "iaik.cms.DataStream");
    streamClassNames.put(ObjectID.cms_digestedData,  "iaik.cms.DigestedDataStream");
    streamClassNames.put(ObjectID.cms_signedData,    "iaik.cms.SignedDataStream");
    streamClassNames.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedDataStream");
    streamClassNames.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedDataStream");
    streamClassNames.put(ObjectID.cms_authData,      "iaik.cms.AuthenticatedDataStream");
    streamClassNames.put(compressedDataOid,          "iaik.cms.CompressedDataStream");
    streamClassNames.put(authEnvelopedDataOid,       "iaik.cms.AuthEnvelopedDataStream");
    streamClassNames.put(ObjectID.receipt,           "iaik.smime.ess.Receipt");
  }


  /**
   * The content factory.
   */
  private static ContentFactory contentFactory;


  /**
   * The "contentType" field of the ContentInfo object.
   */
  private ObjectID contentType;


  /**
   * The decoded ("content") field of the ContentInfo object.
   */
  private ContentStream content;


  /**
   * The input stream for the decoded ("content") field of the ContentInfo object.
   */
  private DerInputStream contentInput;


  /**
   * Flag: if the contentInput was already read (even if contentInput is != null).
   */
  private boolean contentRead = false;


  /**
   * Constructor
   */
  private ContentInfoStream() { }


  /**
   * Constructor of class ContentInfoStream.
   *
   * @param content The ContentStream to be included into the ContentInfoStream.
   */
  public ContentInfoStream(ContentStream content) {
    this();

    contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Decodes a ContentInfoStream from the given input stream. If no valid ContentInfoStream
   * is found, a parsing exception will be thrown.
   *
   * @param input The InputStream to read the encoded object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the decoded object is not a valid ContentInfoStream.
   */
  public ContentInfoStream(InputStream input) throws IOException, CMSParsingException {
    this();

    if (input instanceof DerInputStream)
      decode((DerInputStream)input);
    else
      decode(new DerInputStream(input));
  }

  /**
   * Creates and returns a ContentStream with the given content type.
   *
   * @param contentType The type of the demanded content.
   * @return The ContentStream with the given type.
   * @exception CMSException If a class for the demanded type was not registered.
   */
  public static ContentStream create(ObjectID contentType) throws CMSException {

      // Any exception from the factory is treated as "type not registered yet"; the fallback then
      // registers the class from streamClassNames and retries exactly once.
      ContentStream object = null;
      try {
         object = (ContentStream)contentFactory.create(
            ContentStream.class,
              contentType,false);
      }
      catch(Exception e) {
        // not yet registered: look up the implementing class and register it
        String className = (String)streamClassNames.get(contentType);
        // An OID missing from streamClassNames cannot be created at all; callers that parse input
        // turn this CMSException into a CMSParsingException.
        if (className == null)
          throw new CMSException("No implementation for " + contentType.getName());
        try {
          Class clazz = Class.forName(className);
          if (clazz == null)
            throw new CMSException("No implementation for " + contentType.getName());
          // Registering before the second create means later calls for the same type succeed
          // directly through the factory.
          register(contentType, clazz);
          object = (ContentStream)contentFactory.create( 
            ContentStream.class,
              contentType,false);
        }
        catch(ClassNotFoundException e2) {
          // Only class lookup and instantiation failures are wrapped here; an exception from the
          // retried factory call that is of another kind propagates unwrapped.
          throw new CMSException(e2.toString());
        }
        catch(InstantiationException e2) {
          throw new CMSException(e2.toString());
        }
      }

      return object;
  }


  /**
   * Creates and returns a ContentStream with the given content type from the
   * given InputStream. If the InputStream does not fit to the demanded content
   * type, an exception will be thrown.
   *
   * @param contentType The type of the demanded content.
   * @param in The InputStream to read the ContentStream from.
   * @return The ContentStream with the given type.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the content in the given InputStream does
   *            not fit to the demanded content type.
   */
  public static ContentStream create(ObjectID contentType, InputStream in)
                                                      throws IOException, CMSParsingException {
    // The CMSException from an unknown content type is rethrown as CMSParsingException, because to
    // a parser an unknown type is malformed input.
    try {
      ContentStream content = create(contentType);
      content.decode(in);
      return content;
    } catch (CMSException ex) { // if no content object is registered with the given OID
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
   * Decodes an object of this class from an InputStream.
   *
   * @param in The DerInputStream to decode the object from.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the decoded object is not a valid ContentInfoStream.
   */
  protected void decode(DerInputStream in) throws IOException, CMSParsingException {

    // Only the OID is read eagerly; the explicit [0] content is kept as a stream so large content
    // is decoded lazily, not held in memory.
    DerInputStream sequence = in.readSequence();

    // read the "contentType"
    contentType = sequence.readObjectID();

    // keep the stream of the context specific content for later decoding
    contentInput = sequence.readContextSpecific();
  }


  /**
   * Decodes the content of this ContentInfoStream into a ContentStream.
   *
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the decoded object is not a valid ContentInfoStream.
   */
  private void decodeContent() throws IOException, CMSParsingException {

    // When contentInput is null, nothing is decoded and content stays null; toASN1Object then
    // reports empty content.
    if (contentInput != null) {
      try {
        content = create(contentType);
      } catch (CMSException ex) { // if no content object is registered with the given OID
        throw new CMSParsingException(ex.getMessage());
      }
      content.decode(contentInput);
      // Marking the input as read stops toASN1Object from decoding the same stream a second time.
      contentRead = true;
    }
  }


  /**
   * Returns the decoded content of this ContentInfoStream.
   *
   * @return The content of this ContentInfoStream.
   * @exception IOException If an I/O error occurs.
   * @exception CMSParsingException If the decoded object is not a valid ContentInfoStream.
   */
  public ContentStream getContent() throws IOException, CMSParsingException {

    // A content set through the constructor or setContent, or one already decoded, is returned
    // without touching contentInput.
    if (content != null)
      return content;

    decodeContent();
    return content;
  }


  /**
   * A request to get the content of this ContentInfoStream as an input stream.
   * If the content object was already read from the {@link #decode(DerInputStream) decode}
   * method or from the {@link #getContent() getContent} method, the
   * behavior is undefined.
   *
   * @return The content of this ContentInfoStream as an input stream (may be <i>null</i>).
   */
  public InputStream getContentInputStream() {
    // Handing out the raw stream counts as consuming it, so toASN1Object will not decode it
    // afterwards and, unless content was set separately, will fail with empty content.
    contentRead = true;
    return contentInput;
  }


  /**
   * Returns the type of this ContentInfoStream.
   *
   * @return The type of this ContentInfoStream.
   */
  public ObjectID getContentType() {
    return contentType;
  }


  /**
   * Registers a content class object with this class. The class must implement the
   * ContentStream interface.
   *
   * @param contentType The "contentType" of the class that will be registered.
   * @param contentClass The class object to register with the given "contentType".
   */
  public static void register(ObjectID contentType, Class contentClass) {
    // Registration goes through the shared static factory, so it affects every ContentInfoStream
    // in the process.
    contentFactory.register(
      ContentStream.class,
      contentType, contentClass
    );
  }


  /**
   * Commands this ContentInfoStream to include the given ContentStream.
   *
   * @param content The ContentStream to be included into the ContentInfoStream.
   */
  public void setContent(ContentStream content) {
    // The content type always follows the new content; a previously decoded contentInput counts
    // as read, so toASN1Object does not decode it over the new content.
    contentType = content.getContentType();
    this.content = content;
    contentRead = true;
  }


  /**
   * Returns an ASN.1 object representation of this ContentInfoStream.
   *
   * @return A DER-encodable ASN.1 object representation of this ContentInfoStream.
   * @exception CMSException If the content of this ContentInfoStream is empty or
   *                         is unable to produce an ASN.1 object from its content.
   */
  public ASN1Object toASN1Object() throws CMSException {

    // The content type must exist even though the content check comes later, because it is the
    // first component added.
    if (contentType == null)
      throw new CMSException("Cannot create ASN.1 object. At least the content " +
                             "type must be set!");

    ConstructedType contentInfo = new SEQUENCE(true);
    contentInfo.addComponent(contentType);

    // A decoded but never read ContentInfo is decoded here, so writeTo also works for re-encoding
    // parsed input.
    if (!contentRead) {
      try {
        decodeContent();
      } catch (IOException ex) {
        throw new CMSException(ex.getMessage());
      }
    }

    if (content != null) {
      ASN1Object contentInfoContent = new CON_SPEC(0, content.toASN1Object());
      // Indefinite length lets a streaming content be written without knowing its size in advance.
      contentInfoContent.setIndefiniteLength(true);
      contentInfo.addComponent(contentInfoContent);
    } else {
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }

    return contentInfo;
  }


  /**
   * Returns a string representation of this ContentInfoStream.
   *
   * @return A string representation of this ContentInfoStream.
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Returns a string representation of this ContentInfoStream.
   *
   * @param includeContent Defines, if the content shall be included in the String.
   * @return A string representation of this ContentInfoStream.
   */
  public String toString(boolean includeContent) {
    StringBuffer ret = new StringBuffer();

    // Throws NullPointerException when contentType is null, that is, before decode or setContent.
    ret.append("ContentType: " + contentType.getName() + " {\n");

    // the content is not decoded here
    if (content == null) {
      ret.append("No content!\n");
    } else {
      ret.append(content.toString(includeContent) + "\n}");
    }
    return ret.toString();
  }


  /**
   * Writes the DER encoding of this ContentInfoStream to the given stream.
   *
   * @param out The OutputStream to write to.
   * @exception IOException If writing to the given stream fails.
   * @exception CMSException If the DER encoding of this ContentInfoStream could not
   *            be created.
   */
  public void writeTo(OutputStream out) throws IOException, CMSException {
    DerCoder.encodeTo(toASN1Object(), out);
  }

}
