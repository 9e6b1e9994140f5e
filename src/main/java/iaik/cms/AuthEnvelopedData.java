package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the CMS AuthEnvelopedData content type.
 *
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream implements Content {

  /**
   * Creates an empty object.
   */
  protected AuthEnvelopedData() {
    // A block size of -1 marks the object as not streamed; toASN1Object in AuthenticatedData falls
    // back to this field only when the caller passes no positive size, and a non-positive result
    // gives a definite-length SEQUENCE.
    blockSize = -1;
  }

  /**
   * Creates an AuthEnvelopedData object from an ASN.1 structure without an
   * explicitly given {@link SecurityProvider}.
   *
   * @param asn1
   *          The ASN.1 representation of an AuthEnvelopedData structure.
   * @exception CMSParsingException
   *              The given ASN.1 structure could not be part of an
   *              AuthEnvelopedData (mismatch).
   */
  public AuthEnvelopedData(ASN1Object asn1) throws CMSParsingException {
    // Passing null for the provider defers the choice of SecurityProvider to the code that later
    // needs one.
    this(asn1, null);
  }

  /**
   * Creates an AuthEnvelopedData object from an ASN.1 structure using the
   * given SecurityProvider.
   *
   * @param asn1
   *          The ASN.1 representation of an AuthEnvelopedData structure.
   * @param provider
   *          The security provider used to decode the ASN.1 structure and to
   *          encrypt/decrypt data.
   * @exception CMSParsingException
   *              The given ASN.1 structure could not be part of an
   *              AuthEnvelopedData (mismatch).
   */
  public AuthEnvelopedData(ASN1Object asn1, SecurityProvider provider) throws CMSParsingException {
    this();
    // The provider must be set before decode runs, because decoding passes it on to the
    // EncryptedContentInfo.
    securityProvider = provider;
    decode(asn1);
  }

  /**
   * Creates an AuthEnvelopedData object from the given encrypted data with
   * the given content type and encryption algorithm using the default mac
   * length and without an explicitly given {@link SecurityProvider}.
   *
   * @param contentType
   *          The content type of the encrypted content.
   * @param encryptedContent
   *          The content to encrypt.
   * @param contentEncryptionAlgorithm
   *          The algorithm used for encryption.
   */
  public AuthEnvelopedData(
      ObjectID contentType, byte[] encryptedContent, AlgorithmID contentEncryptionAlgorithm) {
    // A mac length of -1 asks for the default mac length rather than a fixed one.
    this(contentType, encryptedContent, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates an AuthEnvelopedData object from the given encrypted data with
   * the given content type, encryption algorithm and mac length without an
   * explicitly given {@link SecurityProvider}.
   *
   * @param contentType
   *          The content type of the encrypted content.
   * @param encryptedContent
   *          The content to encrypt.
   * @param contentEncryptionAlgorithm
   *          The algorithm used for encryption.
   * @param macLength
   *          The length of the calculated mac in bytes.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] encryptedContent,
      AlgorithmID contentEncryptionAlgorithm, int macLength) {
    this(contentType, encryptedContent, contentEncryptionAlgorithm, macLength, null);
  }

  /**
   * Creates an AuthEnvelopedData object from the given encrypted data with
   * the given content type, encryption algorithm and mac length.
   *
   * @param contentType
   *          The content type of the encrypted content.
   * @param encryptedContent
   *          The content to encrypt.
   * @param contentEncryptionAlgorithm
   *          The algorithm used for encryption.
   * @param macLength
   *          The length of the calculated mac in bytes.
   * @param provider
   *          The security provider used to encrypt/decrypt data.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] encryptedContent,
      AlgorithmID contentEncryptionAlgorithm, int macLength, SecurityProvider provider) {
    this();
    this.securityProvider = provider;
    // The mac length is stored unchecked here; negative values such as the -1 used by the shorter
    // constructors are passed through as given.
    this.macSize = macLength;
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    // The content is wrapped as given and encrypted on the first encoding.
    encryptedContentInfo = new EncryptedContentInfo(contentType, encryptedContent);
    encryptedContentInfo.setSecurityProvider(securityProvider);
    // Marking the info as authenticated makes it behave as part of an authenticated-encryption
    // structure instead of plain EnvelopedData.
    encryptedContentInfo.setAuthenticated(true);
    // The content size is taken from the encrypted bytes, so a null array fails here with a
    // NullPointerException.
    contentSize = encryptedContent.length;
  }

  /**
   * Creates an AuthEnvelopedData object from an InputStream containing a DER
   * encoded AuthEnvelopedData structure.
   *
   * @param in
   *          The DER encoded AuthEnvelopedData stream.
   * @exception CMSParsingException
   *              The stream could not be decoded to an AuthEnvelopedData
   *              object. See exception message for details.
   * @exception IOException
   *              An error occurred reading from the stream.
   */
  public AuthEnvelopedData(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }

  /**
   * Creates an AuthEnvelopedData object from an InputStream containing a DER
   * encoded AuthEnvelopedData structure using the given SecurityProvider.
   *
   * @param in
   *          The DER encoded AuthEnvelopedData stream.
   * @param provider
   *          The security provider used to decode the stream and to
   *          encrypt/decrypt data.
   * @exception CMSParsingException
   *              The stream could not be decoded to an AuthEnvelopedData object.
   *              See exception message for details.
   * @exception IOException
   *              An error occurred reading from the stream.
   */
  public AuthEnvelopedData(InputStream in, SecurityProvider provider)
      throws CMSParsingException, IOException {
    this();
    this.securityProvider = provider;
    decode(in);
  }

  /**
   * Creates an AuthEnvelopedData object from the given encrypted data of type
   * "data" with the given encryption algorithm and the default mac length.
   *
   * @param encryptedContent
   *          The content to encrypt.
   * @param contentEncryptionAlgorithm
   *          The algorithm used for encryption.
   */
  public AuthEnvelopedData(byte[] encryptedContent, AlgorithmID contentEncryptionAlgorithm) {
    // Content of type "data" is assumed; use the constructor taking an ObjectID for any other
    // inner content type.
    this(ObjectID.cms_data, encryptedContent, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates an AuthEnvelopedData object from the given encrypted data of type
   * "data" with the given encryption algorithm and mac length.
   *
   * @param encryptedContent
   *          The content to encrypt.
   * @param contentEncryptionAlgorithm
   *          The algorithm used for encryption.
   * @param macLength
   *          The length of the calculated mac in bytes.
   */
  public AuthEnvelopedData(
      byte[] encryptedContent, AlgorithmID contentEncryptionAlgorithm, int macLength) {
    this(ObjectID.cms_data, encryptedContent, contentEncryptionAlgorithm, macLength);
  }

  /**
   * Creates an AuthEnvelopedData object from the given RecipientInfos and the
   * given encrypted content info.
   *
   * @param recipientInfos
   *          The infos about the recipients of the data.
   * @param encryptedContentInfo
   *          The info about the encrypted content.
   */
  public AuthEnvelopedData(
      RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
    this();
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo = encryptedContentInfo;
    // The passed info is changed in place, so the caller's object is also marked as authenticated.
    encryptedContentInfo.setAuthenticated(true);
    // The algorithm is copied from the info once; replacing the info later does not update this
    // field.
    contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Decode an AuthEnvelopedData structure. Decoding is done using the security
   * provider specified in the constructor.
   *
   * @param structure
   *          The ASN.1 representation of the AuthEnvelopedData structure.
   *
   * @exception CMSParsingException
   *              The given ASN.1 structure could not be part of an
   *              AuthEnvelopedData (mismatch).
   */
  @Override
  public void decode(ASN1Object structure) throws CMSParsingException {

    try {
      // The ASN.1 object is re-encoded to DER and parsed by the stream decoder, so both entry
      // points share one parsing path.
      decode(new ByteArrayInputStream(DerCoder.encode(structure)));
    } catch (IOException e) {
      // Only the message of the I/O error is kept; its stack trace is dropped.
      throw new CMSParsingException(e.getMessage());
    }

  }

  /**
   * Returns the plain content.
   *
   * @return the plain content.
   */
  @Override
  public byte[] getContent() {
    // The cast relies on encryptedContentInfo being the non-streaming EncryptedContentInfo, which
    // every constructor and decodeEncryptedContent here set up.
    return ((EncryptedContentInfo)encryptedContentInfo).getContent();
  }

  /**
   * Returns the DER encoded ASN.1 AuthEnvelopedData structure.
   *
   * @return the DER encoded ASN.1 AuthEnvelopedData structure.
   * @exception CMSException
   *              Some components of this object are not correctly initialized.
   *              See the exception message for more details.
   */
  @Override
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // toASN1Object() builds the full structure, so any missing component surfaces here as a
      // CMSException.
      DerCoder.encodeTo(toASN1Object(), baos);
      return baos.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Decode the EncryptedContentInfo. After this method has been called the
   * structure of the AuthEnvelopedData is complete.
   *
   * @param in
   *          The stream which provides the encrypted content.
   * @exception IOException
   *              An error occured reading from <code>in</code>.
   * @exception CMSParsingException
   *              The stream does not contain an encoded AuthEnvelopedData.
   */
  @Override
  void decodeEncryptedContent(DerInputStream in) throws IOException, CMSParsingException {

    encryptedContentInfo = new EncryptedContentInfo();
    // Provider and authenticated flag must be set before decode so that parsing uses them.
    encryptedContentInfo.setSecurityProvider(securityProvider);
    encryptedContentInfo.setAuthenticated(true);
    encryptedContentInfo.decode(in);
    // notifyEOF runs only after the content info is fully read, since that is the last part of the
    // structure handled here.
    notifyEOF();
    // The algorithm is read back only after decoding, because it comes from the parsed content
    // info.
    contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Sets the InputStream from which to read data for encryption.
   *
   * Calling this method twice or more will replace the old stream with the new
   * one.
   *
   * @param in
   *          The stream from which the plaintext to encrypt can be read.
   * @exception NullPointerException
   *              if the internal EncryptedContentInfo is not initialized.
   */
  @Override
  public void setInputStream(InputStream in) {

    // The stream is handed on to the content info, so a constructor that creates one must have run
    // first.
    if (encryptedContentInfo == null) {
      throw new NullPointerException("Cannot set content input stream. Internal "
          + "EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo.setInputStream(in);
  }

  @Override
  boolean isPositive(int value) {
    // Zero counts as not positive; only values of at least 1 return true.
    if (value > 0) {
      return true;
    }
    return false;
  }}
