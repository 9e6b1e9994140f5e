package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * RecipientEncryptedKey.java
 * 
 * <code>
 * RecipientEncryptedKey ::= SEQUENCE {
 *   rid KeyAgreeRecipientIdentifier,
 *   encryptedKey EncryptedKey }

 * KeyAgreeRecipientIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   rKeyId [0] IMPLICIT RecipientKeyIdentifier }

 * RecipientKeyIdentifier ::= SEQUENCE {
 *   subjectKeyIdentifier SubjectKeyIdentifier,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }

 * SubjectKeyIdentifier ::= OCTET STRING

 * EncryptedKey ::= OCTET STRING
 * </code>
 *  
 */
class RecipientEncryptedKey implements ASN1Type {

  static private boolean debugMode_ = DebugCMS.getDebugMode() & false;

  CertificateIdentifier rid_;

  byte[] encryptedKey_;

  /**
   * Set only by the (rid, publicKey) constructor; encryptKey agrees the shared key with it. Decoding
   * and the encrypted-key constructor leave it null.
   */
  PublicKey publicKey_;

  /**
   * Creates an empty RecipientEncryptedKey.
   */
  public RecipientEncryptedKey() {
  }

  /**
   * Creates an RecipientEncryptedKey and decodes it from a given ASN1Object.
   * 
   * @param asn1
   *          The ASN.1 structure representing the RecipientEncryptedKey.
   * @exception CodingException
   *              If this ASN.1 Object cannot be decoded as value of a ASN.1 type associated with this class.
   */
  public RecipientEncryptedKey(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /**
   * Create an RecipientEncryptedKey for the recipient with the given public key.
   * 
   * @param rid
   *          CertificateIdentifier
   * @param publicKey
   *          The recipient's public key, used to create the shared key encryption key when wrapping the content
   *          encryption key (see {@link #encryptKey})
   */
  public RecipientEncryptedKey(CertificateIdentifier rid, PublicKey publicKey) {
    rid_ = rid;
    publicKey_ = publicKey;
  }

  /**
   * Create an RecipientEncryptedKey with an already encrypted key.
   * 
   * @param rid
   *          CertificateIdentifier
   * @param encryptedKey
   *          the encrypted content encryption key
   */
  public RecipientEncryptedKey(CertificateIdentifier rid, byte[] encryptedKey) {
    rid_ = rid;
    encryptedKey_ = encryptedKey;
  }

  /**
   * Decodes a RecipientEncryptedKey.
   * 
   * @param asn1
   *          The RecipientEncryptedKey to be decoded as ASN1Object.
   * @exception CodingException
   *              If this ASN1Object cannot be decoded as RecipientEncryptedKey.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // Component 0 is the rid CHOICE and component 1 the EncryptedKey OCTET STRING, whose value is
    // taken as the raw bytes. toASN1Object writes the same two components in the same order.
    ASN1Object tmp = asn1.getComponentAt(0);
    // decode rid:
    rid_ = (new SignerIdentifierImpl(tmp)).getIdentifier();
    encryptedKey_ = (byte[]) asn1.getComponentAt(1).getValue();
  }

  /**
   * Unwraps the content encryption key using the private key matching this recipient info.
   * 
   * @param keyAgreeAlgorithm
   *          The negotiated algorithm used for key agreement.
   * @param wrappingKeyType
   *          The object identifier of the key wrap algorithm used the wrap the key; if <code>null</code> it is taken
   *          from the parameters of the key agreement algorithm.
   * @param keyEncryptionKey
   *          The clients private key.
   * @param senderPublicKey
   *          The sender's (originator's) public key to use for key agreement.
   * @param senderUKM
   *          The user keying material sent by the originator.
   * @param keyAlgorithmName
   *          The algorithm name the returned key object shall be associated with.
   * @param provider
   *          The security provider to use for decryption, can be <code>null</code>.
   * @return SecretKey The decrypted content encryption key.
   * @exception CMSException
   *              If the shared key encryption key cannot be created or the content encryption key cannot be
   *              unwrapped.
   */
  public SecretKey decryptKey(AlgorithmID keyAgreeAlgorithm, AlgorithmID wrappingKeyType, PrivateKey keyEncryptionKey,
      PublicKey senderPublicKey, byte[] senderUKM, String keyAlgorithmName, SecurityProvider provider)
      throws CMSException {
    SecurityProvider tmpProv = ((provider == null) ? SecurityProvider.getSecurityProvider() : provider);
    int keylength = -1;
    String newKeyAlgorithm = keyAlgorithmName;
    String wrappingKeyAlgorithm = keyAlgorithmName;
    SecretKey sharedKey = null;
    SecretKey unwrappedKey;
    AlgorithmParameters tmpParams = null;

    try {
      // Without an explicit wrap algorithm it is read from the key agreement algorithm's
      // parameter, which is where encryptKey stores it. The CMSException thrown here is caught below
      // and rethrown with the shared-key message.
      if (wrappingKeyType == null) {
        ASN1Object parameter = keyAgreeAlgorithm.getParameter();
        if (parameter == null) {
          throw new CMSException("Missing key wrap algorithm id!");
        }
        wrappingKeyType = new AlgorithmID(parameter);
      }

      // Parameters come from the wrap algorithm ID and are passed unchanged to the provider's
      // unwrapKey.
      tmpParams = tmpProv.getAlgorithmParameters(wrappingKeyType);
      // Each branch fixes the shared key length in bits and the shared key's algorithm name. The
      // 3DES, RC2, IDEA and CAST5 branches also fix the unwrapped key's name, while the AES,
      // Camellia and HMAC branches keep the caller's keyAlgorithmName.
      if (wrappingKeyType.equals(AlgorithmID.cms_3DES_wrap)) {
        keylength = 192;
        newKeyAlgorithm = "3DES";
        wrappingKeyAlgorithm = "3DES";
      }
      else if (wrappingKeyType.equals(AlgorithmID.cms_rc2_wrap)) {
        keylength = 128;
        newKeyAlgorithm = "RC2";
        wrappingKeyAlgorithm = "RC2";
      }
      else if (wrappingKeyType.equals(AlgorithmID.cms_idea_wrap)) {
        keylength = 128;
        newKeyAlgorithm = "IDEA";
        wrappingKeyAlgorithm = "IDEA";
      }
      else if (wrappingKeyType.equals(AlgorithmID.cms_cast5_wrap)) {
        // Defaults to 128 bits unless the wrap ID carries an INTEGER parameter giving another
        // length.
        keylength = 128;
        ASN1Object parameter = wrappingKeyType.getParameter();
        if (parameter != null) {
          if (parameter.isA(ASN.INTEGER)) {
            keylength = ((BigInteger) parameter.getValue()).intValue();
          }
        }
        newKeyAlgorithm = "CAST128";
        wrappingKeyAlgorithm = "CAST128";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_aes128_wrap)) {
        keylength = 128;
        wrappingKeyAlgorithm = "AES";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_aes192_wrap)) {
        keylength = 192;
        wrappingKeyAlgorithm = "AES";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_aes256_wrap)) {
        keylength = 256;
        wrappingKeyAlgorithm = "AES";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
        keylength = 128;
        wrappingKeyAlgorithm = "Camellia";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
        keylength = 192;
        wrappingKeyAlgorithm = "Camellia";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
        keylength = 256;
        wrappingKeyAlgorithm = "Camellia";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        keylength = 192;
        wrappingKeyAlgorithm = "3DES";
      }
      else if (wrappingKeyType.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
        keylength = 128;
        wrappingKeyAlgorithm = "AES";
      }
      else {
        // algorithm name of wrapping key is specified in raw implementation name of key wrap algorithm -> extract it
        String wrapAlgName = wrappingKeyType.getRawImplementationName();
        // For a name such as "RC2WrapRC2", wrapIndex is 3, so the shared key algorithm becomes
        // "RC2". Only when the caller passed null or "RAW" does the unwrapped key algorithm become
        // the text after "Wrap", here again "RC2". Without "Wrap" in the name, both names stay
        // keyAlgorithmName and keylength stays -1.
        int wrapIndex = wrapAlgName.indexOf("Wrap");
        if ((wrapIndex != -1) && (wrapIndex < wrapAlgName.length())) {
          wrappingKeyAlgorithm = wrapAlgName.substring(0, wrapIndex);
          if ((keyAlgorithmName == null) || keyAlgorithmName.equalsIgnoreCase("RAW")) {
            newKeyAlgorithm = wrapAlgName.substring(wrapIndex + 4);
          }
        }
      }

      // Agreement of our private key with the sender's public key and the UKM yields the
      // key-encryption key.
      sharedKey = tmpProv.createSharedKeyEncryptionKey(keyAgreeAlgorithm, keyEncryptionKey, senderPublicKey,
          wrappingKeyType, keylength, senderUKM, wrappingKeyAlgorithm);
    }
    catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: " + ex.toString());
    }

    try {
      // Kept in its own try block so that agreement failures and unwrapping failures report
      // different messages.
      unwrappedKey = tmpProv.unwrapKey(encryptedKey_, wrappingKeyType, sharedKey, tmpParams, newKeyAlgorithm);
    }
    catch (Exception ex) {
      throw new CMSException("Error unwrapping content encryption key: " + ex.toString());
    }

    return unwrappedKey;
  }

  /**
   * Wraps the key with a shared key encryption key agreed with the recipient's public key.
   * 
   * @param keyToBeWrapped
   *          The content encryption key to be wrapped.
   * @param keyAgreeAlgorithm
   *          The negotiated algorithm used for key agreement.
   * @param keyEncryptionKey
   *          The originator's private key to use for key agreement.
   * @param keyWrappingAlgorithm
   *          The object identifier of the key wrap algorithm used the wrap the key.
   * @param algorithmKeySize
   *          The key size to use where the key wrap algorithm does not fix it (RC2, CAST5).
   * @param ukm
   *          The user keying material.
   * @param provider
   *          The security provider to use for encryption, can be <code>null</code>.
   * @return SecretKey The key used for key encryption.
   * @exception CMSException
   *              If the wrapping operation fails.
   */
  public SecretKey encryptKey(SecretKey keyToBeWrapped, AlgorithmID keyAgreeAlgorithm, PrivateKey keyEncryptionKey,
      AlgorithmID keyWrappingAlgorithm, int algorithmKeySize, byte[] ukm, SecurityProvider provider)
      throws CMSException {
    // A null provider falls back to the default SecurityProvider.
    SecurityProvider tmpProv = ((provider == null) ? SecurityProvider.getSecurityProvider() : provider);

    SecretKey sharedKey = null;
    AlgorithmParameters tmpParams = null;
    // Stays "RAW" only if the fallback branch finds no "Wrap" in the implementation name.
    String wrappingKeyAlgorithm = "RAW";
    // Only the RC2, CAST5 and fallback branches keep the caller's size; all other branches
    // override it.
    int keyLength = algorithmKeySize;

    try {
      if (keyWrappingAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        keyLength = 192;
        wrappingKeyAlgorithm = "3DES";
      }
      else if (keyWrappingAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        // The RC2 shared key is at least 128 bits. The caller's size itself, even below 128,
        // becomes the INTEGER parameter attached to the wrap algorithm ID.
        if (algorithmKeySize < 128) {
          keyLength = 128;
        }
        wrappingKeyAlgorithm = "RC2";
        INTEGER version = new INTEGER(algorithmKeySize);
        tmpParams = tmpProv.getAlgorithmParameters("RC2WrapRC2");
        tmpParams.init(DerCoder.encode(version));
        keyWrappingAlgorithm.setAlgorithmParameters(tmpParams);
      }
      else if (keyWrappingAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        keyLength = 128;
        wrappingKeyAlgorithm = "IDEA";
      }
      else if (keyWrappingAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        // A negative size means unset and defaults to 128 bits.
        if (keyLength < 0) {
          keyLength = 128;
        }
        wrappingKeyAlgorithm = "CAST128";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_aes128_wrap)) {
        keyLength = 128;
        wrappingKeyAlgorithm = "AES";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_aes192_wrap)) {
        keyLength = 192;
        wrappingKeyAlgorithm = "AES";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_aes256_wrap)) {
        keyLength = 256;
        wrappingKeyAlgorithm = "AES";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
        keyLength = 128;
        wrappingKeyAlgorithm = "Camellia";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
        keyLength = 192;
        wrappingKeyAlgorithm = "Camellia";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
        keyLength = 256;
        wrappingKeyAlgorithm = "Camellia";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        keyLength = 192;
        wrappingKeyAlgorithm = "3DES";
      }
      else if (keyWrappingAlgorithm.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
        keyLength = 128;
        wrappingKeyAlgorithm = "AES";
      }
      else {
        // algorithm name of wrapping key is specified in raw implementation name of key wrap algorithm -> extract it
        String wrapAlgName = keyWrappingAlgorithm.getRawImplementationName();
        int wrapIndex = wrapAlgName.indexOf("Wrap");
        if ((wrapIndex != -1) && (wrapIndex < wrapAlgName.length())) {
          wrappingKeyAlgorithm = wrapAlgName.substring(0, wrapIndex);
        }
      }

      // publicKey_ is only non-null after the (rid, publicKey) constructor.
      sharedKey = tmpProv.createSharedKeyEncryptionKey(keyAgreeAlgorithm, keyEncryptionKey, publicKey_,
          keyWrappingAlgorithm, keyLength, ukm, wrappingKeyAlgorithm);
    }
    catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: " + ex.getMessage());
    }

    // wrap the content encryption key (can be done with the raw bytes)
    try {
      // encryptedKey_ is replaced only when wrapping succeeds.
      encryptedKey_ = tmpProv.wrapKey(keyToBeWrapped, keyWrappingAlgorithm, sharedKey, tmpParams);
      // The wrap algorithm ID is stored as the key agreement algorithm's parameter, where
      // decryptKey finds it when called with a null wrappingKeyType. For RC2 this comes after
      // setAlgorithmParameters, so the stored ID carries the size.
      keyAgreeAlgorithm.setParameter(keyWrappingAlgorithm.toASN1Object());
    }
    catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: " + ex.getMessage());
    }

    // Returns the shared key-encryption key, not the wrapped content key; the wrapped key is
    // available from getEncryptedKey().
    return sharedKey;
  }

  /**
   * Returns the encrypted content encryption key.
   * 
   * @return byte[]
   */
  public byte[] getEncryptedKey() {
    return encryptedKey_;
  }

  /**
   * Returns the certificate identifier.
   * 
   * @return CertificateIdentifier
   */
  public CertificateIdentifier getRecipientIdentifier() {
    return rid_;
  }

  /**
   * Returns whether the recipient info is targeted to the given certificate identifier.
   * 
   * @param certIdentifier
   *          A certificate identifier.
   * @return true if this recipient info corresponds to the given certificate identifier, false otherwise.
   */
  public boolean isFor(CertificateIdentifier certIdentifier) {
    // rid_ must be a KeyIdentifier or the cast throws ClassCastException; equality is decided by
    // the rid's own equals.
    return ((KeyIdentifier) rid_).equals(certIdentifier);
  }

  /**
   * Returns the ASN1Object representing this recipient encrypted key.
   * 
   * @return ASN1Object
   */
  public ASN1Object toASN1Object() {
    ConstructedType tmp = new SEQUENCE();
    tmp.addComponent((new SignerIdentifierImpl(rid_)).toASN1Object());
    tmp.addComponent(new OCTET_STRING(encryptedKey_));
    return tmp;
  }

  /**
   * Returns a String describing this recipient encrypted key.
   * 
   * @return The string describing this recipient encrypted key.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("rid: " + rid_ + "\n");
    // Shows only an excerpt of the key, or "not set" before a key has been decoded, given or
    // wrapped.
    buff.append("encryptedKey: " + ((encryptedKey_ == null) ? "not set" : Util.toString(encryptedKey_, 0, 5)) + "...");
    return buff.toString();
  }

}
