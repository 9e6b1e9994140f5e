package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Represents a PasswordRecipientInfo.
 */

public class PasswordRecipientInfo extends RecipientInfo {
  /**
   * Debug on/off for this class.
   */
  private static boolean debug = false;
  static {
    // Debug output needs both the global CMS debug mode and this class flag to be on.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * The key derivation algorithm as an AlgorithmID object. May be null.
   */
  AlgorithmID keyDerivationAlgorithm;
  
  /**
   * The key-encryption-key (KEK).
   */
  Key keyEncryptionKey;
  
  /**
   * The encrypted symmetric key as a byte array.
   */
  byte[] encryptedKey;

  /**
   * Parameters of the key-encryption algorithm (may be null).
   */
  AlgorithmParameters algorithmParameters;
  
  /**
   * Constructor.
   */
  public PasswordRecipientInfo() {
    // Every constructor starts here, so version_ stays 0 unless decode reads another value;
    // toASN1Object writes version_ unchanged.
    version_ = 0;
  }
  
  /**
   * Constructs a new PasswordRecipientInfo from the given ASN.1 encoded
   * PasswordRecipientInfo.
   * 
   * @param asn The ASN.1 encoding of the PasswordRecipientInfo.
   * @exception CodingException If the given <code>asn</code> is invalid.
   */
  public PasswordRecipientInfo(ASN1Object asn) throws CodingException {
    this();
    decode(asn);
  }
  
  /**
   * Constructs a new PasswordRecipientInfo from the given ASN.1 encoded
   * PasswordRecipientInfo.
   * 
   * @param asn The ASN.1 encoding of the PasswordRecipientInfo.
   * @param securityProvider The SecurityProvider.
   * @exception CodingException If the given <code>asn</code> is invalid.
   */
  public PasswordRecipientInfo(final ASN1Object asn, 
                               final SecurityProvider securityProvider) throws CodingException {
    this();
    // The provider must be set before decode, which uses it to create the key-encryption
    // parameters.
    super.securityProvider_ = securityProvider;
    decode(asn);
  }
  
  /**
   * Constructs a new PasswordRecipientInfo with the given arguments.
   * @param derivationAlgorithm The AlgorithmID of the key derivation algorithm.
   *                            May be null.
   * @param encryptionAlgorithm The AlgorithmID of the key-encryption algorithm.
   * @param encryptedKey The encrypted symmetric key.
   */
  public PasswordRecipientInfo(final AlgorithmID derivationAlgorithm,
                               final AlgorithmID encryptionAlgorithm, 
                               byte[] encryptedKey) {
    this();
    // Without a derivation algorithm the encoding has no [0] element and only three components.
    if (derivationAlgorithm != null) {
      this.keyDerivationAlgorithm = (AlgorithmID)derivationAlgorithm.clone();
    }
    this.keyEncryptionAlgorithm_ = (AlgorithmID)encryptionAlgorithm.clone();
    // The array is stored by reference, so later changes by the caller appear in the encoding.
    this.encryptedKey = encryptedKey;
  }

  /**
   * Constructs a new PasswordRecipientInfo with the given arguments.
   * @param encryptionAlgorithm The AlgorithmID of the key-encryption algorithm.
   * @param kek The key-encryption key (KEK).
   */
  public PasswordRecipientInfo(final AlgorithmID encryptionAlgorithm, 
                               final Key kek) {
    this(encryptionAlgorithm, kek, null);
  }
  
  /**
   * Constructs a new PasswordRecipientInfo with the given arguments.
   * @param encryptionAlgorithm The AlgorithmID of the key-encryption algorithm.
   * @param kek The key-encryption key (KEK).
   * @param algorithmParameters The algorithm parameters of the key-encryption algorithm (may be null).
   */
  public PasswordRecipientInfo(final AlgorithmID encryptionAlgorithm, 
                               final Key kek, final AlgorithmParameters algorithmParameters) {
    this();
    this.keyEncryptionAlgorithm_ = (AlgorithmID)encryptionAlgorithm.clone();
    this.keyEncryptionKey = kek;
    this.algorithmParameters = algorithmParameters;
  }
  
  /**
   * Constructs a new PasswordRecipientInfo with the given arguments.
   * @param encryptionAlgorithm The encryption algorithm.
   * @param encryptedKey The encrypted symmetric key.
   */
  public PasswordRecipientInfo(final AlgorithmID encryptionAlgorithm, byte[] encryptedKey) {
    this();
    super.keyEncryptionAlgorithm_ = (AlgorithmID)encryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }
  
  /**
   * Creates a new PasswordRecipientInfo object from the given arguments.
   *
   * @param password The password.
   * @param prf The AlgorithmID of the key derivation algorithm.
   * @param keyDerivationParameters The key derivation parameters.
   * @param keyEncryptionAlgorithm The AlgorithmID of the algorithm to encrypt the CEK.
   * @param keyEncryptionParameters The parameters of the key-encryption algorithm.
   *                May be null.
   * @exception NoSuchAlgorithmException If the default security provider does not
   *              implement the requested algorithms.
   * @exception InvalidAlgorithmParameterException If the given parameter does not
   *              match the requested algorithm.
   */
  public PasswordRecipientInfo(final char[] password, 
                               final AlgorithmID prf, 
                               final AlgorithmParameterSpec keyDerivationParameters, 
                               final AlgorithmID keyEncryptionAlgorithm, 
                               final AlgorithmParameters keyEncryptionParameters) 
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    this(password, prf, keyDerivationParameters, keyEncryptionAlgorithm, keyEncryptionParameters, null);
  }
  
  /**
   * Creates a new PasswordRecipientInfo object from the given arguments.
   * 
   * @param password The password.
   * @param prf The AlgorithmID of the key derivation algorithm.
   * @param keyDerivationParameters The key derivation parameters.
   * @param keyEncryptionAlgorithm The AlgorithmID of the algorithm to encrypt the CEK.
   * @param keyEncryptionParameters The parameters of the key-encryption algorithm.
   *                May be null.
   * @param securityProvider The SecurityProvider.
   * @exception NoSuchAlgorithmException If the default security provider does not
   *              implement the requested algorithms.
   * @exception InvalidAlgorithmParameterException If the given parameter does not
   *              match the requested algorithm.
   */
  public PasswordRecipientInfo(final char[] password, 
                               final AlgorithmID prf, 
                               final AlgorithmParameterSpec keyDerivationParameters, 
                               final AlgorithmID keyEncryptionAlgorithm, 
                               final AlgorithmParameters keyEncryptionParameters,
                               final SecurityProvider securityProvider) 
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    this();
    super.securityProvider_ = securityProvider;
    // A null provider falls back to the default SecurityProvider for this call only; the field
    // stays null and later operations repeat the lookup.
    SecurityProvider sp = super.securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    this.keyDerivationAlgorithm = (AlgorithmID)prf.clone();
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.algorithmParameters = keyEncryptionParameters;
    // The KEK is derived right away and the password itself is not kept in any field. prf must be
    // non-null because it is cloned above.
    this.keyEncryptionKey = sp.deriveKey(password, keyDerivationAlgorithm, keyDerivationParameters);
  }
  
  /**
   * Decodes the ASN.1 coded CMS PasswordRecipientInfo.
   *
   * @param asn The ASN1Object representing the PasswordRecipientInfo.
   * @exception CodingException If the ASN.1 structure is not as expected for a
   *              PasswordRecipientInfo.
   */
  public void decode(final ASN1Object asn) throws CodingException {
    SecurityProvider sp = super.securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // Component 0 is the version INTEGER; intValue keeps only the low 32 bits of a larger value.
    super.version_ = ((BigInteger)asn.getComponentAt(0).getValue()).intValue();
    int i = 1;
    // A count of 4 means the optional [0] key derivation algorithm sits between version and
    // keyEncryptionAlgorithm; with 3 components the field is left as it was. This must stay in
    // step with toASN1Object, which omits that element when keyDerivationAlgorithm is null.
    if (asn.countComponents() == 4) {
      // keyDerivationAlgorithm present
      CON_SPEC conSpec = (CON_SPEC)asn.getComponentAt(i++);
      // The element is implicitly tagged, so the SEQUENCE tag of the AlgorithmID was replaced by
      // [0] and has to be restored before parsing.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      keyDerivationAlgorithm = new AlgorithmID((ASN1Object)conSpec.getValue());
    }
    super.keyEncryptionAlgorithm_ = new AlgorithmID(asn.getComponentAt(i++));
    encryptedKey = (byte[])asn.getComponentAt(i).getValue();
    // Missing parameter support is not fatal: on failure algorithmParameters keeps its previous
    // value (null for a fresh instance) and decoding still succeeds.
    try {
      algorithmParameters = sp.getAlgorithmParameters(super.keyEncryptionAlgorithm_);
    } catch (Exception ex) {
      if (debug) {
        System.out.println("Cannot create AlgorithmParameters for " + super.keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }
  
  /* (non-Javadoc)
   * @see iaik.cms.RecipientInfo#decryptKey(java.security.Key, iaik.cms.KeyIdentifier, java.lang.String)
   */
  public SecretKey decryptKey(final Key privateKey,
                              final KeyIdentifier recipientKeyIdentifier, 
                              final String ceAlgorithm) 
  throws CMSException, InvalidKeyException {
    SecurityProvider sp = super.securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    
    // Every failure, including a wrong key, is rethrown as CMSException carrying only the original
    // message.
    try {
      String contentEncryptionAlgorithm = ceAlgorithm;
      // Only a null or "RAW" request is replaced by a name taken from the key-encryption
      // algorithm; any other value goes to unwrapKey unchanged.
      if (contentEncryptionAlgorithm == null || 
          contentEncryptionAlgorithm.equalsIgnoreCase("RAW")) {
        String wrapAlgorithm = super.keyEncryptionAlgorithm_.getRawImplementationName();
        int indexOfWrap = wrapAlgorithm.indexOf("Wrap");
        
        // indexOf returns -1 when "Wrap" is absent, so indexOfWrap+4 equals 3 only in that case.
        // The second test requires at least one character after "Wrap". For example, "FooWrapBar"
        // gives index 3 and the name "Bar", while "FooWrap" keeps the caller's value.
        if ( (indexOfWrap+4) != 3 && 
            (indexOfWrap+4) < wrapAlgorithm.length() ) {
          // OK, contentEncryptionAlgorithm-Algorithm extractable
          contentEncryptionAlgorithm = wrapAlgorithm.substring(indexOfWrap + 4);
        }
      }
      
      return sp.unwrapKey(encryptedKey, super.keyEncryptionAlgorithm_,
          privateKey, algorithmParameters, contentEncryptionAlgorithm);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }
  
  /**
   * Decrypts the wrapped content-encryption key using the given password and
   * the key derivation algorithm of this PasswordRecipientInfo.
   */
  public SecretKey decryptKey(final char[] password) 
  throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Passing null as content-encryption algorithm makes the key algorithm name come from the wrap
    // algorithm name.
    return decryptKey(password, keyDerivationAlgorithm, null, null);
  }
  
  /**
   * Decrypts the wrapped a content-encryption key contained in this PasswordRecipientInfo.
   * 
   *  @param password The password.
   *  @param keyDerivationAlgorithm The AlgorithmID of the key derivation scheme.
   *  @param kdAlgorithmParams The AlgorithmParameterSpec for the key derivation algorithm.
   *                           May be null.
   *  @param contentEncryptionAlgorithm The algorithm the decrypted content-encryption key
   *                                    will be used for.
   *  @return The decrypted content-encryption key as a SecretKey.
   *  @exception CMSException If an error occurs while decrypting.
   *  @exception InvalidKeyException If the given <code>password</code> is invalid.
   *  @exception NoSuchAlgorithmException If the default security provider does not
   *              implement the requested algorithms.
   *  @exception InvalidAlgorithmParameterException If the given parameter does not
   *              match the requested algorithm.
   */
  public SecretKey decryptKey(final char[] password,
                              final AlgorithmID keyDerivationAlgorithm, 
                              final AlgorithmParameterSpec kdAlgorithmParams,
                              final String contentEncryptionAlgorithm) 
  throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    SecurityProvider sp = super.securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // The derived KEK replaces the stored keyEncryptionKey, so a later encryptKey on this instance
    // wraps with the key from this password.
    keyEncryptionKey = sp.deriveKey(password, keyDerivationAlgorithm, kdAlgorithmParams);
    return decryptKey(keyEncryptionKey, null, contentEncryptionAlgorithm);
  }
  
  /**
   * Decrypts the wrapped a content-encryption key contained in this PasswordRecipientInfo.
   * 
   * @param password The password.
   * @param contentEncryptionAlgorithm The algorithm the decrypted content-encryption key
   *                                   will be used for.
   * @return The decrypted content-encryption key as a SecretKey.
   * @exception CMSException If an error occurs while decrypting.
   * @exception InvalidKeyException If the given <code>password</code> is invalid.
   * @exception NoSuchAlgorithmException If the default security provider does not
   *              implement the requested algorithms.
   * @exception InvalidAlgorithmParameterException If the given parameter does not
   *              match the requested algorithm.
   */
  public SecretKey decryptKey(final char[] password, final String contentEncryptionAlgorithm) 
  throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return decryptKey(password, keyDerivationAlgorithm, null, contentEncryptionAlgorithm);
  }
  
  /* (non-Javadoc)
   * @see iaik.cms.RecipientInfo#encryptKey(javax.crypto.SecretKey)
   */
  public void encryptKey(final SecretKey commonKey) throws CMSException {
    SecurityProvider sp = super.securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    
    // Each precondition fails with NullPointerException before the provider is called;
    // encryptedKey is replaced only when wrapping succeeds.
    if (super.keyEncryptionAlgorithm_ == null) {
        throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }
    
    if (keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    }
    
    if (commonKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    
    try {
      encryptedKey = sp.wrapKey(commonKey, super.keyEncryptionAlgorithm_, 
                                keyEncryptionKey, algorithmParameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Returns the (wrapped) symmetric key.
   * 
   * @return the (wrapped) symmetric key.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * @see iaik.cms.RecipientInfo#getEncryptedKey(iaik.cms.KeyIdentifier)
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier) throws CMSException {
    // The identifier is not consulted; every caller gets the same stored array, not a copy.
    return encryptedKey;
  }
  
  /**
   * Returns the key derivation algorithm.
   * 
   * @return The AlgorithmID of the key derivation algorithm or null if not set.
   */
  public AlgorithmID getKeyDerivationAlgorithm() {
    return keyDerivationAlgorithm;
  }

  /**
   * Always returns an empty array.
   * @see iaik.cms.RecipientInfo#getRecipientIdentifiers()
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // Password recipients carry no key or certificate identifier, so matching by identifier or
    // certificate never selects this recipient.
    return new KeyIdentifier[0];
  }
  
  /**
   * Always returns false.
   * @return false
   * @see iaik.cms.RecipientInfo#isRecipientInfoFor(iaik.cms.KeyIdentifier)
   */
  public boolean isRecipientInfoFor(final KeyIdentifier keyIdentifier) {
    return false;
  }
  
  /**
   * Always returns null.
   * @return null.
   * @see iaik.cms.RecipientInfo#isRecipientInfoFor(iaik.x509.X509Certificate)
   */
  public CertificateIdentifier isRecipientInfoFor(final X509Certificate certificate) {
    return null;
  }

  /* (non-Javadoc)
   * @see iaik.cms.RecipientInfo#toASN1Object()
   */
  public ASN1Object toASN1Object() {
    // Both required fields are checked before any encoding is built; keyDerivationAlgorithm is
    // optional and simply omitted when null.
    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
    }
    
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
    }
    
    ConstructedType asn = new SEQUENCE();
    asn.addComponent(new INTEGER(super.version_));
    if (keyDerivationAlgorithm != null) {
      // Implicit tag 0 replaces the SEQUENCE tag; decode restores it with forceImplicitlyTagged.
      asn.addComponent(new CON_SPEC(0, keyDerivationAlgorithm.toASN1Object(), true));
    }
    asn.addComponent(super.keyEncryptionAlgorithm_.toASN1Object());
    asn.addComponent(new OCTET_STRING(encryptedKey));
    
    return asn;
  }
  
  /**
   * Returns this PasswordRecipientInfo as String.
   * @return this PasswordRecipientInfo as String.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("version: " + super.version_ + "\n");
    if (keyDerivationAlgorithm != null) {
      result.append("keyDerivationAlgorithm: " + keyDerivationAlgorithm + "\n");
    }
    result.append("keyEncryptionAlgorithm: " + super.keyEncryptionAlgorithm_ + "\n");
    result.append("encryptedKey: " + ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return result.toString();
  }
}
