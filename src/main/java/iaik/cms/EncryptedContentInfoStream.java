package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * This class represents the EncryptedContentInfo ASN.1 type as defined in
 * CMS. The content encryption algorithm that is used inside this type is
 * defined by an <b> AlgorithmID </b> inside this type.
 *
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *      contentType           ContentType,
 *      contentEncryptionAlgorithm  ContentEncryptionAlgorithmIdentifier,
 *      encryptedContent [0]  IMPLICIT EncryptedContent OPTIONAL
 * }
 * EncryptedContent ::= OCTET STRING
 * </pre>
 * @see iaik.asn1.structures.AlgorithmID
 */
public class EncryptedContentInfoStream {

  /**
   * The trailing "&& false" keeps debug output off regardless of the global CMS debug mode, so the
   * stack trace in getMac is never printed unless this line changes.
   */
  private static boolean debug_ = DebugCMS.getDebugMode() && false;

  //////////////////////////////////////////////////////////////////////
  //  Fields
  //////////////////////////////////////////////////////////////////////

  /**
   * Describes the type of all decrypted content.
   * @see iaik.asn1.ObjectID
   */
  protected ObjectID contentType_;

  /**
   * Describes the content encryption algorithm that is used inside this class.
   * @see iaik.asn1.structures.AlgorithmID
   */
  protected AlgorithmID contentEncryptionAlgorithm_;


  /**
   * The input stream supplying the content to be en/decrypted.
   */
  InputStream inputStream;

  /**
   * A cipherEngine used for all decryption/encryption purposes.
   */
  protected CipherEngine cipher_;

  /**
   * Set the number of bytes read for chunked encoding
   */
  protected int blockSize_ = 2048;

  /*
   * Set the SecurityProvider used for this cms object
   */
  protected SecurityProvider securityProvider_;

  /**
   * Will the data be authenticated during the encrypt/decrypt with a MacAAD algorithm.
   */
  boolean authenticated = false;
  
  /**
   * Optional AAD data used when Authentication and Encryption (AE Mode) is used.
   */
  private byte[] additionalAuthData;


  //////////////////////////////////////////////////////////////////////
  //  Methods
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructor only for internal use
   */
  protected EncryptedContentInfoStream() {
  }


  /**
   * Constructs an EncryptedContentInfo instance initialized with the given data.
   *
   * @param       contentType the object identifier used to identify the content
   *              type of the message to be encrypted.
   * @param       contentEncryptionAlgorithm the AlgorithmID for the content encryption.
   */
  public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
    this();
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Constructs an EncryptedContentInfo instance initialized with the given data; an
   * InputStream used for en/decryption data is given.
   *
   * @param       contentType the object identifier used to identify the content
   *              type of the message to be encrypted.
   * @param       inputStream  the InputStream to be en/decrypted.
   */
  public EncryptedContentInfoStream(ObjectID contentType, InputStream inputStream) {
    this();
    this.inputStream = inputStream;
    contentType_ = contentType;
  }


  /**
   * Constructs a new EncryptedContentInfo object by decoding the given
   * EncryptedContentInfo (DER encoded) from an input stream using the
   * default security provider.
   *
   * @param inputStream an input stream containing the DER encoded representation of an
   * EncryptedContentInfo.
   * @exception IOException if some I/O error occurs while reading from the input stream.
   * @exception CMSParsingException if the data read does not represent
   * a valid EncryptedContentInfo.
   */
  public EncryptedContentInfoStream(InputStream inputStream) throws IOException, CMSParsingException {
    this();
    decode(inputStream);
  }



  /**
   * Decodes this EncryptedContenInfo from the given input stream.
   *
   * @param inputStream an input stream containing the DER encoded representation of an
   * EncryptedContentInfo.
   * @exception IOException if some I/O error occurs while reading from the input stream.
   * @exception CMSParsingException if the data read does not represent a valid EncryptedContentInfo.
   */
  protected void decode(InputStream inputStream) throws IOException, CMSParsingException {
    DerInputStream derInputStream;

    if (inputStream instanceof DerInputStream) {
      // When the caller already holds a DerInputStream, the SEQUENCE is read from it directly so
      // the stream position stays shared with the caller; wrapping it again would lose that
      // position.
      derInputStream = ((DerInputStream) inputStream).readSequence();
    }
    else {
      derInputStream = new DerInputStream(inputStream);
      derInputStream = derInputStream.readSequence();
    }

    // Field order follows the ASN.1 definition: contentType, then the algorithm, then the optional
    // [0] content; reading them out of order would misparse the stream.
    contentType_ = derInputStream.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(derInputStream);
    // Parsing of the content is split out so subclasses can read the encrypted content
    // differently, for example into a byte array instead of a stream.
    parseContent(derInputStream);
  }


  /**
   * Parses the EncryptedContent
   * @param derInputStream The derInputStream from decode()
   */
  void parseContent(DerInputStream derInputStream) throws IOException, CMSParsingException {
    // A tag of -1 means the SEQUENCE ends here, so the optional encryptedContent is absent and
    // inputStream stays unchanged (null after plain decoding), which makes hasContent() return
    // false.
    int tag = derInputStream.nextTag();
    if (tag != -1) {
      // The encrypted content must carry context-specific tag [0]; any other tag number is
      // rejected instead of being skipped.
      if (derInputStream.readContextSpecific(4) != 0) {
        throw new IOException("Error parsing encrypted content!");
      }
      // The content is not read here; inputStream becomes a lazy view over the OCTET STRING, so
      // the underlying stream must stay open until the content has been consumed.
      inputStream = Utils.getOctetStringStream(derInputStream);
    }
  }


  /**
   * Returns the blocksize which is used for chunked encoding.
   *
   * @return the blocksize which is used for chunked encoding.
   */
  public int getBlockSize() {
    return blockSize_;
  }


  /**
   * Returns the AlgorithmID describing the algorithm that was used
   * for encrypting the encrypted content field.
   *
   * @return the AlgorithmID describing the algorithm that was used
   * for encrypting the encrypted content field.
   */
  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm_;
  }


  /**
   * Returns the ObjectID describing the content type of the
   * decrypted content.
   *
   * @return the ObjectID describing the content type of the
   * decrypted content.
   */
  public ObjectID getContentType() {
    return contentType_;
  }


  /**
   * Returns the content, processed by the initialized cipher, as an input stream.
   *
   * @return the content processed by the cipher as an input stream, or
   * null if no content is present.
   */
  public InputStream getInputStream() {

    if (inputStream == null)
      return null;

    // Content may exist without a cipher, for example right after decoding and before
    // setupCipher(Key); reading it then is a usage error, reported unchecked.
    if (cipher_ == null) {
      throw new CMSRuntimeException("Cipher yet not initialized!");
    }

    // The cast assumes the stream variant of the engine; a -1 block size is passed because reading
    // back needs no chunking.
    return ((InputStreamCipherEngine) cipher_).cipher(inputStream, -1);
  }


  /**
   * Get the Mac of authenticated data
   * 
   * @return The Mac of the authenticated data
   */
  byte[] getMac() {
    byte[] mac = null;
    
    // Only MAC-capable engines can supply a MAC; for plain ciphers, or when getMac fails, null is
    // returned and the failure is swallowed.
    if (cipher_ != null && cipher_ instanceof MacEngine) {
      try {
        mac = ((MacEngine) cipher_).getMac();
      } catch (Exception e) {
        if (debug_) e.printStackTrace();
      }
    }
    
    return mac;
  }

  
  /**
   * Get the SecurityProvider used for this cms object
   *
   * @return the SecurityProvider used with this cms object
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }


  /**
   * Has this Content an associated Content?
   * @see iaik.cms.Content#hasContent
   *
   */
  public boolean hasContent() {
    return (this.inputStream != null);
  }


  /**
   * Set the additional authentication data 
   * @param additionalAuthData the additional authentication data
   */
  void setAdditionalAuthData(byte[] additionalAuthData) {
    this.additionalAuthData = additionalAuthData;

    // The AAD is kept in the field so that a later setupCipher can pass it to the auth engine; if
    // a cipher already exists it is also pushed to that engine now. Call order therefore matters
    // only for ciphers set up before this call.
    if (cipher_ != null && additionalAuthData != null && cipher_ instanceof MacAADEngine) {
      ((MacAADEngine) cipher_).setAdditionalAuthData(additionalAuthData);
    }
  }

  
  /**
   * Set the authenticated field 
   * 
   * @param authenticated the authenticated field value
   */
  void setAuthenticated(boolean authenticated) {
    // This flag must be set before setupCipher, because it is read only at that time to choose
    // between auth and plain engines.
    this.authenticated = authenticated;
  }

  
  /**
   * Sets the blocksize which is used for chunked encoding.
   *
   * @param blockSize the blocksize which is used for chunked encoding.
   */
  public void setBlockSize(int blockSize) {
    // A value of zero or less makes toASN1Object build a definite-length SEQUENCE instead of
    // constructed chunked encoding.
    blockSize_ = blockSize;
  }


  /**
   * Sets the given InputStream as source of the encrypted content.
   *
   * @param inputStream the given InputStream to be encrypted.
   */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }



  /**
   * Set the SecurityProvider used for this cms object
   * @param securityProvider the SecurityProvider used with this cms object.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }



  /**
   * Generates a content encryption key for the given algorithm and initializes
   * the cipher for encryption with it.
   *
   * @param contentEncryptionAlgorithm the algorithm to use as nameed by the AlgorithmID.
   * @return the SecretKey, that was generated for the given algorithm.
   * @exception NoSuchAlgorithmException if the given AlgorithmID is not supported.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
    return setupCipher(contentEncryptionAlgorithm, -1);
  }


  /**
   * Generates a content encryption key for the given algorithm and initializes
   * the cipher for encryption with it.
   *
   * @param contentEncryptionAlgorithm the algorithm to use as nameed by the AlgorithmID.
   * @param keyLength the length of the key in bits. For fixed-key-size algorithms, this
   * value has to match the real key size, otherwise the call will fail. If -1 is specified,
   * the default key length will be used.
   * @return the SecretKey, that was generated for the given algorithm.
   * @exception NoSuchAlgorithmException if the given AlgorithmID is not supported.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength)
                      throws NoSuchAlgorithmException {
    return setupCipher(contentEncryptionAlgorithm, keyLength, (AlgorithmParameterSpec) null);
  }


  /**
   * Generates a content encryption key for the given algorithm and initializes
   * the cipher for encryption with it.
   *
   * @param contentEncryptionAlgorithm the algorithm to use as nameed by the AlgorithmID.
   * @param keyLength the length of the key in bits. For fixed-key-size algorithms, this
   * value has to match the real key size, otherwise the call will fail. If -1 is specified,
   * the default key length will be used.
   * @param parameters the parameters used for initialization of the cipher.
   * @return the SecretKey, that was generated for the given algorithm.
   * @exception NoSuchAlgorithmException if the given AlgorithmID is not supported.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength,
                          AlgorithmParameters parameters) throws NoSuchAlgorithmException {

    // Falls back to the globally registered provider when none was set on this object; the field
    // itself is left unchanged.
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // A fresh random CEK is generated on each call, so calling setupCipher twice replaces both the
    // key and the cipher; the returned key must be kept, because it is needed to encrypt for the
    // recipients.
    SecretKey cek = securityProvider.generateKey(contentEncryptionAlgorithm, keyLength);
    try {
      setupCipher(contentEncryptionAlgorithm, cek, parameters);
    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
    }
    return cek;
  }


  /**
   * Generates a content encryption key for the given algorithm and initializes
   * the cipher for encryption with it.
   *
   * @param contentEncryptionAlgorithm the algorithm to use as nameed by the AlgorithmID.
   * @param keyLength the length of the key in bits. For fixed-key-size algorithms, this
   * value has to match the real key size, otherwise the call will fail. If -1 is specified,
   * the default key length will be used.
   * @param parameters the parameters used for initialization of the cipher.
   * @return the SecretKey, that was generated for the given algorithm.
   * @exception NoSuchAlgorithmException if the given AlgorithmID is not supported.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength,
                          AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException {
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    SecretKey cek = securityProvider.generateKey(contentEncryptionAlgorithm, keyLength);

    try {
      setupCipher(contentEncryptionAlgorithm, cek, parameters);
    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
    }

    return cek;
  }


  /**
   * Initializes the cipher for this object with the given key and parameters.
   *
   * @param contentEncryptionAlgorithm the algorithm to use as nameed by the AlgorithmID.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key key, AlgorithmParameters parameters)
                         throws NoSuchAlgorithmException, InvalidKeyException,
                                InvalidAlgorithmParameterException {
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // A clone is stored so that the cipher engine may write generated parameters, such as an IV,
    // into this object's AlgorithmID without changing the caller's instance.
    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncryptionAlgorithm.clone();
    
    // Byte-array engines serve the in-memory subclass and stream engines serve this streaming
    // class; the cipher_ casts in getInputStream and toASN1Object depend on this split.
    if (this instanceof EncryptedContentInfo) {
      cipher_ = authenticated ? 
          securityProvider.getByteArrayAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, key, parameters, this.additionalAuthData) :
            securityProvider.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, key, parameters);
    } else {
      cipher_ = authenticated ? 
          securityProvider.getInputStreamAuthCipherEngine(contentEncryptionAlgorithm_, 
              Cipher.ENCRYPT_MODE, key, parameters, this.additionalAuthData) : 
            securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, key, parameters);
    }
  }


  /**
   * Initializes this cmsObject with the given algorithm and key;
   *
   * @param contentEncryptionAlgorithm the algorithm to use as nameed by the AlgorithmID.
   * @param cek the key used to encrypt the content.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key cek, AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // A clone is stored, as in the AlgorithmParameters overload, so that engine-written parameters
    // stay local to this object.
    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncryptionAlgorithm.clone();
    
    if (this instanceof EncryptedContentInfo) {
      cipher_ = authenticated ? 
          securityProvider.getByteArrayAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, parameters, this.additionalAuthData) : 
            securityProvider.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, parameters);
    } else {
      cipher_ = authenticated ? 
          securityProvider.getInputStreamAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, parameters, this.additionalAuthData) : 
            securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, parameters);
    }
  }


  /**
   * Initializes this cmsObject with the given key. The needed algorithm parameters
   * are tried to be read from the algorithm field of contentEncryptionAlrogithm_.
   *
   * @param cek the key used for enc-/decryption.
   * @exception NoSuchAlgorithmException if the content encryption algorithm is not supported by
   * this implementation.
   * @exception InvalidKeyException if the given key is not valid for this algorithm and/or mode.
   * @exception CMSException if the algorithm parameters are wrong.
   */
  public void setupCipher(Key cek) throws NoSuchAlgorithmException, InvalidKeyException, CMSException {
    // Decryption entry point: it uses the algorithm already decoded into
    // contentEncryptionAlgorithm_, so decode must have run or that field must otherwise be set.
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // parameters are optional; failures are ignored
    AlgorithmParameters parameters = null;
    try {
      // Missing or unparsable parameters are tolerated and null is passed on; if the algorithm
      // needs them, the failure shows up as an InvalidAlgorithmParameterException during cipher
      // setup.
      parameters = securityProvider.getAlgorithmParameters(contentEncryptionAlgorithm_);
    } catch (Exception ex) {};

    try {
      setupCipher(cek, parameters);
    } catch (InvalidAlgorithmParameterException ex) {
      String exMsg = ex.getMessage();
      throw new CMSException("Wrong algorithm parameters! " + ((exMsg != null) ? exMsg : ""));
    }
  }


  /**
   * Initializes this cmsObject with the given key.
   *
   * @param cek the key used for enc-/decryption.
   * @param parameters the AlgorithmParameters used for enc-/decryption.
   * @exception NoSuchAlgorithmException if the content encryption algorithm is not
   * supported by this implementation.
   * @exception InvalidKeyException if the given key is not valid for this algorithm.
   */
  public void setupCipher(Key cek, AlgorithmParameters parameters) throws NoSuchAlgorithmException,
                                     InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // check whether the key fits the algorithm
    if (cek != null) {
      // The key is checked against the algorithm before any engine is built, so a mismatched key
      // fails early; a null key skips this check.
      IaikProvider.checkKeyAlgorithm(cek, contentEncryptionAlgorithm_);
    }

    if (this instanceof EncryptedContentInfo) {
      cipher_ =
        authenticated ? 
            securityProvider.getByteArrayAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters, this.additionalAuthData) : 
              securityProvider.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters);
    } else {
      cipher_ =
        authenticated ? 
            securityProvider.getInputStreamAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters, this.additionalAuthData) : 
              securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters);
    }
  }


  /**
   * Initializes this cmsObject with the given key and parameter specification.
   *
   * @param cek the key used for enc-/decryption.
   * @param parameters the parameter specification used for enc-/decryption.
   * @exception NoSuchAlgorithmException if the content encryption algorithm is not supported by
   * this implementation.
   * @exception InvalidKeyException if the given key is not valid for this algorithm and/or mode.
   */
  public void setupCipher(Key cek, AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException,
                                     InvalidKeyException, InvalidAlgorithmParameterException {
    SecurityProvider securityProvider = securityProvider_;

    if (securityProvider == null)
      securityProvider = SecurityProvider.getSecurityProvider();

    if (this instanceof EncryptedContentInfo) {
      cipher_ =
        authenticated ? 
            securityProvider.getByteArrayAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters, this.additionalAuthData) : 
              securityProvider.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters);

    } else {
      cipher_ =
        authenticated ? 
            securityProvider.getInputStreamAuthCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters, this.additionalAuthData) : 
              securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, parameters);
    }

  }


  /**
   * Returns the ASN.1 object representation of this EncryptedContentInfo instance
   * in a syntax independent way.
   *
   * @return the ASN.1 object representation of this EncryptedContentInfo object as an
   * ASN.1 object.
   */
  public ASN1Object toASN1Object() throws CMSException {

    if (contentType_ == null) {
      throw new CMSException("contentType field not set!");
    }

    if (contentEncryptionAlgorithm_ == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    // A positive block size selects constructed, indefinite-length encoding so streamed content
    // need not be buffered to learn its length.
    ConstructedType constructedObject = new SEQUENCE(blockSize_ > 0);
    constructedObject.addComponent(contentType_);

    constructedObject.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    try {

      //if the content is set, add it encrypted to the sequence.
      if (inputStream != null) {
        if (cipher_ != null) {
          // The plain input stream is replaced by its encrypted view, so this method can run only
          // once per content; a second call would encrypt the ciphertext again.
          inputStream = ((InputStreamCipherEngine) cipher_).cipher(inputStream, blockSize_);
        } else {
          throw new CMSException("Cipher not initialized!");
        }
        // The OCTET STRING pulls from the stream lazily when written, so encryption actually
        // happens during writeTo/DER encoding, not here.
        OCTET_STRING encryptedContent = new OCTET_STRING(inputStream, blockSize_);
        constructedObject.addComponent(new CON_SPEC(0, encryptedContent, true));
      }

    } catch (Exception ex) {
      // Every failure, including the CMSException thrown above, is rewrapped with only its
      // message, which drops the original exception type and cause.
      throw new CMSException(ex.getMessage());
    }
    return constructedObject;
  }


  /**
   * Returns a string description of this EncryptedContentInfo object.
   *
   * @return a String description of this EncryptedContentInfo object.
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();

    // Throws NullPointerException if contentType_ is unset, for example when the object was built
    // by the protected constructor and not yet decoded.
    stringBuffer.append("ContentType: " + contentType_.getName() + "\n");
    stringBuffer.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm_ + "\n");
     stringBuffer.append("Content: ");

    if (inputStream != null) {
      stringBuffer.append("supplied from an inputstream");
    }

    return stringBuffer.toString();
  }


  /**
   * Encodes this  EncryptedContentInfo object to the corresponding
   * BER encoded (but DER compliant) representation and writes it
   * to the output stream.
   *
   * @param outputStream the stream to write to.
   * @exception IOException if some I/O error occurs.
   * @exception CMSException if the EncryptedContentInfo is not fully initiailzed.
   */
  public void writeTo(OutputStream outputStream) throws IOException, CMSException {
    DerCoder.encodeTo(toASN1Object(), outputStream);
  }

}
