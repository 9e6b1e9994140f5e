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
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Holds a content encryption key agreed once with one originator key and then wrapped separately
 * for each recipient in recipientEncryptedKeys; encryptKey needs the originator, the
 * key-encryption algorithm and at least one recipient.
 */
public class KeyAgreeRecipientInfo
extends RecipientInfo {

  /**
   * The debug flag.
   */
  private static boolean debug = false;

  // static initializer of this class
  static {
    // Debug output is on only if this class flag and the global CMS debug mode are both set; as
    // the flag starts false, this stays false unless the initial value is changed.
    debug = (DebugCMS.getDebugMode() && debug);
  }


  /**
   * The originator identifier.
   */
  private KeyIdentifier originator;

  /**
   * The user keying material.
   */
  private byte[] ukm;

  /**
   * The recipient identifiers together with the corresponding encrypted content
   * encryption key.
   */
  private Vector recipientEncryptedKeys;


  /**
   * The originator key pair.
   */
  private PrivateKey ephemeralPrivateKey;
  /**
   * Set either from addRecipient, where a key pair is generated once and reused for every later
   * recipient, or from the originator certificate and private key in initialize.
   */
  private PublicKey ephemeralPublicKey;

  /**
   * The algorithm used to wrap the key.
   */
  private AlgorithmID keyWrapAlgorithm;

  /**
   * The size of the key to wrap.
   */
  private int keySize;


  /**
   * Creates a new <code>KeyAgreeInfo</code> object, which will hold the decoded ASN objects.
   */
  public KeyAgreeRecipientInfo() {
    // Version 3 is used for every object built here; decode overwrites it with the encoded value.
    super.version_ = 3;
    recipientEncryptedKeys = new Vector();
    // -1 marks the key size as not set; it is passed unchanged to each RecipientEncryptedKey when
    // encrypting.
    keySize = -1;
  }


  /**
   * Creates a new KeyAgreeInfo object with the given ASN1 representation.
   *
   * @param asn The ASN.1 structure representing this KeyAgreeInfo object.
   * @exception CodingException If decoding fails.
   */
  public KeyAgreeRecipientInfo(ASN1Object asn)
  throws CodingException {
    this();
    decode(asn);
  }

  public KeyAgreeRecipientInfo(ASN1Object asn, SecurityProvider securityProvider)
  throws CodingException {
    this();
    // The provider must be set before decode, because decode hands it to the originator identifier
    // parser.
    super.securityProvider_ = securityProvider;
    decode(asn);
  }


  /**
   * Creates a new KeyAgreeInfo object with the given key agreement algorithm, the
   * algorithm used to wrap the encrypted key and the size of the key to wrap.
   * The originator identifier field is not set.
   *
   * @param keyEncryptionAlgorithm The algorithm used for key agreement.
   * @param keyWrapAlgorithm The algorithm used to wrap the encrypted key.
   * @param keySize The size of the key which will be wrapped.
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm,
                               AlgorithmID keyWrapAlgorithm, int keySize) {
    this();
    super.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.keyWrapAlgorithm = (AlgorithmID)keyWrapAlgorithm.clone();
    this.keySize = keySize;
  }

  /**
   * Creates a new KeyAgreeInfo object with the given originator identifier,
   * key agreement algorithm, and user keying material (ukm).
   * The recipients must be added by calling
   * {@link #addRecipient(CertificateIdentifier, byte[])} after construction.
   *
   * @param originator The originator identifier.
   * @param keyEncryptionAlgorithm The algorithm used for key agreement.
   * @param ukm The user keying material including additional options for specific key encryption algorithms.
   */
  public KeyAgreeRecipientInfo(KeyIdentifier originator,
                               AlgorithmID keyEncryptionAlgorithm, byte[] ukm) {
    this();

    // Only types 0, 1 and 4 (ISSUER_AND_SERIALNUMBER, SUBJECT_KEY_IDENTIFIER,
    // ORIGINATOR_PUBLIC_KEY) are accepted as originator; a null originator fails here with a
    // NullPointerException.
    if ((originator.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER) &&
        (originator.getKeyIdType() != KeyIdentifier.SUBJECT_KEY_IDENTIFIER) &&
        (originator.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY)) {
      throw new IllegalArgumentException("Invalid originator identifier. Expected IssuerAndSerialNumber, " +
                                         "SubjectKeyID or OriginatorPublicKey!");
    }

    this.originator = originator;
    super.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    // The ukm array is stored as given, so later changes by the caller show up in the encoding.
    this.ukm = ukm;
  }


  /**
   * Creates a new <code>KeyAgreeInfo</code> object with the given parameters.
   *
   * @param originatorCertificate The originator certificate containing the public originator key.
   * @param originatorPrivateKey The private originator key.
   * @param originatorIdType Identification type used to identify the originator certificate.
   *                         Supported types are: <tt>KeyIdentifier.ISSUER_AND_SERIALNUMBER</tt>
   *                         and <tt>KeyIdentifier.SUBJECT_KEY_IDENTIFIER</tt>.
   * @param keyEncryptionAlgorithm The algorithm used for key agreement.
   * @param keyWrapAlgorithm The algorithm used to wrap the encrypted key.
   * @param keySize The size of the key which should be wrapped.
   * @param ukm The user keying material including additional options for specific key encryption algorithms.
   * @exception X509ExtensionException If the originator certificate cannot be parsed.
   */
  public KeyAgreeRecipientInfo(X509Certificate originatorCertificate, PrivateKey originatorPrivateKey,
                               int originatorIdType, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm,
                               int keySize, byte[] ukm)
  throws X509ExtensionException {
    this();
    initialize(originatorCertificate, originatorPrivateKey, originatorIdType,
               keyEncryptionAlgorithm, keyWrapAlgorithm, keySize, ukm);
  }


  /**
   * Adds the given recipient with the given recipient public key to this KeyAgreeInfo
   * object.
   *
   * @param recipient The recipient identifier of this encrypted key.
   * @param recipientPublicKey The public key of the recipient.
   * @return The originator key pair.
   * @exception InvalidKeyException If the algorithm or the domain parameters of
   *            the recipients public key differ to the algorithm and domain parameters
   *            of the originator private key.
   */
  public KeyPair addRecipient(CertificateIdentifier recipient, PublicKey recipientPublicKey)
  throws InvalidKeyException {
    // Falls back to the global provider when none was set on this object.
    SecurityProvider securityProvider = super.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // Only types 0 and 2 (ISSUER_AND_SERIALNUMBER, RECIPIENT_KEY_IDENTIFIER) are valid recipient
    // identifiers.
    if ((recipient.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER) &&
        (recipient.getKeyIdType() != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER)) {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }

    // create ephemeral key pair
    KeyPair originatorKeyPair = null;
    // The first recipient decides the ephemeral key pair, generated to match that recipient's
    // public key; every later recipient must share its algorithm and domain parameters.
    if (ephemeralPrivateKey == null) {
      try {
        originatorKeyPair = securityProvider.generateKeyAgreementKeyPair(super.keyEncryptionAlgorithm_, recipientPublicKey);
        ephemeralPrivateKey = originatorKeyPair.getPrivate();
        ephemeralPublicKey = originatorKeyPair.getPublic();
      }
      catch (Exception ex) {
        throw new InvalidKeyException("Cannot create ephemeral originator key: " + ex.getMessage());
      }

      // The generated public key replaces any originator set earlier, so the encoding carries the
      // ephemeral key the recipients need.
      originator = new OriginatorPublicKey(originatorKeyPair.getPublic());
    }
    else {
      try {
        // This check never fires in this branch, since the else branch runs only when the private
        // key is set.
        if (ephemeralPrivateKey == null) {
          throw new NullPointerException("Cannot add recipient; originator private key not set.");
        }

        // check for algorithm and domain parameters equality
        securityProvider.checkDomainParameters(ephemeralPrivateKey, recipientPublicKey);
        originatorKeyPair = new KeyPair(ephemeralPublicKey, ephemeralPrivateKey);
      }
      catch (Exception ex) {
        throw new InvalidKeyException("Cannot add recipient key: " + ex.getMessage());
      }
    }

    // The entry only records the recipient public key here; the wrapped key is filled in later by
    // encryptKey.
    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(recipient, recipientPublicKey));
    
    return originatorKeyPair;
  }

  /**
   * Adds the given recipient with an already encrypted content encryption key.
   *
   * @param recipient The recipient identifier of this encrypted key.
   * @param encryptedKey The content encryption key encrypted for this recipient.
   * @exception CMSException If this KeyAgreeInfo object does not contain the originator
   *            identifier.
   */
  public void addRecipient(CertificateIdentifier recipient, byte[] encryptedKey)
  throws CMSException {
    if ((recipient.getKeyIdType() != KeyIdentifier.ISSUER_AND_SERIALNUMBER) &&
        (recipient.getKeyIdType() != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER)) {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }

    // A pre-encrypted key is useless without the originator it was agreed with, so the originator
    // must already be known.
    if (originator == null) {
      throw new CMSException("Cannot add already encrypted key; the originator field of this " +
                             "KeyAgreeRecipientInfo is not set!");
    }

    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(recipient, encryptedKey));
  }


  /**
   * Adds the given recipient with the given recipient certificate.
   *
   * @param recipientCertificate The X.509 certificate of the recipient.
   * @param recipientIdType The type of the recipient identifier.
   * @return The originator key pair.
   * @exception InvalidKeyException If the algorithm or domain parameters of
   *            the recipients public key differ to the algorithm and domain parameters
   *            of the originator private key.
   * @exception X509ExtensionException If the recipient certificate cannot be parsed.
   */
  public KeyPair addRecipient(X509Certificate recipientCertificate, int recipientIdType)
  throws InvalidKeyException, X509ExtensionException {
    // The identifier type check happens in the delegated addRecipient; any type other than 0 or 2
    // throws IllegalArgumentException earlier, in createRecipientIdentifier.
    return addRecipient(createRecipientIdentifier(recipientCertificate, recipientIdType),
                        recipientCertificate.getPublicKey());
  }


  /**
   * Returns the number of recipient identifiers contained in this KeyAgreeInfo object.
   *
   * @return The number of recipient identifiers.
   */
  public int countRecipientEncryptedKeys() {
    return recipientEncryptedKeys.size();
  }


  /**
   * Initializes this KeyAgreeInfo object with the data given in ASN.1 data structure.
   *
   * @param asn The ASN.1 representation of this object.
   * @exception CodingException If decoding fails.
   */
  public void decode(ASN1Object asn)
  throws CodingException {
    // Expected component order: version, [0] originator, optional [1] ukm, key-encryption
    // algorithm, then the sequence of recipient encrypted keys.
    super.version_ = ((BigInteger)asn.getComponentAt(0).getValue()).intValue();

    // Starts at the first component after the originator; it moves up by one only when the
    // optional ukm is present.
    int counter = 2;

    originator = new OriginatorIdentifierImpl((ASN1Object)asn.getComponentAt(1).getValue(), super.securityProvider_).
                 getIdentifier();
                 
    // A context-specific tag at this position can only be the optional [1] ukm, since the
    // algorithm identifier that would otherwise be here is a plain SEQUENCE.
    if (asn.getComponentAt(counter).isA(ASN.CON_SPEC)) {
      ukm = (byte[]) ((ASN1Object) asn.getComponentAt(counter++).getValue()).getValue();
    }
    
    super.keyEncryptionAlgorithm_ = new AlgorithmID(asn.getComponentAt(counter++));
    try {
      // The key wrap algorithm is carried as the parameter of the key agreement algorithm; when it
      // is missing or cannot be parsed, keyWrapAlgorithm stays null and decoding carries on.
      ASN1Object keyAlgorithmParams = super.keyEncryptionAlgorithm_.getParameter();
      if (keyAlgorithmParams != null) {
        keyWrapAlgorithm = new AlgorithmID(keyAlgorithmParams);
      }
    }
    catch (Exception ex) {
      if (debug) {
        System.out.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
      }
    }

    ASN1Object map = asn.getComponentAt(counter);
    // Entries are appended, so decoding into an object that already holds recipients keeps the old
    // entries.
    for (int i=0; i<map.countComponents(); i++) {
      recipientEncryptedKeys.addElement(new RecipientEncryptedKey(map.getComponentAt(i)));
    }
  }


  /**
   * Decrypts the content encryption key using the given recipient private key,
   * trying each of the included encrypted keys and returning the key as "RAW" key.
   *
   * @param recipientPrivateKey The private key of the recipient.
   * @return The content encryption key.
   * @exception CMSException If the originator public key is missing.
   * @exception InvalidKeyException If the recipient key is not a private key or
   *            cannot decrypt any of the encrypted keys.
   */
  public SecretKey decryptKey(Key recipientPrivateKey)
  throws CMSException, InvalidKeyException {
    // With a null identifier, every included encrypted key is tried until one decrypts.
    return decryptKey(recipientPrivateKey, null, "RAW");
  }


  /**
   * Decrypts this KeyAgreeInfo object (the content encryption key) using the originator public key
   * and the given recipient private key.
   *
   * @param recipientPrivateKey The private key of the recipient to get the key.
   * @param recipientIdentifier The identifier of the recipient, or <tt>null</tt> to try
   *        all included encrypted keys.
   * @param contentEncryptionAlgorithm The algorithm used to encrypt the content encryption key. This algorithm
   *        is only needed for export grade encryption algorithms.
   * @return The content encryption key.
   * @exception CMSException If the originator public key is missing.
   * @exception InvalidKeyException If the recipient key is not a private key or is not a valid key.
   */
  public SecretKey decryptKey(Key recipientPrivateKey, KeyIdentifier recipientIdentifier,
                              String contentEncryptionAlgorithm)
  throws CMSException, InvalidKeyException {
    // A null key passes this check and is handed on unchanged; any other non-private key is
    // rejected.
    if (recipientPrivateKey != null) {
      if (!(recipientPrivateKey instanceof PrivateKey)) {
        throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
      }
    }

    SecretKey contentEncryptionKey = null;
    // The locally held ephemeral public key takes precedence over the one decoded from the
    // originator field.
    if (ephemeralPublicKey != null) {
      contentEncryptionKey = decryptKey((PrivateKey)recipientPrivateKey, recipientIdentifier, ephemeralPublicKey,
                                        contentEncryptionAlgorithm);
    }
    else {
      // Type 4 (ORIGINATOR_PUBLIC_KEY) is the only originator form that carries the key itself;
      // certificate-based originators would need the key from the certificate, which this method
      // does not have.
      if (originator.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
        PublicKey originatorPublicKey = ((OriginatorPublicKey)originator).getPublicKey();
        contentEncryptionKey = decryptKey((PrivateKey)recipientPrivateKey, recipientIdentifier, originatorPublicKey,
                                          contentEncryptionAlgorithm);
      }
      else {
        throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
      }
    }

    return contentEncryptionKey;
  }


  /**
   * Decrypts this KeyAgreeInfo object (the content encryption key) using the
   * given recipient private key and originator public key.
   *
   * @param recipientPrivateKey The private key of the recipient to get the key.
   * @param recipientIdentifier The identifier of the recipient, or <tt>null</tt> to try
   *        all included encrypted keys.
   * @param originatorPublicKey The public originator key.
   * @param contentEncryptionAlgorithm The algorithm used to encrypt the content encryption key.
   *        This algorithm is only needed for export grade encryption algorithms.
   * @return The content encryption key.
   * @exception CMSException If no encrypted key is included, the originator public key is
   *            missing or no encrypted key is found for the given recipient identifier.
   * @exception InvalidKeyException If none of the encrypted keys can be decrypted with
   *            the given private key.
   */
  public SecretKey decryptKey(PrivateKey recipientPrivateKey, KeyIdentifier recipientIdentifier,
                              PublicKey originatorPublicKey, String contentEncryptionAlgorithm)
  throws CMSException, InvalidKeyException {
    if (recipientEncryptedKeys.isEmpty()) {
      throw new CMSException("No encrypted key included in this KeyAgreeRecipientInfo!");
    }

    if (originatorPublicKey == null) {
      throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
    }

    Enumeration elements = recipientEncryptedKeys.elements();
    if (recipientIdentifier != null) {
      RecipientEncryptedKey recipientEncryptedKey;
      while (elements.hasMoreElements()) {
        recipientEncryptedKey = (RecipientEncryptedKey)elements.nextElement();
        // The cast means recipientIdentifier must be a CertificateIdentifier, or a
        // ClassCastException is thrown; the first matching entry wins.
        if (recipientEncryptedKey.isFor((CertificateIdentifier)recipientIdentifier)) {
          return recipientEncryptedKey.decryptKey(super.keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                             recipientPrivateKey, originatorPublicKey, ukm,
                                             contentEncryptionAlgorithm, super.securityProvider_);
        }
      }
      // An identifier that matches no entry is reported as a CMSException rather than an
      // InvalidKeyException.
      throw new CMSException("No encrypted key found for this recipientIdentifier");
    }
    else {
      // try to decrypt content-encryption key with each encrypted key
      RecipientEncryptedKey recipientEncryptedKey;
      while (elements.hasMoreElements()) {
        recipientEncryptedKey = (RecipientEncryptedKey)elements.nextElement();
        try {
          // Any failure, including a wrong key for this entry, is swallowed so the next entry can
          // be tried; only after all entries fail is InvalidKeyException thrown.
          return recipientEncryptedKey.decryptKey(super.keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                                  recipientPrivateKey, originatorPublicKey, ukm,
                                                  contentEncryptionAlgorithm, super.securityProvider_);
        } catch (Exception ex) {
          if (debug) {
            System.out.println("Error decrypting key: " + ex.getMessage());
            System.out.println("Try the next recipient encrypted key...");
          }
        }
      }
    }

    throw new InvalidKeyException("Cannot decrypt any of the encrypted content encryption keys " +
                                  "of this KeyAgreeRecipientInfo with the given private key!");
  }


  /**
   * Decrypts the content encryption key included in this
   * KeyAgreeRecipientInfo for the given recipient certificate using the given
   * recipient private key.
   *
   * @param recipientPrivateKey The recipient private key.
   * @param recipientCertificate The recipient certificate which belongs to <code>recipientPrivateKey</code>.
   * @param contentEncryptionAlgorithm The algorithm used to determine the encryption keysize
   *        for export grade (weak) symmetric encryption.
   * @return The decrypted content encryption key.
   * @exception CMSException If a error occurs during key decryption.
   * @exception InvalidKeyException If the key cannot be decrypted with the given private key.
   */
  public SecretKey decryptKey(PrivateKey recipientPrivateKey, X509Certificate recipientCertificate,
                              String contentEncryptionAlgorithm)
  throws CMSException, InvalidKeyException {
    SecretKey contentEncryptionKey = null;
    // Follows the same originator key precedence as the identifier-based decryptKey.
    if (ephemeralPublicKey != null) {
      contentEncryptionKey = decryptKey(recipientPrivateKey, recipientCertificate, ephemeralPublicKey, contentEncryptionAlgorithm);
    }
    else {
      if (originator.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
        PublicKey originatorPublicKey = ((OriginatorPublicKey)originator).getPublicKey();
        contentEncryptionKey = decryptKey(recipientPrivateKey, recipientCertificate, originatorPublicKey, contentEncryptionAlgorithm);
      }
      else {
        throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
      }
    }

    return contentEncryptionKey;
  }


  /**
   * Decrypts the content encryption key included in this
   * KeyAgreeRecipientInfo for the given recipient certificate using the given
   * recipient private key and originator public key.
   *
   * @param recipientPrivateKey The recipient private key.
   * @param recipientCertificate The recipient certificate which belongs to <code>recipientPrivateKey</code>.
   * @param originatorPublicKey The originator public key.
   * @param contentEncryptionAlgorithm The algorithm used to determine the encryption keysize
   *        for export grade (weak) symmetric encryption.
   * @return The decrypted content encryption key.
   * @exception CMSException If no encrypted key is included for the given recipient or
   *            an error occurs during key decryption.
   * @exception InvalidKeyException If the key cannot be decrypted with the given private key.
   */
  public SecretKey decryptKey(PrivateKey recipientPrivateKey, X509Certificate recipientCertificate,
                              PublicKey originatorPublicKey, String contentEncryptionAlgorithm)
  throws CMSException, InvalidKeyException {
    Enumeration elements = recipientEncryptedKeys.elements();

    CertificateIdentifier certId;
    CertificateIdentifier cachedCertId = null;

    while (elements.hasMoreElements()) {
      try {
        RecipientEncryptedKey encryptedKey = (RecipientEncryptedKey)elements.nextElement();
        KeyIdentifier kid = encryptedKey.getRecipientIdentifier();
        // code optimization to avoid the re-creation of the
        // CertificateIdentifier with each loop
        if ((cachedCertId == null) || (cachedCertId.getKeyIdType() != kid.getKeyIdType())) {
          // An entry whose identifier type is neither 0 nor 2 makes this throw
          // IllegalArgumentException, which is not caught by the X509ExtensionException handler
          // below.
          certId = createRecipientIdentifier(recipientCertificate, kid.getKeyIdType());
          cachedCertId = certId;
        }
        else {
          certId = cachedCertId;
        }

        // Only the first entry matching the certificate is decrypted; a failure there is thrown
        // and later entries are not tried.
        if (certId.equals(kid)) {
          return encryptedKey.decryptKey(super.keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                     recipientPrivateKey, originatorPublicKey, ukm,
                                     contentEncryptionAlgorithm, super.securityProvider_);
        }
      }
      catch (X509ExtensionException exc) {
      	// ignore
      }
    }
    throw new CMSException("No recipient encrypted key included for this recipient!");
  }


  /**
   * Encrypt the given content encryption key for all recipients included in this
   * KeyAgreeRecipientInfo object.
   *
   * @param keyToEncrypt The content encryption key to encrypt.
   * @exception CMSException If an error occurs during key encryption.
   */
  public void encryptKey(SecretKey keyToEncrypt)
  throws CMSException {
    // These precondition failures are raised as NullPointerException rather than CMSException.
    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm is not set!");
    }

    if (originator == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Originator not set!");
    }

    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("Unable to encrypt symmetric key. No recipient " +
                                     "information added!");
    }

    if (keyToEncrypt == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    Enumeration recipients = recipientEncryptedKeys.elements();
    RecipientEncryptedKey recipientEncryptedKey;
    while (recipients.hasMoreElements()) {
      recipientEncryptedKey = (RecipientEncryptedKey)recipients.nextElement();

      // Every recipient is wrapped with the same ephemeral private key and ukm; with a null
      // private key, what happens is left to RecipientEncryptedKey.
      recipientEncryptedKey.encryptKey(keyToEncrypt, super.keyEncryptionAlgorithm_,
                                   ephemeralPrivateKey, keyWrapAlgorithm, keySize, ukm, super.securityProvider_);
    }
  }


  /**
   * Returns the encrypted content encryption key for the recipient identified
   * by <tt>recipientIdentifier</tt>.
   *
   * @param recipientIdentifier The key identifier of the recipient.
   * @return The encrypted content encryption key for the recipient identified
   *         by <tt>recipientIdentifier</tt> or <tt>null</tt> if no key available
   *         for this recipient identifier.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier)
  throws CMSException {
    byte[] encryptedKey = null;
    // Returns null when there are no recipients or when none match.
    if (recipientEncryptedKeys.size() > 0) {
      if (recipientIdentifier != null) {
        RecipientEncryptedKey currentEncryptedKey;
        Enumeration elements = recipientEncryptedKeys.elements();
        while (elements.hasMoreElements()) {
          currentEncryptedKey = (RecipientEncryptedKey)elements.nextElement();
          if (recipientIdentifier.equals(currentEncryptedKey.getRecipientIdentifier())) {
            encryptedKey = currentEncryptedKey.getEncryptedKey();
            break;
          }
        }
      }
      else {
        // if no recipient identifier provided return the first encountered encrypted key
        encryptedKey = ((RecipientEncryptedKey)recipientEncryptedKeys.firstElement()).getEncryptedKey();
      }
    }
    return encryptedKey;
  }


  /**
   * Returns the key wrap algorithm used to encrypt the content encryption key.
   *
   * @return The key wrap algorithm used to encrypt the content encryption key.
   */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }


  /**
   * Returns the originator identifier included in this KeyAgreeInfo object.
   *
   * @return The originator identifier included in this KeyAgreeInfo object.
   */
  public KeyIdentifier getOriginator() {
    return originator;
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
    // The key agreement recipient types differ from key transport: a subject key identifier is
    // wrapped in a RecipientKeyIdentifier.
    if (recipientIdType == KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
      recipientIdentifier = new IssuerAndSerialNumber(recipientCertificate);
    }
    else if (recipientIdType == KeyIdentifier.RECIPIENT_KEY_IDENTIFIER) {
      recipientIdentifier = new RecipientKeyIdentifier(new SubjectKeyID(recipientCertificate));
    }
    else {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }

    return recipientIdentifier;
  }


  /**
   * Returns the array of this KeyAgreeRecipientInfo's recipient identifiers.
   *
   * @return the array of this KeyAgreeRecipientInfo's recipient identifiers.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    int count = countRecipientEncryptedKeys();
    // Each entry's identifier is copied into a CertificateIdentifier array; an array of that
    // component type only accepts CertificateIdentifier elements.
    CertificateIdentifier[] ids = new CertificateIdentifier[count];
    for (int i = 0; i < count; i++) {
      ids[i] = ((RecipientEncryptedKey)recipientEncryptedKeys.elementAt(i)).getRecipientIdentifier();
    }
    return ids;
  }


  /**
   * Returns the user keying material.
   *
   * @return the user keying material.
   */
  public byte[] getUKM() {
    return ukm;
  }


  /**
   * Initializes this KeyAgreeRecipientInfo object with the data given in the arguments.
   *
   * @param originatorCertificate The originator certificate containing the public originator key.
   * @param originatorPrivateKey The originator private key.
   * @param originatorIdType Identification type used to identify the originator certificate.
   *        Supported types are: <tt>KeyIdentifier.ISSUER_AND_SERIALNUMBER</tt>
   *        and <tt>KeyIdentifier.SUBJECT_KEY_IDENTIFIER</tt>.
   * @param keyEncryptionAlgorithm The algorithm used for key agreement.
   * @param keyWrapAlgorithm The algorithm used to wrap the encrypted key.
   * @param keySize The size of the key which should be wrapped.
   * @param ukm The user keying material including additional options for specific key encryption algorithms.
   * @exception X509ExtensionException If the originator certificate cannot be parsed.
   */
  private void initialize(X509Certificate originatorCertificate, PrivateKey originatorPrivateKey,
                          int originatorIdType, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm,
                          int keySize, byte[] ukm)
  throws X509ExtensionException {
    // A static originator key pair from the certificate takes the place of a generated ephemeral
    // one, so addRecipient only checks domain parameters and never generates keys.
    ephemeralPrivateKey = originatorPrivateKey;
    ephemeralPublicKey = originatorCertificate.getPublicKey();
    // Only types 0 and 1 (ISSUER_AND_SERIALNUMBER, SUBJECT_KEY_IDENTIFIER) can name an originator
    // certificate; the public key type is reserved for ephemeral keys.
    if (originatorIdType == KeyIdentifier.ISSUER_AND_SERIALNUMBER) {
      originator = new IssuerAndSerialNumber(originatorCertificate);
    }
    else if (originatorIdType == KeyIdentifier.SUBJECT_KEY_IDENTIFIER) {
      originator = new SubjectKeyID(originatorCertificate);
    }
    else {
      throw new IllegalArgumentException("Cannot create KeyAgreeRecipientInfo: illegal originator identifier type: " +
                                         originatorIdType);
    }

    super.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.keyWrapAlgorithm = (AlgorithmID)keyWrapAlgorithm.clone();
    this.keySize = keySize;

    this.ukm = ukm;
  }


  /**
   * Checks if this KeyAgreeRecipientInfo object is for the given recipient identifier.
   *
   * @param recipientIdentifier The recipient identifier to check.
   * @return <tt>true</tt> if this KeyAgreeRecipientInfo is for the given recipient identifier
   *         or <tt>false</tt>, if not.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    RecipientEncryptedKey currentEncryptedKey;
    Enumeration elements = recipientEncryptedKeys.elements();
    while (elements.hasMoreElements()) {
      currentEncryptedKey = (RecipientEncryptedKey)elements.nextElement();
      // The lookup is called on the given identifier, so a null argument throws
      // NullPointerException unless there are no entries.
      if (recipientIdentifier.equals(currentEncryptedKey.getRecipientIdentifier())) {
        return true;
      }
    }

    return false;
  }


  /**
   * Checks if this KeyAgreeRecipientInfo object is for the given recipient certificate.
   *
   * @param recipientCertificate The certificate of the recipient to check.
   * @return The recipient identifier if this KeyAgreeRecipientInfo is for the given recipient certificate
   *         or <tt>null</tt>, if not.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    Enumeration elements = recipientEncryptedKeys.elements();

    CertificateIdentifier recipientIdentifier;
    CertificateIdentifier cachedRecipientIdentifier = null;

    while (elements.hasMoreElements()) {
      try {
        KeyIdentifier kid = ((RecipientEncryptedKey)elements.nextElement()).getRecipientIdentifier();
        // code optimization to avoid the re-creation of the
        // CertificateIdentifier with each loop
        if ((cachedRecipientIdentifier == null) || (cachedRecipientIdentifier.getKeyIdType() != kid.getKeyIdType())) {
          recipientIdentifier = createRecipientIdentifier(recipientCertificate, kid.getKeyIdType());
          cachedRecipientIdentifier = recipientIdentifier;
        }
        else {
          recipientIdentifier = cachedRecipientIdentifier;
        }

        if (recipientIdentifier.equals(kid)) {
          return recipientIdentifier;
        }
      }
      catch (X509ExtensionException exc) {
      	// ignore
      }
    }

    return null;
  }


  /**
   * Sets the originator key pair.
   *
   * @param publicKey The public originator key.
   * @param privateKey The private originator key associated with <tt>publicKey</tt>.
   */
  void setKeyPair(PublicKey publicKey, PrivateKey privateKey) {
    // Replaces the originator key pair without touching the originator identifier; the caller must
    // keep the two consistent.
    this.ephemeralPublicKey = publicKey;
    this.ephemeralPrivateKey = privateKey;
  }


  /**
   * This method is used to set the security provider. The security provider
   * is responsible for providing cryptographic algorithms.
   *
   * @param securityProvider The provider which executes the cryptographic
   * operations for this object.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    super.securityProvider_ = securityProvider;
  }


  /**
   * Sets the user keying material.
   *
   * @param ukm the user keying material.
   */
  public void setUKM(byte[] ukm) {
    this.ukm = ukm;
  }


  /**
   * Returns the ASN.1 representation of this KeyAgreeInfo object.
   *
   * @return The ASN.1 representation of this KeyAgreeInfo object.
   * @exception CodingException If encoding fails.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // These precondition failures are raised as NullPointerException rather than CodingException.
    if (originator == null) {
      throw new NullPointerException("originator field of this KeyAgreeRecipientInfo not set!");
    }

    if (super.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyAgreeRecipientInfo not set!");
    }

    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("No recipientEncryptedKey included!");
    }

    ConstructedType asn = new SEQUENCE();
    asn.addComponent(new INTEGER(super.version_));
    // The originator is always encoded under the explicit tag [0]; decode reads it back from the
    // component's value.
    asn.addComponent(new CON_SPEC(0, new OriginatorIdentifierImpl(originator).toASN1Object()));
    
    // An empty ukm is left out entirely, the same as null, so it decodes back as null.
    if (ukm != null && ukm.length > 0)
      asn.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));
    asn.addComponent(super.keyEncryptionAlgorithm_.toASN1Object());
    // The key wrap algorithm is not written separately; it has to be inside the key-encryption
    // algorithm parameters to survive encoding.
    asn.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));

    return asn;
  }


  /**
   * Returns a text representation of this KeyAgreeRecipientInfo object.
   *
   * @return a text representation of this KeyAgreeRecipientInfo object.
   */
  public String toString() {
    StringBuffer stringBuf = new StringBuffer();
    stringBuf.append("version: " + super.version_ + "\n");
    stringBuf.append("originator: " + originator + "\n");

    if (ukm != null) {
      // Shows only the first 5 bytes of the ukm, followed by an ellipsis.
      stringBuf.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");
    }

    stringBuf.append("keyEncryptionAlgorithm: " + super.keyEncryptionAlgorithm_ + "\n");
    stringBuf.append("recipientEncryptedKeys: {\n");

    RecipientEncryptedKey recipientEncryptedKey;
    Enumeration recips = recipientEncryptedKeys.elements();
    while (recips.hasMoreElements()) {
      recipientEncryptedKey = (RecipientEncryptedKey)recips.nextElement();
      stringBuf.append(recipientEncryptedKey + "\n");
    }
    stringBuf.append("}\n");

    return stringBuf.toString();
  }

}
