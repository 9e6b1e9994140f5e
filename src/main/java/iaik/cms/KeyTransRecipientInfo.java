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
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * This class encapsulates the KeyTransRecipientInfo structure, which holds
 * a content encryption key encrypted for a single recipient.
 */
public class KeyTransRecipientInfo
extends RecipientInfo {

  /**
   * The recipient identifier.
   */
  private KeyIdentifier recipientIdentifier;

  /**
   * The public encryption key of the recipient.
   */
  private PublicKey recipientPublicKey;

  /**
   * The encrypted key included in this KeyTransRecipientInfo.
   */
  private byte[] encryptedKey;


  /**
   * Creates a new KeyTransRecipientInfo object. 
   */
  public KeyTransRecipientInfo() {
    // Version 0 stands for an IssuerAndSerialNumber recipient; the constructors switch it to 2 for
    // a subject key identifier.
    super.version_ = 0;
  }


  /**
   * Creates a KeyTransRecipientInfo object representing the given
   * KeyTransRecipientInfo ASN1 object.
   *
   * @param asn The ASN.1 representation of a <code>KeyTransRecipientInfo</code> 
   *        structure.
   * @exception CodingException If the creation from the given ASN.1 structure
   *        fails. 
   */
  public KeyTransRecipientInfo(ASN1Object asn)
  throws CodingException {
    // The default constructor is not called here; decode sets the version from the encoding.
    decode(asn);
  }


  /**
   * Creates a RecipientInfo object with the given recipient identifier, key 
   * encryption algorithm and recipient public key.
   *
   * @param recipientIdentifier This field specifies how this KeyTransRecipientInfo 
   *        is linked to a recipient certificate via an 
   *        IssuerAndSerialNumber identifier or a SubjectKeyIdentifier.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the encryption key.
   * @param recipientPublicKey The recipients public key for key encryption.
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier, 
                               AlgorithmID keyEncryptionAlgorithm, PublicKey recipientPublicKey) {
    this();
    this.recipientIdentifier = recipientIdentifier;
    int keyIdType = recipientIdentifier.getKeyIdType();
    if (keyIdType == KeyIdentifier.SUBJECT_KEY_IDENTIFIER) {
      super.version_ = 2;
    }
    else if (keyIdType != KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
      // Only the two certificate identifier types are allowed for key transport.
      throw new IllegalArgumentException("Invalid recipientIdentifier! " +
                                         "Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }
    super.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    this.recipientPublicKey = recipientPublicKey; 
  }


  /**
   * Creates a RecipientInfo object with the given recipient identifier, key
   * encryption algorithm and encrypted key.
   *
   * @param recipientIdentifier This field specifies how this KeyTransRecipientInfo
   *        is linked to a recipient certificate via an
   *        IssuerAndSerialNumber identifier or a SubjectKeyIdentifier.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the encryption key.
   * @param encryptedKey The key encrypted for the recipient.
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
                               AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey) {
    this();
    this.recipientIdentifier = recipientIdentifier;
    // Unlike the public key constructor, this one does not reject other identifier types; they
    // keep version 0.
    if (recipientIdentifier.getKeyIdType() == KeyIdentifier.SUBJECT_KEY_IDENTIFIER) {
      super.version_ = 2;
    }
    super.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    this.encryptedKey = encryptedKey;
  }


  /**
   * Creates a RecipientInfo object with the given recipient certificate,
   * recipient identifier type and key encryption algorithm. The recipient public
   * key is taken from the given recipient certificate.
   *
   * @param recipientCertificate The certificate of the recipient.
   * @param recipientIdentifierType The identifier type of the recipient.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the encryption key.
   * @exception X509ExtensionException If <code>recipientCertificate</code> cannot be parsed.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate, int recipientIdentifierType, 
                               AlgorithmID keyEncryptionAlgorithm)
  throws X509ExtensionException {
    // initialize sets the version from the identifier type: 2 for a subject key identifier.
    initialize(recipientCertificate, recipientIdentifierType, keyEncryptionAlgorithm);
  }


  /**
   * Creates a RecipientInfo object with the given recipient certificate and
   * the given key encryption algorithm. The recipient public key is taken from 
   * the given recipient certificate.
   *
   * @param recipientCertificate The certificate containing the public key of
   *        the recipient.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the encryption key.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate, 
                               AlgorithmID keyEncryptionAlgorithm) {
    this();                              
    try {
      // Issuer and serial number needs no certificate extension, so the exception cannot arise for
      // this type and is ignored.
      initialize(recipientCertificate, KeyIdentifier.ISSUER_AND_SERIALNUMBER, keyEncryptionAlgorithm);
    }
    catch (X509ExtensionException ex) {
      // ignore
    }
  }


  /**
   * Initializes this KeyTransRecipientInfo object with the data given in the
   * <code>KeyTransRecipientInfo</code> ASN.1 object.
   *
   * @param asn The ASN.1 representation of a <code>KeyTransRecipientInfo</code> 
   *        structure.
   * @exception CodingException If the creation from the given ASN.1 structure
   *        fails. 
   */
  public void decode(ASN1Object asn) 
  throws CodingException {  
    super.version_ = ((BigInteger)asn.getComponentAt(0).getValue()).intValue();

    // Components are read by fixed position: version, recipient identifier, algorithm, encrypted
    // key.
    recipientIdentifier = (new RecipientIdentifier(asn.getComponentAt(1))).
                        getIdentifier();

    super.keyEncryptionAlgorithm_ = new AlgorithmID(asn.getComponentAt(2));
    encryptedKey = (byte[])asn.getComponentAt(3).getValue();
  }

  
  /**
   * Decrypts the encrypted content encryption key.
   *
   * @param key The private key of the recipient needed to decrypt the key.
   * @param keyIdentifier The identifier of the recipient, or <code>null</code>
   *        to skip the recipient check.
   * @param contentEncryptionAlgorithm The algorithm of the content encryption key.
   * @return The decrypted content encryption key.
   * @exception CMSException if this KeyTransRecipientInfo does not belong to the
   *            given recipient or decryption fails.
   * @exception InvalidKeyException if the given key is not a private key.
   */
  public SecretKey decryptKey (Key key, KeyIdentifier keyIdentifier, String contentEncryptionAlgorithm) 
  throws CMSException, InvalidKeyException {
    SecurityProvider securityProvider = super.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    if (keyIdentifier != null) {
      // A null identifier skips the ownership check, so any private key is tried.
      if (!isRecipientInfoFor(keyIdentifier)) {
        throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
      }
    }

    if ((key != null) && !(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
    }

    try {
      return securityProvider.decryptKey(encryptedKey, super.keyEncryptionAlgorithm_, 
                                              (PrivateKey)key, contentEncryptionAlgorithm);
    }
    catch (Exception ex) {
      // Every provider failure, such as a wrong key or bad padding, becomes a CMSException here.
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }


  /**
   * Encrypts the given <code>keyToEncrypt</code> with the public key of the recipient.
   *
   * @param keyToEncrypt The content encryption key to encrypt.
   * @exception CMSException if encryption fails.
   */
  public void encryptKey(SecretKey keyToEncrypt)
  throws CMSException {
    SecurityProvider securityProvider = super.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm not set!");
    }

    if (recipientPublicKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Public key of the recipient not set!");
    }

    if (keyToEncrypt == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      // Overwrites any earlier encrypted key, so a second call replaces it.
      encryptedKey = securityProvider.encryptKey(keyToEncrypt, 
                                                      super.keyEncryptionAlgorithm_, recipientPublicKey);
    }
    catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }


  /**
   * Returns the encrypted key included in this KeyTransRecipientInfo object.
   *
   * @return The encrypted key included in this KeyTransRecipientInfo object.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }


  /**
   * Returns the encrypted content encryption key included in this 
   * KeyTransRecipientInfo object.
   *
   * @param recipientIdentifier The recipient identifier of the recipient to get the encrypted key.
   * @return The encrypted content encryption key included in this KeyTransRecipientInfo object.
   * @exception CMSException If the provided recipient identifier does not belong 
   * to this KeyTransRecipientInfo object.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) 
  throws CMSException {
    if (recipientIdentifier != null) {
      if (!isRecipientInfoFor(recipientIdentifier)) {
        throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
      }
    }
    return encryptedKey;
  }


  /**
   * Returns a recipient identifier for the given certificate.
   *
   * @param recipientCertificate The recipient certificate containing the public 
   *                             recipient key.
   * @param recipientIdType The type of the recipient identifier.
   * @return The generated recipient identifier.
   * @exception X509ExtensionException If the provided certificate cannot be parsed.
   */
  private static CertificateIdentifier createRecipientIdentifier(X509Certificate recipientCertificate, 
                                                                 int recipientIdType) 
  throws X509ExtensionException {
    CertificateIdentifier recipientIdentifier;    
    if (recipientIdType == KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
      recipientIdentifier = new IssuerAndSerialNumber(recipientCertificate);
    }
    else if (recipientIdType == KeyIdentifier.SUBJECT_KEY_IDENTIFIER) {
      // Key transport uses the plain SubjectKeyID, while key agreement wraps it in a
      // RecipientKeyIdentifier.
      recipientIdentifier = new SubjectKeyID(recipientCertificate);
    }
    else {
      throw new IllegalArgumentException("Cannot create KeyTransRecipientInfo: " +
                                         "illegal recipient identifier type: " + recipientIdType);
    }
    return recipientIdentifier;
  }


  /**
   * Returns the recipient identifiers associated with this KeyTransRecipientInfo object.
   * 
   * @return the recipient identifiers associated with this KeyTransRecipientInfo object.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] {recipientIdentifier};
  }


  /**
   * Initializes this KeyTransRecipientInfo object from the given recipient certificate.
   *
   * @param recipientCertificate The certificate of the recipient.
   * @param recipientIdType The type of the recipient identifier.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the encryption key.
   * @throws X509ExtensionException If the certificate cannot be parsed.
   */
  private void initialize(X509Certificate recipientCertificate, int recipientIdType,
                          AlgorithmID keyEncryptionAlgorithm)
  throws X509ExtensionException {  
    // extract the recipient public key from the certificate
    recipientPublicKey = recipientCertificate.getPublicKey();

    // If the type is invalid, this throws after the public key has already been stored.
    recipientIdentifier = createRecipientIdentifier(recipientCertificate, recipientIdType);
    super.version_ = (recipientIdType == KeyIdentifier.SUBJECT_KEY_IDENTIFIER) ? 2 : 0;
    super.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }


  /**
   * Checks if this KeyTransRecipientInfo object is for the given recipient identifier.
   *
   * @param recipientIdentifier The recipient identifier of the recipient to check.
   * @return <code>true</code> if this KeyTransRecipientInfo is for the given recipient identifier
   *         or <code>false</code>, if not.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // A decoded or constructed object with no recipient identifier throws NullPointerException
    // here.
    if (this.recipientIdentifier.equals(recipientIdentifier)) {
      return true;
    } 
    else return false;
  }


  /**
   * Checks if this KeyTransRecipientInfo object is for the given recipient certificate.
   *
   * @param recipientCertificate The certificate of the recipient to check.
   * @return The recipient identifier if this KeyTransRecipientInfo is for the given recipient certificate
   *         or <code>null</code>, if not.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    try {
      CertificateIdentifier recipientIdentifier = null;

      // Builds the certificate identifier with the same type as the stored one, so that equals
      // compares like with like.
      recipientIdentifier = createRecipientIdentifier(recipientCertificate, 
                                                      this.recipientIdentifier.getKeyIdType());
      if (isRecipientInfoFor(recipientIdentifier)) {
        return recipientIdentifier;
      }
    }
    catch (X509ExtensionException exc) {
    	// ignore
    }

    return null;
  }


  /**
   * Returns the ASN.1 representation of this KeyTransRecipientInfo object.
   *
   * @return The ASN.1 representation of this KeyTransRecipientInfo object. 
   */
  public ASN1Object toASN1Object() {
    if (recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of this KeyTransRecipientInfo not set!");
    }

    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyTransRecipientInfo not set!");
    }

    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this KeyTransRecipientInfo not set!");
    }

    ConstructedType asn = new SEQUENCE();
    asn.addComponent(new INTEGER(super.version_));
    // The cast requires the stored identifier to be a CertificateIdentifier.
    asn.addComponent(new RecipientIdentifier((CertificateIdentifier)recipientIdentifier).toASN1Object());
    asn.addComponent(super.keyEncryptionAlgorithm_.toASN1Object());
    asn.addComponent(new OCTET_STRING(encryptedKey));

    return asn;
  }


  /**
   * Returns a text representation of this KeyTransRecipientInfo object.
   * 
   * @return a text representation of this KeyTransRecipientInfo object.
   */
  public String toString() {
    StringBuffer stringBuf = new StringBuffer();
    stringBuf.append("version: " + super.version_ + "\n");
    stringBuf.append("recipientIdentifier: " + recipientIdentifier + "\n");
    stringBuf.append("keyEncryptionAlgorithm: " + super.keyEncryptionAlgorithm_ + "\n");
    stringBuf.append("encryptedKey: " + 
                     (encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return stringBuf.toString();
  }
  
}
