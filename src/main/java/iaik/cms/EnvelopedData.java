package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class implements the EnvelopedData structure (ASN.1 type ContentInfo =
 * EnvelopedData) as specified in CMS. The incorporated
 * EncryptedContentInfo is contained as a byte array that has to be en-/decrypted with
 * the specified AlgorithmID.
 *
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *      version CMSVersion,
 *      originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *      recipientInfos RecipientInfos,
 *      encryptedContentInfo EncryptedContentInfo,
 *      unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL
 *      }
 * </pre>
 * @see iaik.asn1.structures.AlgorithmID
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {


  //////////////////////////////////////////////////////////////////////
  //  Methods
  //////////////////////////////////////////////////////////////////////


  /**
   * This method should be only used internaly.
   */
  protected EnvelopedData() {
    super();
    // A block size of -1 makes the whole EnvelopedData encode with definite lengths, since this
    // in-memory variant has no need to stream.
    blockSize_ = -1;
  }


  /**
   * Constructs an EnvelopedData object by parsing the given ASN1Object
   * which should represent a ContentInfo (SEQUENCE) or an EnvelopedData (SEQUENCE)
   * object in a syntax indepented way.
   *
   * @param source the ASN.1 object to be parsed.
   * @exception CMSParsingException if parsing the given ASN1Object fails.
   */
  public EnvelopedData(ASN1Object source) throws CMSParsingException {
    this(source, null);
  }


  /**
   * Constructs an EnvelopedData object by parsing the given ASN1Object
   * which should represent a ContentInfo (SEQUENCE) or an EnvelopedData (SEQUENCE)
   * object in a syntax indepented way.
   *
   * @param source the ASN.1 object to be parsed.
   * @param securityProvider the security provider to use
   * @exception CMSParsingException if parsing the given ASN1Object fails.
   */
  public EnvelopedData(ASN1Object source, SecurityProvider securityProvider) throws CMSParsingException {
    this();
    securityProvider_ = securityProvider;
    // securityProvider_ is assigned before decode because decoding passes it to the RecipientInfo
    // parsing and to the EncryptedContentInfo.
    decode(source);
  }


  /**
   * Constructs an EnvelopedData object initialized with the given parameters.
   *
   * @param contentType object id describing the type of the content to be encrypted.
   * @param contentToEncrypt byte array containing the data to encrypt.
   * @param contentEncryptionAlgorithm object identifier representing the algorithm to be
   * used for encrypting the encapsulated content.
   * @exception NoSuchAlgorithmException if the given algorithm is not supported.
   */
  public EnvelopedData(ObjectID contentType, byte[] contentToEncrypt, AlgorithmID contentEncryptionAlgorithm)
                      throws NoSuchAlgorithmException {
    this(contentType, contentToEncrypt, contentEncryptionAlgorithm, -1);
  }


  /**
   * Constructs an EnvelopedData object initialized with the given parameters.
   *
   * @param contentType object id describing the type of the content to be encrypted.
   * @param contentToEncrypt byte array containing the data to encrypt.
   * @param contentEncryptionAlgorithm object identifier representing the algorithm to be
   * used for encrypting the encapsulated content.
   * @param keySizeInBits specifies the bit length of the cek used for the given algorithm.
   * For fixed-key-size algorithms, this value has to match the real key size, otherwise
   * the call will fail.
   * @exception NoSuchAlgorithmException if the given algorithm is not supported.
   */
  public EnvelopedData(ObjectID contentType, byte[] contentToEncrypt, AlgorithmID contentEncryptionAlgorithm, int keySizeInBits)
                      throws NoSuchAlgorithmException {
    this(contentType, contentToEncrypt, contentEncryptionAlgorithm, keySizeInBits, null);
  }


  /**
   * Constructs an EnvelopedData object initialized with the given parameters.
   *
   * @param contentType object id describing the type of the content to be encrypted.
   * @param contentToEncrypt byte array containing the data to encrypt.
   * @param contentEncryptionAlgorithm object identifier representing the algorithm to be
   * used for encrypting the encapsulated content.
   * @param keySizeInBits specifies the bit length of the cek used for the given algorithm.
   * For fixed-key-size algorithms, this value has to match the real key size, otherwise
   * the call will fail.
   * @param securityProvider the SecurityProvider used for the EnvelopedData
   * @exception NoSuchAlgorithmException if the given algorithm is not supported.
   */
  public EnvelopedData (ObjectID contentType, byte[] contentToEncrypt,
                        AlgorithmID contentEncryptionAlgorithm, int keySizeInBits,
                        SecurityProvider securityProvider)
                        throws NoSuchAlgorithmException {
    this();
    securityProvider_ = securityProvider;
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, contentToEncrypt);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    // Encryption with a freshly generated CEK: the key is kept so that recipient infos can be
    // encrypted later, in toASN1Object.
    symmetricKey_ = encryptedContentInfo_.setupCipher
        (contentEncryptionAlgorithm, keySizeInBits);
    // This flag makes the next encoding encrypt symmetricKey_ for every recipient; it is cleared
    // afterwards so later encodings do not repeat that work.
    keyChanged_ = true;
  }


  /**
   * Constructs an EnvelopedData object  by parsing the given DER encoded
   * ContentInfo (SEQUENCE) or EnvelopedData (SEQUENCE) from an input stream.
   *
   * @param inputStream a stream containing the DER encoded representation of the
   * enveloped data message (ContentInfo <OID, explicit [0] EnvelopedData>).
   * @exception CMSParsingException if parsing the given data fails.
   */
  public EnvelopedData(InputStream inputStream) throws CMSParsingException, IOException {
    this(inputStream, null);
  }


  /**
   * Constructs an EnvelopedData object  by parsing the given DER encoded
   * ContentInfo (SEQUENCE) or EnvelopedData (SEQUENCE) from an input stream.
   *
   * @param inputStream a stream containing the DER encoded representation of the
   * enveloped data message (ContentInfo <OID, explicit [0] EnvelopedData>).
   * @param securityProvider the SecurityProvider used for the EnvelopedData
   * @exception CMSParsingException if parsing the given data fails.
   */
  public EnvelopedData(InputStream inputStream, SecurityProvider securityProvider) throws CMSParsingException, IOException {
    this();
    securityProvider_ = securityProvider;
    decode(inputStream);
  }


  /**
   * Constructs an EnvelopedData object initialized with the given parameters.
   *
   * @param contentToEncrypt byte array containing the data to encrypt.
   * @param contentEncryptionAlgorithm object identifier representing the algorithm to be
   * used for encrypting the encapsulated content.
   * @exception NoSuchAlgorithmException if the given algorithm is not supported.
   */
  public EnvelopedData(byte[] contentToEncrypt, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, contentToEncrypt, contentEncryptionAlgorithm, -1);
  }


  /**
   * Constructs an EnvelopedData object initialized with the given parameters.
   *
   * @param contentToEncrypt byte array containing the data to encrypt.
   * @param contentEncryptionAlgorithm object identifier representing the algorithm to be
   * used for encrypting the encapsulated content.
   * @param keySizeInBits specifies the bit length of the cek used for the given algorithm.
   * For fixed-key-size algorithms, this value has to match the real key size, otherwise
   * the call will fail.
   * @exception NoSuchAlgorithmException if the given algorithm is not supported.
   */
  public EnvelopedData(byte[] contentToEncrypt, AlgorithmID contentEncryptionAlgorithm, int keySizeInBits)
                      throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, contentToEncrypt, contentEncryptionAlgorithm, keySizeInBits);
  }


  /**
   * Constructs an EnvelopedData object initialized with the given parameters.
   *
   * @param recipientInfos an array of all recipients the encrypted content should be send to.
   * @param encryptedContentInfo an EncryptedContentInfo object containing the encrypted content.
   */
  public EnvelopedData (RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
    this();
    this.setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }


  /**
   * Decodes the given ASN.1 object and initializes this object.
   * The decoded data should represent a ContentInfo (SEQUENCE) or an EnvelopedData (SEQUENCE)
   * object in a syntax indepented way.
   *
   * @param source the ASN.1 object to be decoded.
   * @exception CMSParsingException if parsing the given ASN1Object fails.
   */
  public void decode(ASN1Object source) throws CMSParsingException {

    try {
      // The ASN1Object is re-encoded to DER and parsed again as a stream, so both decode paths
      // share one parser.
      decode(new ByteArrayInputStream(DerCoder.encode(source)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
   * Decodes the input stream and initializes this object.
   * The decoded data should represent a ContentInfo (SEQUENCE) or an EnvelopedData (SEQUENCE)
   * object in a syntax indepented way.
   *
   * @param inputStream a stream containing the DER encoded representation of the
   * enveloped data message (ContentInfo <OID, explicit [0] EnvelopedData>).
   * @exception CMSParsingException if parsing the given data fails.
   */
  public void decode(InputStream inputStream) throws IOException, CMSParsingException {
    DerInputStream derInputStream;

    if (inputStream instanceof DerInputStream) {
      derInputStream = (DerInputStream) inputStream;
    }
    else {
      derInputStream = new DerInputStream(inputStream);
    }

    derInputStream = derInputStream.readSequence();

    int tag = derInputStream.nextTag();
    DerInputStream sequenceInputStream;
    // tag 6: OBJECT IDENTIFIER, i.e. wrapped in a ContentInfo
    if (tag == 6) {
      ObjectID contentType = derInputStream.readObjectID();

      if (!contentType.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }

      // [0]EXPLICIT ANY DEFINED BY contentType, which is SEQUENCE
      sequenceInputStream = derInputStream.readContextSpecific().readSequence();
    }
    else { // the EnvelopedData SEQUENCE itself
      sequenceInputStream = derInputStream;
    }

    version_ = sequenceInputStream.readInteger().intValue();

    // read the optional originator info
    if (sequenceInputStream.nextIsContextSpecific()) {
      // The argument 16 (SEQUENCE) is the underlying type of the IMPLICIT [0] OriginatorInfo; the
      // returned tag number must be 0.
      int originatorInfotag = sequenceInputStream.readContextSpecific(16);

      if (originatorInfotag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: "+originatorInfotag);
      }

      originatorInfo_ = new OriginatorInfo(sequenceInputStream);
    }

    // Recipient infos must be parsed before the originator loop below, which fills in originator
    // public keys for key agreement recipients.
    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(sequenceInputStream, securityProvider_);
    recipientInfos_ = Util.getVector(recipientInfos);

    setOriginatorPublicKeys(recipientInfos);

    // read the encryptedContentInfo
    encryptedContentInfo_ = new EncryptedContentInfo();
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    // decode wraps the stream in a DerInputStream, so the encrypted content is read straight from
    // sequenceInputStream.
    encryptedContentInfo_.decode(sequenceInputStream);

    //read unprotected attributes set if present
    if (sequenceInputStream.nextIsContextSpecific()) {
      try {
        // The argument 17 (SET) is the underlying type of the IMPLICIT [1] attributes; the tag
        // number must be 1.
        int unprotectedAttrsTag = sequenceInputStream.readContextSpecific(17);

        if (unprotectedAttrsTag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: "+unprotectedAttrsTag);
        }

        unprotectedAttrs_ = AttributeContainer.parseAttributes(DerCoder.decode(sequenceInputStream));
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: "+ex.getMessage());
      }
    }

    // The end-of-contents marker is consumed only when the provider version is 3.16 or later.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      sequenceInputStream.readEOC();
    }
  }

  /**
   * Returns the content that was enclosed inside the envelope and was decrypted.
   *
   * @return the content that was enclosed inside the envelope and
   * was decrypted.
   */
  public byte[] getContent() {
    // The cast holds for objects built by this class's constructors and decode, which always
    // create an EncryptedContentInfo; a stream variant set in other ways would fail here.
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }



  /**
   * Returns the DER encoded representation of this EnvelopedData
   * message.
   *
   * @return DER encoded representation of this EnvelopedData
   * message.
   * @exception CMSException if asn.1 encoding fails.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), baOutputStream);
      return baOutputStream.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }



  /**
   * Sets the content that should be en-/decrypted as InputStream. WARNING!
   * If the data to be encrypted is of a relatively small size,
   * it may be more efficient to use the constructor with a correctly sized
   * byte array as argument.
   *
   * @param inputStream the InputStream to be enclosed inside
   * the EnvelopedData msg.
   * @exception NullPointerException if the EnvelopedData object is not correctly initialized.
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }

    encryptedContentInfo_.setInputStream(inputStream);
  }

  /**
   * Returns this EnvelopedData as ASN.1 object, using the given block size
   * (or the default one if it is not positive) for chunked encoding.
   */
  protected ASN1Object toASN1Object(int blockLength) throws CMSException {

    // A block length of zero or less falls back to the object's own block size, which is -1 by
    // default here, giving definite-length encoding.
    if (blockLength <= 0) {
      blockLength = blockSize_;
    }

    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }
    // Recipient keys must be encrypted before the recipient infos are serialized below; if they
    // were not, the recipients could not recover the CEK.
    if (symmetricKey_ != null && keyChanged_) {
      Enumeration e = recipientInfos_.elements();
      while (e.hasMoreElements()) {
        ((RecipientInfo)e.nextElement()).encryptKey(symmetricKey_);
      }
      keyChanged_ = false;
    }

    // The content uses the same block length as the outer SEQUENCE, so both are encoded either
    // chunked or with definite lengths.
    encryptedContentInfo_.setBlockSize(blockLength);

    ConstructedType constructedObject = new SEQUENCE(blockLength > 0);

    try {
      constructedObject.addComponent(new INTEGER(version_));

      if ((originatorInfo_ != null) && !originatorInfo_.isEmpty()) {
        constructedObject.addComponent(
          new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      // add all recipient infos
      constructedObject.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
      constructedObject.addComponent(encryptedContentInfo_.toASN1Object());

      //add unprotected attributes
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object unprotAttrsObject = ASN.createSetOf(unprotectedAttrs_);
        constructedObject.addComponent(new CON_SPEC(1, unprotAttrsObject, true));
      }

      return constructedObject;

    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
  }
}
