package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Streaming implementation of the CMS AuthenticatedData content type (RFC 5652, 9):
 * <pre>
 * AuthenticatedData ::= SEQUENCE {
 *   version CMSVersion,
 *   originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *   recipientInfos RecipientInfos,
 *   macAlgorithm MessageAuthenticationCodeAlgorithm,
 *   digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
 *   encapContentInfo EncapsulatedContentInfo,
 *   authAttrs [2] IMPLICIT AuthAttributes OPTIONAL,
 *   mac MessageAuthenticationCode,
 *   unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 * With a digest algorithm the mac is calculated over the authenticated attributes, which then
 * carry the digest of the content (message digest attribute), else over the content itself. A
 * recipient decodes the message, recovers the mac key with setupMac, reads the content from
 * getInputStream (after giving it with setInputStream when it is not encapsulated) and then
 * calls verifyMac.
 */
public class AuthenticatedDataStream implements ContentStream {

  /** The content type of AuthenticatedData. */
  public static final ObjectID contentType = ObjectID.cms_authData;

  /** Mode: the content is encapsulated. */
  public static final int IMPLICIT = 1;

  /** Mode: the content is not encapsulated (detached). */
  public static final int EXPLICIT = 2;

  /** The version. */
  protected int version;

  /** The optional originator info. */
  protected OriginatorInfo originatorInfo;

  /** The recipient infos (RecipientInfo). */
  protected Vector recipientInfos = new Vector();

  /** The mac algorithm. */
  protected AlgorithmID macEncryptionAlgorithm;

  /** The parameters of the mac algorithm, or null. */
  protected AlgorithmParameterSpec macParameter;

  /** The length of the generated mac key in bits, -1 for the default. */
  protected int macSize = -1;

  /** The mac key. */
  protected SecretKey macKey;

  /** Set while the mac key still has to be encrypted for every recipient. */
  protected boolean macCalculated;

  /** The mac. */
  protected byte[] mac;

  /** The digest algorithm, if authenticated attributes are used. */
  protected AlgorithmID digestAlgorithm;

  /** The type of the encapsulated content. */
  protected ObjectID encapsulatedContentType;

  /** The encapsulated content info. */
  protected EncapsulatedContentInfoStream encapsulatedContentInfo;

  /** The authenticated attributes. */
  protected AttributeContainer authenticatedAttributes = new AttributeContainer();

  /** The unauthenticated attributes. */
  protected AttributeContainer unauthenticatedAttributes = new AttributeContainer();

  /** The security provider, null for the default one. */
  protected SecurityProvider securityProvider;

  /** IMPLICIT or EXPLICIT. */
  protected int mode = IMPLICIT;

  /** Whether this object was decoded from an encoding. */
  protected boolean decoded;

  /** The stream the fields after the encapsulated content are read from. */
  protected DerInputStream derInputStream;

  /** The block size for indefinite-length encoding; not positive for definite lengths. */
  protected int blockSize = 2048;

  /** The content. */
  private InputStream inputStream;

  /** Digests the content read, when a digest algorithm is used. */
  private OutputStreamHashEngine hashEngine;

  /** Macs the content read, when no digest algorithm is used. */
  private OutputStreamMacEngine macEngine;

  /**
   * Creates an empty object.
   */
  protected AuthenticatedDataStream() {
  }

  /**
   * Creates an AuthenticatedDataStream for the content read from the given stream, with a new
   * mac key.
   *
   * @param contentType the type of the content
   * @param is the stream supplying the content
   * @param macAlgorithm the mac algorithm, e.g. AlgorithmID.hMAC_SHA256
   * @param macKeyLength the length of the mac key in bits, -1 for the default
   * @param macParameter the parameters of the mac algorithm, or null
   * @param digestAlgorithm the digest algorithm for authenticated attributes, or null
   * @param mode IMPLICIT or EXPLICIT
   * @exception NoSuchAlgorithmException if no mac key can be generated
   */
  public AuthenticatedDataStream(ObjectID contentType, InputStream is, AlgorithmID macAlgorithm,
      int macKeyLength, AlgorithmParameterSpec macParameter, AlgorithmID digestAlgorithm, int mode)
      throws NoSuchAlgorithmException {
    this();
    // Only IMPLICIT and EXPLICIT are accepted.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode);
    }
    encapsulatedContentType = contentType;
    inputStream = is;
    macEncryptionAlgorithm = macAlgorithm;
    macSize = macKeyLength;
    this.macParameter = macParameter;
    this.digestAlgorithm = digestAlgorithm;
    this.mode = mode;
    // The key is generated now so recipients can be set later. macCalculated marks it as not yet
    // encrypted for them.
    macKey = getProvider().generateKey(macAlgorithm, macKeyLength);
    macCalculated = true;
  }

  /**
   * Decodes an AuthenticatedData from the given stream, up to the encapsulated content.
   *
   * @param is the stream supplying the encoding
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not an AuthenticatedData
   */
  public AuthenticatedDataStream(InputStream is) throws IOException, CMSParsingException {
    this();
    decode(is);
  }

  /** Returns the provider set, else the default one. */
  private SecurityProvider getProvider() {
    return (securityProvider != null) ? securityProvider : SecurityProvider.getSecurityProvider();
  }

  /**
   * Decodes the AuthenticatedData (optionally inside a ContentInfo) up to the encapsulated
   * content; the fields after it are read when the mac is verified.
   *
   * @param is the stream supplying the encoding
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not an AuthenticatedData
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    // Makes getInputStream route the content through the digest or mac engine.
    decoded = true;
    DerInputStream in = ((is instanceof DerInputStream) ? (DerInputStream) is
        : new DerInputStream(is)).readSequence();
    // an OBJECT IDENTIFIER (tag 6) indicates a surrounding ContentInfo
    if (in.nextTag() == 6) {
      if (!in.readObjectID().equals(contentType)) {
        throw new CMSParsingException("Content type not AuthenticatedData!");
      }
      in = in.readContextSpecific().readSequence();
    }
    // notifyEOF continues on this stream at the field after the encapsulated content. That works
    // only once the content has been read to its end.
    derInputStream = in;
    version = in.readInteger().intValue();
    if (in.nextIsContextSpecific()) {
      if (in.readContextSpecific(16) != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag!");
      }
      originatorInfo = new OriginatorInfo(in);
    }
    recipientInfos = Util.getVector(RecipientInfo.parseRecipientInfos(in, securityProvider));
    macEncryptionAlgorithm = new AlgorithmID(in);
    if (in.nextIsContextSpecific()) {
      // Only tag [1] (the digest algorithm) may come here.
      if (in.readContextSpecific(16) != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag!");
      }
      digestAlgorithm = new AlgorithmID(in);
    }
    encapsulatedContentInfo = new EncapsulatedContentInfoStream(in);
    encapsulatedContentType = encapsulatedContentInfo.getContentType();
    inputStream = encapsulatedContentInfo.getContentInputStream();
    // With no encapsulated content the message is detached, and the content must be given with
    // setInputStream before it is read.
    mode = (inputStream != null) ? IMPLICIT : EXPLICIT;
  }

  /**
   * Reads the fields that follow the encapsulated content: the authenticated attributes, the
   * mac and the unauthenticated attributes.
   *
   * @exception IOException if the fields cannot be read
   */
  void notifyEOF() throws IOException {
    try {
      // A context-specific field before the mac is taken as the authenticated attributes; one
      // after it, as the unauthenticated ones.
      if (derInputStream.nextIsContextSpecific()) {
        derInputStream.readContextSpecific(17);
        authenticatedAttributes = new AttributeContainer(DerCoder.decode(derInputStream));
      }
      mac = derInputStream.readOctetString();
      if (derInputStream.nextIsContextSpecific()) {
        derInputStream.readContextSpecific(17);
        unauthenticatedAttributes = new AttributeContainer(DerCoder.decode(derInputStream));
      }
    } catch (CodingException ex) {
      throw new IOException("Error parsing AuthenticatedData: " + ex.getMessage());
    }
  }

  /**
   * Recovers the mac key from the recipient info at the given index.
   *
   * @param recipientKey the recipient's key (private key, KEK, ...)
   * @param recipientInfoIndex the index of the recipient info
   * @exception InvalidKeyException if the key does not fit
   * @exception CMSException if the mac key cannot be recovered
   */
  public void setupMac(Key recipientKey, int recipientInfoIndex)
      throws InvalidKeyException, CMSException {
    RecipientInfo recipientInfo = (RecipientInfo) recipientInfos.elementAt(recipientInfoIndex);
    // The recovered key gets the mac algorithm's implementation name as its algorithm.
    macKey = recipientInfo.decryptKey(recipientKey, null,
        macEncryptionAlgorithm.getImplementationName());
  }

  /**
   * Returns the content. Of a decoded message it is digested (or mac'ed) while read, so it has
   * to be read to its end before verifyMac is called; for mac'ing, setupMac comes first.
   *
   * @return the content, or null if not (yet) given
   */
  public InputStream getInputStream() {
    // Wraps only once, since an engine exists after the first call. Without a digest algorithm the
    // mac engine takes the macKey held now, so setupMac has to come first.
    if (decoded && inputStream != null && hashEngine == null && macEngine == null) {
      try {
        // A null SET means nothing is added to the attributes of a decoded message while it is
        // read.
        inputStream = digest(inputStream, null);
      } catch (GeneralSecurityException ex) {
        throw new CMSRuntimeException("Cannot process content: " + ex);
      }
    }
    return inputStream;
  }

  /**
   * Sets the content (of a decoded message whose content is not encapsulated).
   *
   * @param is the content stream
   */
  public void setInputStream(InputStream is) {
    inputStream = is;
  }

  /**
   * Reads the whole content.
   *
   * @return the content, or null if not given
   */
  public byte[] getContent() {
    InputStream is = getInputStream();
    try {
      return (is == null) ? null : is.readAllBytes();
    } catch (IOException ex) {
      throw new CMSRuntimeException("Error reading content: " + ex.getMessage());
    }
  }

  /**
   * Sets the content.
   *
   * @param content the content
   */
  public void setContent(byte[] content) {
    setInputStream(new ByteArrayInputStream(content));
  }

  /**
   * Passes what is read from the given stream on to the hash engine (with a digest algorithm)
   * or else the mac engine; at its end the authenticated attributes, if a SET is given for them,
   * get the message digest.
   */
  private InputStream digest(InputStream is, final SET authSet) throws GeneralSecurityException {
    final OutputStream sink;
    if (digestAlgorithm != null) {
      // Only the digest or mac state matters; the bytes written are discarded.
      hashEngine = getProvider().getOutputStreamHashEngine(digestAlgorithm, new NullOutputStream());
      sink = hashEngine.getOutputStream();
    } else {
      macEngine = getProvider().getOutputStreamMacEngine(macEncryptionAlgorithm, macKey,
          macParameter, new NullOutputStream());
      sink = macEngine.getOutputStream();
    }
    return new FilterInputStream(is) {
      public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : b[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A zero-byte read feeds nothing.
        if (n > 0) {
          sink.write(b, off, n);
        } else if (n == -1 && authSet != null && authSet.countComponents() == 0) {
          addMessageDigest(authSet);
        }
        return n;
      }
    };
  }

  /** Adds the digest of the content read to the authenticated attributes, and them to the SET. */
  private void addMessageDigest(SET authSet) throws IOException {
    try {
      // A message digest attribute set by the caller is kept as is. Only a missing one is computed
      // from the content.
      if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
        authenticatedAttributes.addAttribute(
            new Attribute(new CMSMessageDigest(hashEngine.getHash())));
      }
      SET attributes = authenticatedAttributes.toAsn1SET(true);
      for (int i = 0; i < attributes.countComponents(); i++) {
        // The SET is already part of the structure being written. Filling it here at the content's
        // end completes the [2] field before the encoder reaches it.
        authSet.addComponent(attributes.getComponentAt(i));
      }
    } catch (CodingException ex) {
      throw new IOException("Cannot create authenticated attributes: " + ex.getMessage());
    }
  }

  /**
   * Returns the digest carried in the message digest authenticated attribute.
   *
   * @return the digest
   * @exception CMSException if the attribute is missing or cannot be parsed
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    Attribute attribute = authenticatedAttributes.getAttribute(CMSMessageDigest.oid);
    try {
      AttributeValue value = (attribute != null) ? attribute.getAttributeValue() : null;
      if (value != null) {
        // The value stays undecoded when CMSMessageDigest was not registered, so it is rebuilt
        // from its ASN.1 form.
        return ((value instanceof CMSMessageDigest) ? (CMSMessageDigest) value
            : new CMSMessageDigest(value.toASN1Object())).getDigest();
      }
    } catch (CodingException ex) {
      throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
    }
    throw new CMSException("Message digest not included in authenticated attributes!");
  }

  /**
   * Verifies the mac of a decoded message whose content was read to its end through
   * getInputStream.
   *
   * @return true if the mac (and the message digest, with authenticated attributes) match
   * @exception CMSMacException if the mac cannot be calculated
   */
  public boolean verifyMac() throws CMSMacException {
    try {
      if (mac == null) {
        // notifyEOF runs only here, not at the end of the content stream. The content must have
        // been read to its end, or the fields are read from the middle of it.
        notifyEOF();
      }
      if (digestAlgorithm == null) {
        // Without a digest algorithm the mac covers the content itself, as fed to macEngine while
        // it was read.
        return CryptoUtils.equalsBlock(mac, macEngine.getMac());
      }
      // The content digest is compared with the attribute first. The mac over the DER-encoded
      // attributes is computed only if the digests match.
      return CryptoUtils.equalsBlock(hashEngine.getHash(), getAuthenticatedDigest())
          && CryptoUtils.equalsBlock(mac, getProvider().calculateMac(macEncryptionAlgorithm, macKey,
              macParameter, DerCoder.encode(authenticatedAttributes.toAsn1SET(false))));
    } catch (Exception ex) {
      // A content never read through getInputStream leaves the engines null, and the resulting
      // exception is also reported here.
      throw new CMSMacException("Cannot verify mac: " + ex);
    }
  }

  /**
   * Sets the recipients.
   *
   * @param recipientInfos the recipient infos
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    this.recipientInfos = Util.getVector(recipientInfos);
  }

  /**
   * Returns the recipient infos.
   *
   * @return the recipient infos
   */
  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] infos = new RecipientInfo[recipientInfos.size()];
    recipientInfos.copyInto(infos);
    return infos;
  }

  /**
   * Sets the authenticated attributes; a digest algorithm must be set. The message digest
   * attribute is added when the message is encoded.
   *
   * @param attributes the attributes
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    // Null gives an empty set. The attributes are encoded only when a digest algorithm is set;
    // otherwise they are dropped.
    authenticatedAttributes = new AttributeContainer(attributes);
  }

  /**
   * Returns the authenticated attributes (of a decoded message after its mac was verified).
   *
   * @return the authenticated attributes
   */
  public Attribute[] getAuthenticatedAttributes() {
    // For a decoded message this is empty until verifyMac has read the trailing fields.
    return authenticatedAttributes.toArray();
  }

  /**
   * Returns the mac.
   *
   * @return the mac, or null if not yet known
   */
  public byte[] getMac() {
    return mac;
  }

  /**
   * Returns the block size.
   *
   * @return the block size
   */
  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Sets the block size; a positive one selects indefinite-length encoding with the content in
   * chunks of that size.
   *
   * @param blockSize the block size
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * Returns the content type of AuthenticatedData.
   *
   * @return the content type
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Returns the ASN.1 structure, using the block size of this object.
   *
   * @return the ASN.1 structure
   * @exception CMSException if the structure cannot be created
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize);
  }

  /**
   * Returns the ASN.1 structure of a new message. The mac key is encrypted for every recipient;
   * the content is digested (or mac'ed) while it is written, and the authenticated attributes
   * and the mac that follow it are completed then.
   *
   * @param blockSize the block size, not positive for the one of this object
   * @return the ASN.1 structure
   * @exception CMSException if the structure cannot be created
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    int bs = (blockSize > 0) ? blockSize : this.blockSize;
    if (recipientInfos.size() == 0) {
      throw new CMSException("No recipients specified!");
    }
    try {
      // True only after the generating constructor. Clearing it keeps repeated encodings from
      // encrypting the key again.
      if (macCalculated) {
        for (Enumeration e = recipientInfos.elements(); e.hasMoreElements(); ) {
          ((RecipientInfo) e.nextElement()).encryptKey(macKey);
        }
        macCalculated = false;
      }
      SEQUENCE seq = new SEQUENCE(bs > 0);
      seq.addComponent(new INTEGER(version));
      if (originatorInfo != null && !originatorInfo.isEmpty()) {
        seq.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
      }
      seq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
      seq.addComponent(macEncryptionAlgorithm.toASN1Object(false));
      if (digestAlgorithm != null) {
        seq.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
      }
      // with a digest algorithm, the attributes are filled in when the content has been read
      final SET authSet = (digestAlgorithm != null) ? new SET() : null;
      // For a new message the engine is built here; without a digest algorithm it uses the mac key
      // generated in the constructor.
      InputStream content = digest(inputStream, authSet);
      if (mode == EXPLICIT) {
        // A detached content is read completely now, so its digest or mac and the attributes are
        // ready before encoding. It is then left out of the encoding.
        Utils.copyStream(content, new NullOutputStream(), null);
        content = null;
      }
      // A null content gives an EncapsulatedContentInfo without content.
      encapsulatedContentInfo = new EncapsulatedContentInfoStream(content, encapsulatedContentType);
      encapsulatedContentInfo.setBlockSize(bs);
      seq.addComponent(encapsulatedContentInfo.toASN1Object());
      if (authSet != null) {
        // The SET is still empty here when the content is encapsulated; it is filled once the
        // content has been written.
        seq.addComponent(new CON_SPEC(2, authSet, true));
      }
      // the mac is known only once the content has been written
      seq.addComponent(new OCTET_STRING(new InputStream() {
        private InputStream macStream;

        public int read() throws IOException {
          if (macStream == null) {
            try {
              // With a digest algorithm the mac covers the DER encoding of the filled attribute
              // SET; otherwise it is the mac of the content itself.
              mac = (authSet == null) ? macEngine.getMac() : getProvider().calculateMac(
                  macEncryptionAlgorithm, macKey, macParameter, DerCoder.encode(authSet));
            } catch (Exception ex) {
              throw new IOException("Mac calculation error: " + ex);
            }
            macStream = new ByteArrayInputStream(mac);
          }
          return macStream.read();
        }
      }));
      // The unauthenticated attributes are written only when there is at least one.
      if (unauthenticatedAttributes.size() > 0) {
        seq.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
      }
      return seq;
    } catch (CMSException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Cannot create AuthenticatedData: " + ex);
    }
  }

  /**
   * Writes the encoding to the given stream, streaming the content when a block size is set.
   *
   * @param os the stream to write to
   * @exception IOException if writing fails
   */
  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Returns a string description of this object.
   *
   * @return a string description
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string description of this object.
   *
   * @param detailed not used
   * @return a string description
   */
  public String toString(boolean detailed) {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: " + version + "\n");
    buf.append("RecipientInfos: " + recipientInfos.size() + "\n");
    buf.append("MacAlgorithm: " + macEncryptionAlgorithm + "\n");
    if (digestAlgorithm != null) {
      buf.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    }
    buf.append("EncapsulatedContentType: " + encapsulatedContentType + ((mode == IMPLICIT)
        ? ", content included\n" : ", no content\n"));
    buf.append("Mac: " + ((mac != null) ? mac.length + " bytes" : "not yet known") + "\n");
    return buf.toString();
  }
}
