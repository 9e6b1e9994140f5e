package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming implementation of the CMS EnvelopedData type:
 *
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *      version CMSVersion,
 *      originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *      recipientInfos RecipientInfos,
 *      encryptedContentInfo EncryptedContentInfo,
 *      unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 *
 * The sender creates it from the content stream and a content-encryption algorithm, adds the
 * recipient infos and writes it with {@link #writeTo(OutputStream) writeTo}; the content is
 * encrypted while it is written. The recipient parses it, calls one of the <code>setupCipher</code>
 * methods with its key and reads the plaintext from {@link #getInputStream()}.
 * The streaming parser stops after the encrypted content, so unprotected attributes that follow it
 * are not read.
 */
public class EnvelopedDataStream implements ContentStream {

  /** The version of this EnvelopedData. */
  protected int version_;

  /** The optional originator info. */
  protected OriginatorInfo originatorInfo_;

  /** The RecipientInfo objects. */
  protected Vector recipientInfos_;

  /** The encrypted content. */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /** The optional unprotected attributes. */
  protected Attribute[] unprotectedAttrs_;

  /** The provider; null selects the default provider. */
  protected SecurityProvider securityProvider_;

  /** The content-encryption key of a message being created. */
  protected SecretKey symmetricKey_;

  /** Set when symmetricKey_ has to be encrypted for the recipients at the next encoding. */
  protected boolean keyChanged_;

  /** The block size for chunked (indefinite length) encoding; not positive for definite lengths. */
  protected int blockSize_ = 2048;

  /**
   * Default constructor, used by the content factory and by subclasses.
   */
  protected EnvelopedDataStream() {
  }

  /**
   * Creates an EnvelopedDataStream that encrypts the given data content with a new key of the
   * default length of the given algorithm.
   *
   * @param in the content to be encrypted
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm)
      throws NoSuchAlgorithmException {
    // -1 selects the algorithm's default key length.
    this(ObjectID.cms_data, in, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates an EnvelopedDataStream that encrypts the given content with a new key.
   *
   * @param contentType the type of the content
   * @param in the content to be encrypted
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   * @param keyLength the key length in bits, or -1 for the algorithm's default
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream in, AlgorithmID contentEncryptionAlgorithm,
                             int keyLength) throws NoSuchAlgorithmException {
    this();
    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, in);
    // The generated key is kept so it can be encrypted for the recipients; keyChanged_ makes the
    // first encoding do that, even for recipients added after this constructor.
    symmetricKey_ = encryptedContentInfo_.setupCipher(contentEncryptionAlgorithm, keyLength);
    keyChanged_ = true;
  }

  /**
   * Parses an EnvelopedData from the given stream; the encrypted content is read only when the
   * input stream of this object is read.
   *
   * @param in the stream positioned at the EnvelopedData SEQUENCE
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid
   */
  public EnvelopedDataStream(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Parses an EnvelopedData SEQUENCE from the given stream, up to the encrypted content.
   *
   * @param in the stream positioned at the EnvelopedData SEQUENCE
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    // An existing DerInputStream is used directly rather than wrapped a second time.
    DerInputStream derIn = (in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in);
    DerInputStream seq = derIn.readSequence();
    version_ = seq.readInteger().intValue();
    if (seq.nextIsContextSpecific()) {
      // The only context-specific field allowed before the recipient infos is [0] originatorInfo;
      // any other tag is rejected.
      if (seq.readContextSpecific(16) != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag!");
      }
      originatorInfo_ = new OriginatorInfo(seq);
    }
    // When called from the parsing constructor, securityProvider_ is still null here, so the
    // default provider is used for the recipient infos and the content.
    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(seq, securityProvider_);
    recipientInfos_ = Util.getVector(recipientInfos);
    // Must run after both the originator info and the recipient infos are parsed, since it takes
    // certificates from the first and hands keys to the second.
    setOriginatorPublicKeys(recipientInfos);
    // Parsing stops after this; the encrypted content stays unread in the stream until
    // getInputStream() is read, so the stream must stay open until then.
    encryptedContentInfo_ = new EncryptedContentInfoStream(seq);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
  }

  /**
   * Supplies originator public keys from the originator certificates to key agreement recipient
   * infos.
   *
   * @param recipientInfos the parsed recipient infos
   */
  void setOriginatorPublicKeys(RecipientInfo[] recipientInfos) {
    // Without originator certificates there is nothing to look up.
    if ((originatorInfo_ != null) && !originatorInfo_.isEmpty()) {
      for (int i = 0; i < recipientInfos.length; i++) {
        // Type 1 marks a KeyAgreeRecipientInfo; only those need the originator public key for key
        // agreement.
        if (recipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREEMENT) {
          KeyAgreeRecipientInfo recipientInfo = (KeyAgreeRecipientInfo) recipientInfos[i];
          KeyIdentifier originatorKeyId = recipientInfo.getOriginator();
          // Originator identifiers of key id type 4 are not looked up among the certificates; any
          // lookup or cast failure is ignored, leaving the recipient without a preset key.
          if ((originatorKeyId != null) && (originatorKeyId.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY)) {
            try {
              X509Certificate cert = originatorInfo_.getCertificate((CertificateIdentifier) originatorKeyId);
              if (cert != null) {
                // Only the originator's public key is known on the receiving side; the private key
                // is left null.
                recipientInfo.setKeyPair(cert.getPublicKey(), null);
              }
            } catch (Exception ex) {}
          }
        }
      }
    }
  }

  /**
   * Returns the content type of this content: id-envelopedData.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
  }

  /**
   * Returns the block size used for chunked encoding.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Sets the block size for chunked (indefinite length) encoding; a value that is not positive
   * gives definite lengths.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Returns the version of this EnvelopedData.
   *
   * @return the version
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns the originator info, or null.
   *
   * @return the originator info
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }

  /**
   * Sets the originator info (certificates and revocation infos of the originator).
   *
   * @param originatorInfo the originator info
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
  }

  /**
   * Sets the recipient infos; the content-encryption key is encrypted for them at the next
   * encoding.
   *
   * @param recipientInfos the recipient infos
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    recipientInfos_ = Util.getVector(recipientInfos);
    keyChanged_ = true;
  }

  /**
   * Adds a recipient info; the content-encryption key is encrypted for it at the next encoding.
   *
   * @param recipientInfo the recipient info
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfos_ == null) {
      recipientInfos_ = new Vector();
    }
    recipientInfos_.addElement(recipientInfo);
    keyChanged_ = true;
  }

  /**
   * Returns the recipient infos.
   *
   * @return the recipient infos
   */
  public RecipientInfo[] getRecipientInfos() {
    // Returns a new array, empty rather than null when there are no recipient infos; changing the
    // array does not change this object's list.
    RecipientInfo[] ris = new RecipientInfo[(recipientInfos_ == null) ? 0 : recipientInfos_.size()];
    if (recipientInfos_ != null) {
      recipientInfos_.copyInto(ris);
    }
    return ris;
  }

  /**
   * Decrypts the content-encryption key of the recipient info at the given index with the
   * recipient's key and sets up the content decryption with it.
   *
   * @param recipientKey the recipient's private key, KEK or password-derived key
   * @param recipientInfoIndex the index of the recipient info
   * @exception CMSException if the key cannot be decrypted or the cipher cannot be set up
   * @exception NoSuchAlgorithmException if the content-encryption algorithm is not supported
   * @exception InvalidKeyException if the key is of the wrong kind
   */
  public void setupCipher(Key recipientKey, int recipientInfoIndex)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    // Requires recipient infos to be present and the index to be in range; otherwise a runtime
    // exception is thrown here.
    RecipientInfo ri = (RecipientInfo) recipientInfos_.elementAt(recipientInfoIndex);
    setupCipher(ri.decryptKey(recipientKey, null, getCekAlgorithmName()));
  }

  /**
   * Decrypts the content-encryption key of the recipient with the given identifier and sets up
   * the content decryption with it.
   *
   * @param recipientKey the recipient's private key or KEK
   * @param recipientIdentifier the recipient's identifier
   * @exception CMSException if there is no such recipient or the key cannot be decrypted
   * @exception NoSuchAlgorithmException if the content-encryption algorithm is not supported
   * @exception InvalidKeyException if the key is of the wrong kind
   */
  public void setupCipher(Key recipientKey, KeyIdentifier recipientIdentifier)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements(); ) {
      RecipientInfo ri = (RecipientInfo) e.nextElement();
      // The first matching recipient info is used; later ones with the same identifier are never
      // tried.
      if (ri.isRecipientInfoFor(recipientIdentifier)) {
        setupCipher(ri.decryptKey(recipientKey, recipientIdentifier, getCekAlgorithmName()));
        return;
      }
    }
    throw new CMSException("No RecipientInfo for recipient " + recipientIdentifier);
  }

  /**
   * Decrypts the content-encryption key of the owner of the given certificate and sets up the
   * content decryption with it.
   *
   * @param recipientKey the recipient's private key
   * @param recipientCertificate the recipient's certificate
   * @exception CMSException if there is no such recipient or the key cannot be decrypted
   * @exception NoSuchAlgorithmException if the content-encryption algorithm is not supported
   * @exception InvalidKeyException if the key is of the wrong kind
   */
  public void setupCipher(Key recipientKey, X509Certificate recipientCertificate)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements(); ) {
      RecipientInfo ri = (RecipientInfo) e.nextElement();
      // isRecipientInfoFor returns the identifier that matched the certificate, or null; that
      // identifier is passed on to decryptKey.
      CertificateIdentifier rid = ri.isRecipientInfoFor(recipientCertificate);
      if (rid != null) {
        setupCipher(ri.decryptKey(recipientKey, rid, getCekAlgorithmName()));
        return;
      }
    }
    throw new CMSException("No RecipientInfo for the given certificate!");
  }

  /**
   * Sets up the content decryption with the already recovered content-encryption key
   * (e.g. from PasswordRecipientInfo.decryptKey(char[])).
   *
   * @param cek the content-encryption key
   * @exception CMSException if the cipher cannot be set up
   * @exception NoSuchAlgorithmException if the content-encryption algorithm is not supported
   * @exception InvalidKeyException if the key does not fit the algorithm
   */
  public void setupCipher(Key cek) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    if ("RAW".equalsIgnoreCase(cek.getAlgorithm())) {
      // a key recovered without algorithm name is named after the content-encryption algorithm
      cek = new SecretKeySpec(cek.getEncoded(),
          SecurityProvider.getBaseName(encryptedContentInfo_.getContentEncryptionAlgorithm()));
    }
    encryptedContentInfo_.setupCipher(cek);
  }

  /** The JCA name of the content-encryption algorithm, the name the recovered key is given. */
  private String getCekAlgorithmName() {
    try {
      // Any failure yields null, so decryptKey gets no algorithm name; a key that then comes back
      // as RAW is renamed by setupCipher(Key).
      return encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the decrypted content; call a <code>setupCipher</code> method first.
   *
   * @return the plaintext stream
   */
  public InputStream getInputStream() {
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Computes the version from the contents (RFC 5652, 6.1).
   */
  private int calculateVersion() {
    // Checks run from the highest version down and the first match wins, so other certificate or
    // revocation formats give 4 even when a password recipient would give 3.
    if (originatorInfo_ != null) {
      if (originatorInfo_.getCertificateSet().containsOtherCertificates()
          || originatorInfo_.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        return 4;
      }
      if (originatorInfo_.getCertificateSet().getAttributeCertificateType() == 2) {
        return 3;
      }
    }
    boolean allVersion0 = true;
    for (int i = 0; (recipientInfos_ != null) && (i < recipientInfos_.size()); i++) {
      RecipientInfo ri = (RecipientInfo) recipientInfos_.elementAt(i);
      // Any password recipient decides the version at once, without looking at the remaining
      // recipient infos.
      if (ri.getRecipientInfoType() == RecipientInfo.PASSWORD) {
        return 3;
      }
      allVersion0 &= (ri.getVersion() == 0);
    }
    boolean noOriginatorInfo = (originatorInfo_ == null) || originatorInfo_.isEmpty();
    boolean noAttributes = (unprotectedAttrs_ == null) || (unprotectedAttrs_.length == 0);
    // Example: no originator info, no unprotected attributes and only version 0 recipient infos
    // give 0; adding one unprotected attribute gives 2. An empty originator info counts as absent,
    // as it is also left out when encoding.
    return (noOriginatorInfo && noAttributes && allVersion0) ? 0 : 2;
  }

  /**
   * Returns this EnvelopedData as ASN.1 object, encoded with the block size of this object.
   *
   * @return the EnvelopedData SEQUENCE
   * @exception CMSException if encoding fails
   */
  public ASN1Object toASN1Object() throws CMSException {
    // Recomputed at each encoding, so a parsed version is replaced by the one the current fields
    // require. The protected overload does not recompute it.
    version_ = calculateVersion();
    return toASN1Object(blockSize_);
  }

  /**
   * Returns this EnvelopedData as ASN.1 object; the content-encryption key is first encrypted
   * for the recipients if needed.
   *
   * @param blockSize the block size for chunked encoding; not positive: the block size of this
   *        object
   * @return the EnvelopedData SEQUENCE
   * @exception CMSException if encoding fails
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A non-positive argument falls back to blockSize_, which may itself be non-positive and then
    // selects definite lengths.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }
    // Recipient infos are keyed only when the key changed since the last encoding. Adding a
    // recipient after an encoding sets the flag again and re-encrypts the key for every recipient.
    // A parsed message has no symmetricKey_, so its recipient infos are encoded as read.
    if (symmetricKey_ != null && keyChanged_) {
      for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements(); ) {
        ((RecipientInfo) e.nextElement()).encryptKey(symmetricKey_);
      }
      // Cleared only after every recipient was keyed; if encryptKey throws, the next encoding
      // retries all of them.
      keyChanged_ = false;
    }
    // Must precede encryptedContentInfo_.toASN1Object() so the content is encoded with the same
    // block size as the enclosing SEQUENCE.
    encryptedContentInfo_.setBlockSize(blockSize);
    // A positive block size gives an indefinite-length SEQUENCE; otherwise its length is definite.
    SEQUENCE seq = new SEQUENCE(blockSize > 0);
    try {
      seq.addComponent(new INTEGER(version_));
      if ((originatorInfo_ != null) && !originatorInfo_.isEmpty()) {
        seq.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }
      // Components are added in the order the syntax requires; the two optional tagged fields are
      // left out when empty.
      seq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
      seq.addComponent(encryptedContentInfo_.toASN1Object());
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        seq.addComponent(new CON_SPEC(1, ASN.createSetOf(unprotectedAttrs_), true));
      }
    } catch (CodingException ex) {
      // Only the message text of the CodingException is kept.
      throw new CMSException(ex.toString());
    }
    return seq;
  }

  /**
   * Writes this EnvelopedData to the given stream, encrypting the content while writing. With a
   * positive block size it is written with indefinite lengths and the content in chunks of that
   * size.
   *
   * @param os the stream to write to
   * @exception IOException if writing fails
   * @exception CMSException if encoding fails
   */
  public void writeTo(OutputStream os) throws IOException, CMSException {
    // The content-encryption key is encrypted for the recipients inside toASN1Object(), before any
    // content is written.
    DerCoder.encodeTo(toASN1Object(), os);
  }

  /**
   * Returns a description of this EnvelopedData.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a description of this EnvelopedData, with the recipient infos if detailed.
   *
   * @param detailed whether to describe every recipient info
   * @return the description
   */
  public String toString(boolean detailed) {
    StringBuffer buf = new StringBuffer();
    // Shows version_ as last parsed or computed; a new object that has not been encoded yet shows
    // 0.
    buf.append("Version: " + version_ + "\n");
    if (originatorInfo_ != null) {
      buf.append("OriginatorInfo: " + originatorInfo_ + "\n");
    }
    RecipientInfo[] ris = getRecipientInfos();
    buf.append("RecipientInfos: " + ris.length + "\n");
    for (int i = 0; detailed && (i < ris.length); i++) {
      buf.append("RecipientInfo " + (i + 1) + ": {\n" + ris[i] + "\n}\n");
    }
    buf.append("EncryptedContentInfo: {\n" + encryptedContentInfo_ + "\n}");
    return buf.toString();
  }
}
