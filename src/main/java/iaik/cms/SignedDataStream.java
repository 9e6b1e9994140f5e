package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CMS SignedData type (RFC 5652) in stream mode:
 *
 * <pre>
 * SignedData ::= SEQUENCE {
 *   version CMSVersion,
 *   digestAlgorithms SET OF DigestAlgorithmIdentifier,
 *   encapContentInfo EncapsulatedContentInfo,
 *   certificates [0] IMPLICIT CertificateSet OPTIONAL,
 *   crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *   signerInfos SET OF SignerInfo }
 * </pre>
 *
 * The content is read from an input stream and digested with every digest algorithm while it
 * passes. In implicit mode the content is part of the encoding, in explicit mode it is not and a
 * receiver gives it back with {@link #setInputStream(InputStream) setInputStream}. Signer infos
 * are signed when the object is encoded; {@link #writeTo(OutputStream) writeTo} streams the
 * content. A parsed SignedData in implicit mode has its certificates, CRLs and signer infos after
 * the content: a getter for them reads what is left of the content (through the digests) first.
 */
public class SignedDataStream implements ContentStream, DigestProvider {

  /**
   * Implicit mode: the content is included in the encoding.
   */
  public static final int IMPLICIT = 1;

  /**
   * Explicit mode: the content is transmitted by other means.
   */
  public static final int EXPLICIT = 2;

  /**
   * The version, computed when encoding.
   */
  private int version_ = 1;

  /**
   * The type of the encapsulated content.
   */
  private ObjectID contentType_;

  /**
   * The content, digesting while read once getInputStream has wrapped it; null if absent.
   */
  private InputStream inputStream_;

  /**
   * IMPLICIT or EXPLICIT.
   */
  private int mode_ = IMPLICIT;

  /**
   * The digest algorithms (AlgorithmID).
   */
  private Vector digestAlgorithms_ = new Vector();

  /**
   * The certificates.
   */
  private CertificateSet certificates_ = new CertificateSet();

  /**
   * The CRLs.
   */
  private RevocationInfoChoices crls_ = new RevocationInfoChoices();

  /**
   * The signer infos.
   */
  private Vector signerInfos_ = new Vector();

  /**
   * The block size for streamed encoding; 0 or less gives definite lengths.
   */
  private int blockSize_ = 2048;

  /**
   * The listener called around the signature computation, or null.
   */
  private SDSEncodeListener sdsEncodeListener_;

  /**
   * The MessageDigests the content passes through, keyed by the algorithm OID; null until the
   * content is wrapped.
   */
  private Hashtable messageDigests_;

  /**
   * The digests computed, keyed by the algorithm OID.
   */
  private Hashtable digests_ = new Hashtable();

  /**
   * The rest of a parsed SignedData still to be read after the content, or null.
   */
  private DerInputStream rest_;

  /**
   * Default constructor, used by the content factory and by subclasses.
   */
  protected SignedDataStream() {
  }

  /**
   * Creates a SignedData without content, e.g. one that only carries certificates and CRLs.
   *
   * @param contentType the type of the (absent) encapsulated content
   */
  protected SignedDataStream(ObjectID contentType) {
    contentType_ = contentType;
    mode_ = EXPLICIT;
  }

  /**
   * Creates a SignedData over the data read from the given stream.
   *
   * @param data the stream supplying the content (of type data)
   * @param mode IMPLICIT or EXPLICIT
   */
  public SignedDataStream(InputStream data, int mode) {
    contentType_ = ObjectID.cms_data;
    inputStream_ = data;
    mode_ = mode;
  }

  /**
   * Parses a SignedData from the given stream.
   *
   * @param in the stream to read from
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not a valid SignedData
   */
  public SignedDataStream(InputStream in) throws IOException, CMSParsingException {
    decode(in);
  }

  /**
   * Reads the SignedData up to and including the encapsulated content info; in explicit mode the
   * rest is read at once, in implicit mode once the content has been read.
   *
   * @param in the stream to read from
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not a valid SignedData
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    // A DerInputStream is read as it is rather than wrapped again.
    DerInputStream seq = (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    version_ = seq.readInteger().intValue();
    DerInputStream algs = seq.readSet();
    // nextTag returns -1 at the end of the SET.
    while (algs.nextTag() != -1) {
      digestAlgorithms_.addElement(new AlgorithmID(algs));
    }
    EncapsulatedContentInfoStream encapContentInfo = new EncapsulatedContentInfoStream(seq);
    contentType_ = encapContentInfo.getContentType();
    inputStream_ = encapContentInfo.getContentInputStream();
    mode_ = encapContentInfo.hasContent() ? IMPLICIT : EXPLICIT;
    // In implicit mode the trailing fields follow the content in the same stream, so they can only
    // be read once the content has been consumed.
    rest_ = seq;
    if (mode_ == EXPLICIT) {
      decodeRest();
    }
  }

  /**
   * Reads the certificates, CRLs and signer infos of a parsed SignedData, after reading the
   * content that is left through the digests.
   */
  void decodeRest() throws IOException, CMSParsingException {
    if (rest_ == null) {
      return;
    }
    DerInputStream in = rest_;
    // Cleared before reading, so the rest is read at most once, even if reading fails.
    rest_ = null;
    // What is left of the content must be consumed before the trailing fields can be reached.
    // Reading it through the digests keeps them usable for verification.
    readAll(getInputStream(), null);
    if (in.nextIsContextSpecific() && in.nextTag() == 0) {
      // [0] IMPLICIT replaces the SET tag, so the field is read back as a universal SET, tag
      // number 17.
      in.readContextSpecific(17);
      certificates_ = new CertificateSet(in);
    }
    if (in.nextIsContextSpecific() && in.nextTag() == 1) {
      in.readContextSpecific(17);
      crls_ = new RevocationInfoChoices(in);
    }
    DerInputStream set = in.readSet();
    try {
      while (set.nextTag() != -1) {
        SignerInfo signerInfo = new SignerInfo(DerCoder.decode(set));
        // Parsed signers take their content digests from this object.
        signerInfo.setContentDigester(this);
        signerInfos_.addElement(signerInfo);
      }
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing SignerInfo: " + ex.getMessage());
    }
  }

  /**
   * Reads the rest of a parsed SignedData where a getter needs it.
   */
  private void ensureDecoded() {
    try {
      decodeRest();
    } catch (Exception ex) {
      // The getters declare no checked exceptions, so parsing errors surface as runtime
      // exceptions.
      throw new CMSRuntimeException("Error parsing SignedData: " + ex.toString());
    }
  }

  /**
   * Reads the stream to its end, into out if not null.
   */
  private static void readAll(InputStream in, OutputStream out) throws IOException {
    if (in != null) {
      Utils.copyStream(in, out == null ? new NullOutputStream() : out, null);
    }
  }

  /**
   * Returns the content type of SignedData.
   *
   * @return ObjectID.cms_signedData
   */
  public ObjectID getContentType() {
    return ObjectID.cms_signedData;
  }

  /**
   * Returns the type of the encapsulated content.
   *
   * @return the encapsulated content type
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  /**
   * Returns the block size used for streamed encoding.
   *
   * @return the block size; 0 or less means definite lengths
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Sets the block size used for streamed encoding; 0 or less gives definite lengths.
   *
   * @param blockSize the block size
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Sets the listener that is called before and after the signatures are computed.
   *
   * @param listener the listener, or null
   */
  public void setSDSEncodeListener(SDSEncodeListener listener) {
    sdsEncodeListener_ = listener;
  }

  /**
   * Returns the content stream. The first call wraps it so that every byte read is digested
   * with every digest algorithm (those of the signer infos and of the encode listener); read it
   * to its end before verifying. A digest algorithm the provider lacks is left out, so
   * verifying a signer that uses it fails.
   *
   * @return the content stream, or null if there is no content
   */
  public InputStream getInputStream() {
    // The stream is wrapped only once. A null messageDigests_ means it has not been wrapped yet,
    // and setInputStream resets it. Algorithms added after the first call are never digested.
    if (messageDigests_ == null && inputStream_ != null) {
      messageDigests_ = new Hashtable();
      // Listener algorithms are merged into digestAlgorithms_, so they are also encoded in the
      // header. Duplicates are skipped.
      AlgorithmID[] listenerAlgorithms = sdsEncodeListener_ == null ? null : sdsEncodeListener_.getDigestAlgorithms();
      for (int i = 0; listenerAlgorithms != null && i < listenerAlgorithms.length; i++) {
        addDigestAlgorithm(listenerAlgorithms[i]);
      }
      for (int i = 0; i < digestAlgorithms_.size(); i++) {
        AlgorithmID algorithm = (AlgorithmID) digestAlgorithms_.elementAt(i);
        try {
          MessageDigest md = SecurityProvider.getSecurityProvider().getMessageDigest(algorithm);
          // Each DigestInputStream wraps the previous one, so every byte read reaches every
          // digest.
          inputStream_ = new DigestInputStream(inputStream_, md);
          messageDigests_.put(algorithm.getAlgorithm(), md);
        } catch (NoSuchAlgorithmException ex) {
          // left out: getMessageDigest reports it for the signer that uses it
        }
      }
    }
    return inputStream_;
  }

  /**
   * Gives the content of a SignedData in explicit mode back, e.g. to a parsed one before
   * verifying.
   *
   * @param in the stream supplying the content
   */
  public void setInputStream(InputStream in) {
    inputStream_ = in;
    // Forces the new stream to be wrapped on the next getInputStream, and drops digests of the old
    // content.
    messageDigests_ = null;
    digests_.clear();
  }

  /**
   * Returns the digest of the content for the given algorithm, reading what is left of the
   * content first.
   *
   * @param algID the digest algorithm
   * @return the digest
   * @exception NoSuchAlgorithmException if the content was not digested with this algorithm
   */
  public byte[] getMessageDigest(AlgorithmID algID) throws NoSuchAlgorithmException {
    // MessageDigest.digest() resets the digest. The result is therefore cached per OID for
    // repeated calls and for signers that share an algorithm.
    byte[] digest = (byte[]) digests_.get(algID.getAlgorithm());
    if (digest == null) {
      try {
        // Reads nothing if the content was already consumed. Without content (explicit mode, no
        // setInputStream) messageDigests_ stays null and the algorithm is reported as missing.
        readAll(getInputStream(), null);
      } catch (IOException ex) {
        throw new CMSRuntimeException("Error reading the content: " + ex.getMessage());
      }
      MessageDigest md = messageDigests_ == null ? null : (MessageDigest) messageDigests_.get(algID.getAlgorithm());
      if (md == null) {
        throw new NoSuchAlgorithmException("Content not digested with " + algID.getName());
      }
      digest = md.digest();
      digests_.put(algID.getAlgorithm(), digest);
    }
    return digest;
  }

  /**
   * Adds a digest algorithm unless it is already there.
   */
  private void addDigestAlgorithm(AlgorithmID algorithm) {
    if (!digestAlgorithms_.contains(algorithm)) {
      digestAlgorithms_.addElement(algorithm);
    }
  }

  /**
   * Adds a signer; it signs when this SignedData is encoded.
   *
   * @param signerInfo the signer info
   */
  public void addSignerInfo(SignerInfo signerInfo) {
    signerInfo.setContentDigester(this);
    signerInfos_.addElement(signerInfo);
    // This must happen before getInputStream is first called. Otherwise the content is not
    // digested with this algorithm and signing fails with NoSuchAlgorithmException.
    addDigestAlgorithm(signerInfo.getDigestAlgorithm());
  }

  /**
   * Returns the signer infos.
   *
   * @return the signer infos, in the order of the encoding for a parsed SignedData
   */
  public SignerInfo[] getSignerInfos() {
    ensureDecoded();
    SignerInfo[] signerInfos = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(signerInfos);
    return signerInfos;
  }

  /**
   * Verifies the signature of the signer at the given index, with the public key of its
   * certificate, which must be included.
   *
   * @param signerInfoIndex the index of the signer in getSignerInfos()
   * @return the certificate of the signer
   * @exception CMSSignatureException if the signature is not valid or cannot be checked
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    // An index outside getSignerInfos() throws ArrayIndexOutOfBoundsException.
    SignerInfo signerInfo = getSignerInfos()[signerInfoIndex];
    X509Certificate cert = getCertificate(signerInfo.getSignerIdentifier());
    if (cert == null) {
      throw new CertificateNotFoundException("Certificate of the signer not included!", signerInfo.getSignerIdentifier());
    }
    if (!signerInfo.verifySignature(cert.getPublicKey())) {
      throw new CMSSignatureException("Signature verification error!", signerInfo.getSignerIdentifier());
    }
    return cert;
  }

  /**
   * Returns the included X.509 certificate the given identifier identifies.
   *
   * @param signerIdentifier the identifier
   * @return the certificate, or null if none is included
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier) {
    ensureDecoded();
    return certificates_.getX509Certificate(signerIdentifier);
  }

  /**
   * Adds certificates; null is ignored.
   *
   * @param certificates X.509, attribute or other certificates
   */
  public void addCertificates(Certificate[] certificates) {
    if (certificates != null) {
      certificates_.addCertificates(certificates);
    }
  }

  /**
   * Replaces the certificates.
   *
   * @param certificates X.509, attribute or other certificates
   */
  public void setCertificates(Certificate[] certificates) {
    certificates_.setCertificates(certificates);
  }

  /**
   * Returns all certificates.
   *
   * @return the certificates, or null if there are none
   */
  public Certificate[] getCertificates() {
    ensureDecoded();
    // An empty set gives null, not an empty array.
    return certificates_.isEmpty() ? null : certificates_.getCertificates();
  }

  /**
   * Returns the X.509 certificates.
   *
   * @return the X.509 certificates, or null if there are none
   */
  public X509Certificate[] getX509Certificates() {
    ensureDecoded();
    return certificates_.containsX509Certificates() ? certificates_.getX509Certificates() : null;
  }

  /**
   * Returns the attribute certificates.
   *
   * @return the attribute certificates, or null if there are none
   */
  public AttributeCertificate[] getAttributeCertificates() {
    ensureDecoded();
    return certificates_.containsAttributeCertificates() ? certificates_.getAttributeCertificates() : null;
  }

  /**
   * Returns the certificate set.
   *
   * @return the certificate set, or null if there are no certificates
   */
  public CertificateSet getCertificateSet() {
    ensureDecoded();
    return certificates_.isEmpty() ? null : certificates_;
  }

  /**
   * Replaces the certificate set.
   *
   * @param certSet the certificate set, or null for none
   */
  public void setCertificateSet(CertificateSet certSet) {
    // Null becomes an empty set, so the isEmpty checks elsewhere never see null.
    certificates_ = certSet == null ? new CertificateSet() : certSet;
  }

  /**
   * Adds CRLs; null is ignored.
   *
   * @param crls the CRLs
   */
  public void addCRLs(X509CRL[] crls) {
    if (crls != null) {
      crls_.addRevocationInfos(crls);
    }
  }

  /**
   * Replaces the CRLs.
   *
   * @param crls the CRLs
   */
  public void setCRLs(X509CRL[] crls) {
    crls_.setRevocationInfos(crls);
  }

  /**
   * Returns the X.509 CRLs.
   *
   * @return the CRLs, or null if there are none
   */
  public X509CRL[] getCRLs() {
    ensureDecoded();
    return crls_.containsX509CRLs() ? crls_.getX509CRLs() : null;
  }

  /**
   * Computes the version (RFC 5652, 5.1): 5 with other certificates or revocation infos, 4 with
   * version 2 attribute certificates, 3 with version 1 attribute certificates, a version 3
   * signer or content other than data, 1 otherwise.
   */
  private int computeVersion() {
    // Later checks override earlier ones. For example, data content with a version 3 signer and a
    // version 1 attribute certificate gives 3. Adding a version 2 attribute certificate gives 4,
    // and any other certificate or revocation info gives 5.
    int version = ObjectID.cms_data.equals(contentType_) ? 1 : 3;
    for (int i = 0; i < signerInfos_.size(); i++) {
      if (((SignerInfo) signerInfos_.elementAt(i)).getVersion() == 3) {
        version = 3;
      }
    }
    int attrCertType = certificates_.getAttributeCertificateType();
    version = attrCertType == 2 ? 4 : (attrCertType == 1 ? 3 : version);
    if (certificates_.containsOtherCertificates() || crls_.containsOtherRevocationInfos()) {
      version = 5;
    }
    return version;
  }

  /**
   * Calls the listener's beforeComputeSignature, signs every signer that has no signature yet
   * and calls the listener's afterComputeSignature.
   */
  private void computeSignatures() throws CMSException {
    if (sdsEncodeListener_ != null) {
      // Called before signing, so the listener can still add signers or attributes.
      sdsEncodeListener_.beforeComputeSignature(this);
    }
    for (int i = 0; i < signerInfos_.size(); i++) {
      ((SignerInfo) signerInfos_.elementAt(i)).calculateSignature();
    }
    if (sdsEncodeListener_ != null) {
      sdsEncodeListener_.afterComputeSignature(this);
    }
  }

  /**
   * Returns the content as bytes for an encoding in one piece, reading it through the digests.
   */
  byte[] getContentBytes() throws IOException {
    // The first call wraps the stream, so the bytes copied below also pass through every digest.
    if (getInputStream() == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    readAll(getInputStream(), out);
    return out.toByteArray();
  }

  /**
   * Returns the components before the encapsulated content info: version and digest
   * algorithms.
   */
  private ASN1Object[] header() {
    SET digestAlgorithms = new SET();
    for (int i = 0; i < digestAlgorithms_.size(); i++) {
      digestAlgorithms.addComponent(((AlgorithmID) digestAlgorithms_.elementAt(i)).toASN1Object());
    }
    // Computed at encoding time from the signers and certificates present then. version_ keeps
    // this value for toString.
    version_ = computeVersion();
    return new ASN1Object[] { new INTEGER(version_), digestAlgorithms };
  }

  /**
   * Returns the components after the encapsulated content info: certificates, CRLs and signer
   * infos.
   */
  private Vector trailer() throws CMSException {
    Vector trailer = new Vector();
    try {
      if (!certificates_.isEmpty()) {
        // The true flag gives implicit tagging, matching the [0] IMPLICIT read back in decodeRest.
        trailer.addElement(new CON_SPEC(0, certificates_.toASN1Object(), true));
      }
      if (!crls_.isEmpty()) {
        trailer.addElement(new CON_SPEC(1, crls_.toASN1Object(), true));
      }
      SET signerInfos = new SET();
      for (int i = 0; i < signerInfos_.size(); i++) {
        signerInfos.addComponent(((SignerInfo) signerInfos_.elementAt(i)).toASN1Object());
      }
      trailer.addElement(signerInfos);
    } catch (CodingException ex) {
      throw new CMSException(ex.getMessage());
    }
    return trailer;
  }

  /**
   * Returns the encapsulated content info over the given content (null: none).
   */
  private ASN1Object encapContentInfo(InputStream content) throws CMSException {
    // In explicit mode, or without content, the eContent field is omitted.
    EncapsulatedContentInfoStream encapContentInfo = (mode_ == IMPLICIT && content != null)
        ? new EncapsulatedContentInfoStream(content, contentType_) : new EncapsulatedContentInfoStream(contentType_);
    encapContentInfo.setBlockSize(blockSize_);
    return encapContentInfo.toASN1Object();
  }

  /**
   * Returns the SignedData as ASN.1 object, signing first. The content is read into memory;
   * {@link #writeTo(OutputStream) writeTo} streams it.
   *
   * @return the SignedData
   * @exception CMSException if signing or encoding fails
   */
  public ASN1Object toASN1Object() throws CMSException {
    byte[] content;
    try {
      // Must come before header(). The first getInputStream adds the listener's algorithms to
      // digestAlgorithms_, and reading the content fills the digests the signatures need.
      content = getContentBytes();
    } catch (IOException ex) {
      throw new CMSException("Error reading the content: " + ex.getMessage());
    }
    computeSignatures();
    // Indefinite length only with a positive block size, matching the block size given to the
    // content info.
    SEQUENCE signedData = new SEQUENCE(blockSize_ > 0);
    ASN1Object[] header = header();
    signedData.addComponent(header[0]);
    signedData.addComponent(header[1]);
    signedData.addComponent(encapContentInfo(content == null ? null : new ByteArrayInputStream(content)));
    Vector trailer = trailer();
    for (int i = 0; i < trailer.size(); i++) {
      signedData.addComponent((ASN1Object) trailer.elementAt(i));
    }
    return signedData;
  }

  /**
   * Writes the SignedData, signing it. With a block size above 0 the encoding is streamed with
   * indefinite lengths: the content is digested while written, then the listener is called, the
   * signatures are computed and the certificates, CRLs and signer infos follow. The digest
   * algorithms are written before the content, so a signer the listener adds must use one of
   * those of the other signers or of the listener.
   *
   * @param os the stream to write to
   * @exception IOException if writing fails
   * @exception CMSException if signing or encoding fails
   */
  public void writeTo(OutputStream os) throws IOException, CMSException {
    if (blockSize_ <= 0) {
      // With a block size of 0 or less the whole encoding is built in memory, content included.
      DerCoder.encodeTo(toASN1Object(), os);
      return;
    }
    // Wrapped before header() so the listener's digest algorithms are already in the SET that is
    // written.
    InputStream content = getInputStream();
    // SEQUENCE with indefinite length
    os.write(0x30);
    os.write(0x80);
    ASN1Object[] header = header();
    DerCoder.encodeTo(header[0], os);
    DerCoder.encodeTo(header[1], os);
    DerCoder.encodeTo(encapContentInfo(content), os);
    // explicit mode: the content has not been read by the encoding
    readAll(content, null);
    // Signing waits until the content has been read to its end, so the digests cover all of it.
    computeSignatures();
    Vector trailer = trailer();
    for (int i = 0; i < trailer.size(); i++) {
      DerCoder.encodeTo((ASN1Object) trailer.elementAt(i), os);
    }
    // end-of-contents
    os.write(0);
    os.write(0);
  }

  /**
   * Returns a string representation of this SignedData.
   *
   * @return the string representation
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this SignedData.
   *
   * @param detailed whether the signer infos are shown in full
   * @return the string representation
   */
  public String toString(boolean detailed) {
    StringBuffer buf = new StringBuffer();
    // Shows 1 until the object has been parsed or encoded.
    buf.append("Version: " + version_ + "\n");
    buf.append("DigestAlgorithms: " + digestAlgorithms_ + "\n");
    buf.append("EncapsulatedContentType: " + (contentType_ == null ? null : contentType_.getName()) + "\n");
    buf.append(certificates_.toString());
    buf.append(crls_.toString());
    buf.append("SignerInfos: " + signerInfos_.size() + "\n");
    // The detailed flag is checked in the loop condition, so without it no signer info is printed.
    for (int i = 0; detailed && i < signerInfos_.size(); i++) {
      Utils.printIndented(((SignerInfo) signerInfos_.elementAt(i)).toString(true), true, buf);
      buf.append("\n");
    }
    return buf.toString();
  }
}
