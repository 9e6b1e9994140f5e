package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * KEKRecipientInfo is an implementation of the class KEKRecipientInfo as defined by
 * the Cryptographic Message Syntax (CMS).
 * <p>
 * The ASN.1 definition of <code>KEKRecipientInfo</code> type is:
 * <pre>
 *
 * KEKRecipientInfo ::= SEQUENCE {
 *     version CMSVersion,  -- always set to 4
 *     kekid KEKIdentifier,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * </pre>
 *
 */
public class KEKRecipientInfo extends RecipientInfo {

  /**
   * Debug state of this class.
   */
  private static boolean debugEnabled = false;

  /**
   * KEKIdentifier identifies a specific symmetric key-encryption key option.
   */
  KEKIdentifier kekIdentifier;

  /**
   * The key needed to decrypt the content encryption key.
   */
  SecretKey keyEncryptionKey;
  /**
   * This holds the wrapped content-encryption key, set either by encryptKey, by decode, or
   * directly by a constructor.
   */
  byte[] encryptedKey;
  /**
   * These are the parameters for the key-encryption algorithm. They may be null, including after
   * decode when the provider cannot build them.
   */
  AlgorithmParameters algorithmParameters;

  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * Creates a new empty <code>KEKRecipientInfo</code> object.
   */
  public KEKRecipientInfo ()
  {
    // The version is always 4 for this structure; every constructor chains here before setting
    // anything else.
    super.version_ = 4;
  }

  /**
   * Creates a new <code>KEKRecipientInfo</code> object and decodes the
   * given ASN.1 encoded data.
   */
  public KEKRecipientInfo (ASN1Object kekRecipientInfo) throws CodingException
  {
    this();
    decode(kekRecipientInfo);
  }

  /**
   * Creates a new <code>KEKRecipientInfo</code> object and decodes the
   * given ASN.1 encoded data with the given SecurityProvider object.
   *
   * @param securityProvider the <code>SecurityProvider</code> to use.
   */
  public KEKRecipientInfo (ASN1Object kekRecipientInfo, SecurityProvider securityProvider)
    throws CodingException
  {
    this();
    // The provider is set before decode so that decode builds the algorithm parameters with this
    // provider and not the default one.
    super.securityProvider_ = securityProvider;
    decode(kekRecipientInfo);
  }

  /**
   * Creates a new <code>KEKRecipientInfo</code> object for the given recipient
   * KEKIdentifier, KeyEncryptionAlgorithmIdentifier and Key Encryption Key
   * (KEK).
   *
   * @param keyIdentifier_ the KEK identifier of the key encyption key.
   * @param keyEncryptionAlgorithm_ the key encryption algorithm.
   * @param keyEncryptionKey_ the key encryption key. This key is used to encrypt the
   * content-encryption key for the recipient.
   */
  public KEKRecipientInfo (KEKIdentifier keyIdentifier_,
                           AlgorithmID keyEncryptionAlgorithm_,
                           SecretKey keyEncryptionKey_)
  {
    this(keyIdentifier_, keyEncryptionAlgorithm_, keyEncryptionKey_, null);
  }

  /**
   * Creates a new <code>KEKRecipientInfo</code> object for the given recipient
   * KEKIdentifier, KeyEncryptionAlgorithmIdentifier and Key Encryption Key
   * (KEK).
   *
   * @param keyIdentifier_ the KEK identifier of the key encyption key.
   * @param keyEncryptionAlgorithm_ the key encryption algorithm.
   * @param keyEncryptionKey_ the key encryption key. This key is used to encrypt the
   * content-encryption key for the recipient.
   * @param algParams_ the parameters of the key encryption algorithm, may be <code>null</code>.
   */
  public KEKRecipientInfo (KEKIdentifier keyIdentifier_,
                           AlgorithmID keyEncryptionAlgorithm_,
                           SecretKey keyEncryptionKey_,
                           AlgorithmParameters algParams_)
  {
    this();
    kekIdentifier = keyIdentifier_;
    // The algorithm ID is cloned so that later changes to the caller's object do not alter this
    // recipient info. A null algorithm throws here.
    super.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm_.clone();
    keyEncryptionKey = keyEncryptionKey_;
    algorithmParameters = algParams_;
  }

  /**
   * Creates a new <code>KEKRecipientInfo</code> object for the given recipient
   * KEKIdentifier, KeyEncryptionAlgorithmIdentifier and encrypted
   * content-encryption key.
   *
   * @param keyIdentifier_ the KEK identifier of the key encyption key.
   * @param keyEncryptionAlgorithm_ the key encryption algorithm.
   * @param encryptedKey_ the encrypted content-encryption key for this recipient.
   */
  public KEKRecipientInfo (KEKIdentifier keyIdentifier_,
                           AlgorithmID keyEncryptionAlgorithm_,
                           byte[] encryptedKey_)
  {
    this();
    kekIdentifier = keyIdentifier_;
    super.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm_.clone();
    encryptedKey = encryptedKey_;
  }

  /**
   * Decodes the given ASN.1 encoded data.
   *
   * @param kekRecipientInfo the encoded KEKRecipientInfo object.
   * @exception CodingException the data is not well formed.
   */
  public void decode (ASN1Object kekRecipientInfo) throws CodingException
  {

    // When no provider was assigned, the default one is used; the same fallback appears in
    // decryptKey and encryptKey.
    SecurityProvider securityProvider_ = super.securityProvider_;
    if (securityProvider_ == null) {
      securityProvider_ = SecurityProvider.getSecurityProvider();
    }

    // get the fields from the kekRecipientInfo
    super.version_ = ((BigInteger) kekRecipientInfo.getComponentAt(0)
      .getValue()).intValue();
    kekIdentifier = new KEKIdentifier(kekRecipientInfo.getComponentAt(1));
    super.keyEncryptionAlgorithm_ = new AlgorithmID(kekRecipientInfo.getComponentAt(2));

    encryptedKey = (byte[]) kekRecipientInfo.getComponentAt(3).getValue();
    try {
      // A failure here is ignored on purpose, leaving algorithmParameters null, so decoding
      // succeeds even for algorithms without parameter support.
      algorithmParameters = securityProvider_.getAlgorithmParameters(
        super.keyEncryptionAlgorithm_);
    } catch (Exception ex) {
      if (debugEnabled) {
        System.out.println("Cannot create AlgorithmParameters for " +
          super.keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }


  /**
   * Decrypts the encrypted content-encryption key for the given recipient.
   *
   * @param keyDecryptKey the decryption key key.
   * @param recipientIdentifier the recipient identifier.
   * @param contentEncryptionAlgorithmName the name of the content encryption algorithm
   * for selecting a content encryption decryption key.
   * @return the content-encryption key.
   * @exception CMSException if the <code>KEKRecipientInfo</code> object
   * does not belong to the given recipient, or an error occurs while
   * decrypting the key.
   */
  public SecretKey decryptKey (Key keyDecryptKey,
                               KeyIdentifier recipientIdentifier,
                               String contentEncryptionAlgorithmName)
    throws CMSException, InvalidKeyException
  {
    SecurityProvider securityProvider_ = super.securityProvider_;
    if (securityProvider_ == null) {
      securityProvider_ = SecurityProvider.getSecurityProvider();
    }

    // A null identifier skips the recipient check, so decryption then proceeds with whatever key
    // is supplied.
    if (recipientIdentifier != null && !this.isRecipientInfoFor(recipientIdentifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }
    if (! (keyDecryptKey instanceof SecretKey)) {
      throw new InvalidKeyException(
        "Need a secret key for decrypting the content encryption key!");
    }

    try {
      String algorithm_ = contentEncryptionAlgorithmName;

      if (algorithm_ == null ||
        algorithm_.equalsIgnoreCase("RAW")) {

        // Get the plain name of the algorithm by the name of the Wrap algorithm
        algorithm_ = super.keyEncryptionAlgorithm_.getRawImplementationName();
        // The text after "Wrap" becomes the content key algorithm name, for example "AESWrapAES"
        // yields "AES". If there is no "Wrap" (indexOf gives -1, start 3) or it ends the name, the
        // whole name is kept.
        int start_ = algorithm_.indexOf("Wrap")+4;
        if (start_ == 3 || start_ == algorithm_.length()) {
          start_ = 0;
        }
        algorithm_ = algorithm_.substring(start_);
      }

      return securityProvider_.unwrapKey(encryptedKey,
        super.keyEncryptionAlgorithm_, (SecretKey)keyDecryptKey,
        algorithmParameters, algorithm_);
    } catch (Exception ex) {
      // Every failure during unwrapping, including an unknown algorithm name, is reported as a
      // CMSException carrying only the cause's message.
      throw new CMSException(
        "Unable to decrypt encrypted content-encryption key: "
          + ex.getMessage());
    }
  }

  /**
   * Encrypts the given key with the key encryption key and algorithm of this
   * <code>KEKRecipientInfo</code> object. After the encryption
   * the <code>encryptedKey</code> field of this object holds the
   * encrypted key.
   *
   * @param key_ the key to be encrypted.
   * @exception CMSException if an error occurs while encrypting the key.
   */
  public void encryptKey (SecretKey key_) throws CMSException {

    SecurityProvider securityProvider_ = super.securityProvider_;
    if (securityProvider_ == null) {
      securityProvider_ = SecurityProvider.getSecurityProvider();
    }

    // These preconditions are checked in order: algorithm, then key-encryption key, then the key
    // to wrap. Each one throws NullPointerException.
    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException(
        "Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }

    if (keyEncryptionKey == null) {
      throw new NullPointerException(
        "Unable to encrypt symmetric key. Key encryption key is not set!");
    }

    if (key_ == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      // encrypt symmetric key
      encryptedKey = securityProvider_.wrapKey(key_,
        super.keyEncryptionAlgorithm_, keyEncryptionKey, algorithmParameters);
    }
    catch (Exception ex) {
      throw new CMSException(
        "Unable to encrypt the symmetric key: " + ex.getMessage());
    }

  }

  /**
   * Gets the encrypted content-encryption key.
   *
   * @return the encrypted content-encryption key.
   */
  public byte[] getEncryptedKey ()
  {
    return encryptedKey;
  }

  /**
   * Gets the encrypted content-encryption key for the given recipient.
   *
   * @param recipientIdentifier the recipient identifier.
   * @return the encrypted content-encryption key.
   * @exception CMSException if the <code>KEKRecipientInfo</code> object
   * does not belong to the given recipient.
   */
  public byte [] getEncryptedKey (KeyIdentifier recipientIdentifier)
    throws CMSException
  {
    if (recipientIdentifier != null && !this.isRecipientInfoFor(recipientIdentifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }
    return encryptedKey;
  }

  /**
   * Identifies the recipient associated to this RecipientInfo.
   * In this implementation this method only returns the key
   * encryption key identifier.
   *
   * @return the KEKIdentifier of recipient.
   */
  public KeyIdentifier getRecipientIdentifier () {
    return kekIdentifier;
  }

  /**
   * The associated KEKIdentifier does not identify the
   * recipient of the content-encryption key itself but only the
   * recipient of the key encryption key. This method returns an
   * array containing one KEKIdentifier instance, which is the
   * recipient's KEKIdentifier.
   *
   * @return an array containing the KEKIdentifier of recipient.
   */
  public KeyIdentifier [] getRecipientIdentifiers () {
    return new KeyIdentifier [] {
      kekIdentifier };
  }

  /**
   * Checks if this <code>KEKRecipientInfo</code> belongs to the given recipient.
   *
   * @param id the identifier of the recipient.
   * @return <code>true</code> if the given recipient matches the associated KEK
   * identifier of this object.
   */
  public boolean isRecipientInfoFor (KeyIdentifier id)
  {
    // A null kekIdentifier throws here. Matching uses KEKIdentifier.equals, so the date and other
    // attribute must match as well as the bytes.
    return kekIdentifier.equals(id);
  }

  /**
   * Checks if this <code>KEKRecipientInfo</code> belongs to the given recipient.
   *
   * @param cert the recipient certificate.
   * @return <code>null</code>.
   */
  public CertificateIdentifier isRecipientInfoFor (X509Certificate cert) {
    // A KEK recipient is never identified by certificate, so this method always returns null.
    return null;
  }

  /**
   * Encodes this <code>KEKRecipientInfo</code> object to an ASN.1 encoded
   * <code>KEKRecipientInfo</code> object.
   *
   * @return the KEKRecipientInfo in ASN.1 notation.
   */
  public ASN1Object toASN1Object ()
  {
    if (kekIdentifier == null) {
      throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");
    }
    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException(
        "keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");
    }
    // All three fields must be set before encoding. In particular, an instance built with a
    // key-encryption key needs encryptKey called first.
    if (encryptedKey == null) {
      throw new NullPointerException(
        "encryptedKey field of this KEKRecipientInfo not set!");
    }

    ConstructedType kekRecipientInfo = new SEQUENCE();

    // Encode KEKRecipientInfo object
    kekRecipientInfo.addComponent(new INTEGER(super.version_));
    kekRecipientInfo.addComponent(kekIdentifier.toASN1Object());
    kekRecipientInfo.addComponent(super.keyEncryptionAlgorithm_.toASN1Object());
    kekRecipientInfo.addComponent(new OCTET_STRING(encryptedKey));

    return kekRecipientInfo;
  }

  /**
   * Returns a string representation of this RecipientInfo object.
   */
  public String toString ()
  {
    StringBuffer result_ = new StringBuffer();

    result_.append("version: " + super.version_ + "\n");
    result_.append("kekid: " + kekIdentifier + "\n");
    result_.append("keyEncryptionAlgorithm: " + super.keyEncryptionAlgorithm_ + "\n");
    // Only the first five bytes of the encrypted key are shown, followed by "...".
    result_.append(
      "encryptedKey: " +
      (encryptedKey == null ? "not set" :
        Util.toString(encryptedKey, 0, 5)) +
      "...");

    return result_.toString();
  }

}
