package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Streaming implementation of the CMS AuthEnvelopedData content type (RFC 5083):
 * <pre>
 * AuthEnvelopedData ::= SEQUENCE {
 *   version CMSVersion,
 *   originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *   recipientInfos RecipientInfos,
 *   authEncryptedContentInfo EncryptedContentInfo,
 *   authAttrs [1] IMPLICIT AuthAttributes OPTIONAL,
 *   mac MessageAuthenticationCode,
 *   unauthAttrs [2] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 * The content is encrypted with an authenticated cipher (AES-GCM or AES-CCM); the DER encoding
 * of the authenticated attributes is its additional authenticated data and its tag is the mac.
 * A recipient decodes the message, calls one of the setupCipher methods to recover the content
 * encryption key and reads the decrypted content from getInputStream; the mac is checked when
 * the end of the content is read.
 */
public class AuthEnvelopedDataStream implements ContentStream {

  /** The content type of AuthEnvelopedData. */
  public static final ObjectID contentType = ContentInfoStream.authEnvelopedDataOid;

  /** The version, always 0. */
  protected int version;

  /** The optional originator info. */
  protected OriginatorInfo originatorInfo;

  /** The recipient infos (RecipientInfo). */
  protected Vector recipientInfos = new Vector();

  /** The authenticated-encrypted content. */
  protected EncryptedContentInfoStream encryptedContentInfo;

  /** The content encryption algorithm. */
  protected AlgorithmID contentEncryptionAlgorithm;

  /** The authenticated attributes, or null. */
  protected Attribute[] authenticatedAttributes;

  /** The unauthenticated attributes, or null. */
  protected Attribute[] unauthenticatedAttributes;

  /** The mac (the cipher's authentication tag). */
  protected byte[] mac;

  /** The security provider, null for the default one. */
  protected SecurityProvider securityProvider;

  /** The length of the mac in bytes; not positive for the algorithm's default. */
  protected int macSize = -1;

  /** The size of the content to encrypt, -1 if not known in advance. */
  protected long contentSize = -1;

  /** The block size for indefinite-length encoding; not positive for definite lengths. */
  protected int blockSize = 2048;

  /** The content encryption key, generated on the first encoding. */
  protected SecretKey symmetricKey;

  /** The stream the fields after the encrypted content are read from. */
  DerInputStream derInputStream;

  /**
   * Creates an empty object.
   */
  protected AuthEnvelopedDataStream() {
  }

  /**
   * Creates an AuthEnvelopedDataStream encrypting the content read from the given stream.
   *
   * @param contentType the type of the content
   * @param is the stream supplying the content
   * @param contentEncryptionAlgorithm the authenticated cipher, e.g. CMSAlgorithmID.aes128_CCM
   * @param macLength the mac length in bytes, not positive for the default
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream is,
      AlgorithmID contentEncryptionAlgorithm, int macLength) {
    this();
    encryptedContentInfo = new EncryptedContentInfoStream(contentType, is);
    encryptedContentInfo.setAuthenticated(true);
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    macSize = macLength;
  }

  /**
   * Decodes an AuthEnvelopedData from the given stream, up to the encrypted content.
   *
   * @param is the stream supplying the encoding
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not an AuthEnvelopedData
   */
  public AuthEnvelopedDataStream(InputStream is) throws IOException, CMSParsingException {
    this();
    decode(is);
  }

  /**
   * Decodes the AuthEnvelopedData (optionally inside a ContentInfo) up to the encrypted content;
   * the fields after it are read when the end of the content is reached.
   *
   * @param is the stream supplying the encoding
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is not an AuthEnvelopedData
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    // A DerInputStream passed in is used as it is, so the caller's stream and its position are
    // shared rather than wrapped again.
    DerInputStream in = ((is instanceof DerInputStream) ? (DerInputStream) is
        : new DerInputStream(is)).readSequence();
    // an OBJECT IDENTIFIER (tag 6) indicates a surrounding ContentInfo
    if (in.nextTag() == 6) {
      if (!in.readObjectID().equals(contentType)) {
        throw new CMSParsingException("Content type not AuthEnvelopedData!");
      }
      in = in.readContextSpecific().readSequence();
    }
    version = in.readInteger().intValue();
    if (in.nextIsContextSpecific()) {
      // Only tag [0] (OriginatorInfo) may come before the recipient infos.
      if (in.readContextSpecific(16) != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag!");
      }
      originatorInfo = new OriginatorInfo(in);
    }
    // When called from the constructor, securityProvider is still null here, so the default
    // provider is used.
    recipientInfos = Util.getVector(RecipientInfo.parseRecipientInfos(in, securityProvider));
    // Kept so that notifyEOF can go on reading the fields after the encrypted content from this
    // same stream once the content has been consumed.
    derInputStream = in;
    decodeEncryptedContent(in);
  }

  /**
   * Decodes the EncryptedContentInfo, whose content stays a stream; the fields after it are read
   * by notifyEOF as soon as the end of the content is read.
   *
   * @param in the stream positioned at the EncryptedContentInfo
   * @exception IOException if reading fails
   * @exception CMSParsingException if the EncryptedContentInfo cannot be decoded
   */
  void decodeEncryptedContent(DerInputStream in) throws IOException, CMSParsingException {
    encryptedContentInfo = new EncryptedContentInfoStream();
    encryptedContentInfo.setSecurityProvider(securityProvider);
    encryptedContentInfo.setAuthenticated(true);
    encryptedContentInfo.decode(in);
    contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
    // Without a content stream there is nothing to wait for, so the trailing fields are read at
    // once and the mac is already known when setupCipher runs.
    if (encryptedContentInfo.inputStream == null) {
      notifyEOF();
    } else {
      // Otherwise the trailing fields can only be read after the last content byte, so the end of
      // the stream triggers notifyEOF.
      encryptedContentInfo.inputStream = new EOFNotifier(encryptedContentInfo.inputStream);
    }
  }

  /**
   * Reads the fields that follow the encrypted content: the authenticated attributes, the mac
   * and the unauthenticated attributes. A cipher already set up for decryption gets the
   * attributes as additional authenticated data and the mac, before its final step.
   *
   * @exception IOException if the fields cannot be read
   */
  void notifyEOF() throws IOException {
    try {
      // The fields are read in the order of the structure: the optional [1] attributes, the
      // required mac, then the optional [2] attributes.
      authenticatedAttributes = readAttributes(1);
      mac = ((OCTET_STRING) DerCoder.decode(derInputStream)).getWholeValue();
      unauthenticatedAttributes = readAttributes(2);
    } catch (CodingException ex) {
      throw new IOException("Error parsing AuthEnvelopedData: " + ex);
    } catch (ClassCastException ex) {
      // A mac that is not an OCTET STRING fails the cast and is reported as an IOException, like
      // any other parsing error.
      throw new IOException("Error parsing AuthEnvelopedData: " + ex);
    }
    // This applies only when setupCipher ran before the end of the content (streamed case). The
    // cipher then gets the AAD and the tag here, before the EOF reaches its final step.
    if (encryptedContentInfo.cipher_ instanceof MacAADEngine) {
      MacAADEngine engine = (MacAADEngine) encryptedContentInfo.cipher_;
      engine.setAdditionalAuthData(getAdditionalAuthData());
      engine.setMac(mac);
    }
  }

  /** Reads the optional IMPLICIT [tag] SET OF Attribute that comes next, or returns null. */
  private Attribute[] readAttributes(int tag) throws IOException, CodingException {
    if (!derInputStream.nextIsContextSpecific()) {
      return null;
    }
    // The returned tag number must equal the expected one. 17 is the universal SET tag that the
    // implicit tag stands in for.
    if (derInputStream.readContextSpecific(17) != tag) {
      throw new CodingException("Unexpected attributes tag");
    }
    return AttributeContainer.parseAttributes(DerCoder.decode(derInputStream));
  }

  /**
   * Returns the additional authenticated data: the DER encoding of the authenticated attributes
   * (with the SET OF tag), or null if there are none.
   */
  private byte[] getAdditionalAuthData() throws IOException {
    // Null and empty both give no AAD. The encoder also leaves out an empty attribute set, so both
    // sides agree.
    if (authenticatedAttributes == null || authenticatedAttributes.length == 0) {
      return null;
    }
    try {
      // The AAD carries the universal SET OF tag, not the [1] tag the attributes have in the
      // message. Sender and recipient must both encode it this way or the tag check fails.
      return DerCoder.encode(ASN.createSetOf(authenticatedAttributes));
    } catch (CodingException ex) {
      throw new IOException("Cannot encode authenticated attributes: " + ex.getMessage());
    }
  }

  /** Says whether the content encryption algorithm is AES-CCM (else AES-GCM). */
  private boolean isCcm() {
    // Only an implementation name containing "/CCM" (any case) selects CCM. Any other algorithm is
    // treated as GCM.
    return contentEncryptionAlgorithm.getImplementationName().toUpperCase().contains("/CCM");
  }

  /**
   * Says whether the given value is positive (block and mac sizes: zero counts as not set).
   */
  boolean isPositive(int value) {
    return value > 0;
  }

  /**
   * Recovers the content encryption key from the recipient info at the given index and sets
   * up the cipher for decrypting the content.
   *
   * @param recipientKey the recipient's key (private key, KEK, ...)
   * @param recipientInfoIndex the index of the recipient info
   * @exception InvalidKeyException if the key does not fit
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception CMSException if the key cannot be recovered or the content not decrypted
   */
  public void setupCipher(Key recipientKey, int recipientInfoIndex)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    RecipientInfo recipientInfo = (RecipientInfo) recipientInfos.elementAt(recipientInfoIndex);
    // The recovered key is given the algorithm name "AES", which both supported ciphers use.
    setupCipher(recipientInfo.decryptKey(recipientKey, null, "AES"));
  }

  /**
   * Sets up the cipher for decrypting the content with the given content encryption key. With
   * the content already read (AuthEnvelopedData) it is decrypted and its mac checked now.
   *
   * @param cek the content encryption key
   * @exception InvalidKeyException if the key does not fit
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception CMSException if the parameters are wrong or the mac does not match
   */
  public void setupCipher(Key cek)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    try {
      ASN1Object params = contentEncryptionAlgorithm.getParameter();
      // Component 0 is the nonce. The optional component 1 is the ICV (mac) length, which defaults
      // to 12 bytes as for GCMParameters and CCMParameters.
      byte[] nonce = (byte[]) params.getComponentAt(0).getValue();
      boolean ccm = isCcm();
      int macLength = (params.countComponents() > 1)
          ? ((BigInteger) params.getComponentAt(1).getValue()).intValue() : 12;
      AlgorithmParameterSpec spec;
      if (mac != null) {
        // A tag whose length differs from the declared one is rejected before any decryption.
        if (mac.length != macLength) {
          throw new CMSMacException("Mac length " + mac.length + " does not match the parameters!");
        }
        spec = ccm ? new CCMCMSParameterSpec(nonce, mac) : new GCMParameterSpec(nonce, mac);
      } else {
        // streamed: the mac is read after the content and then handed to the cipher
        spec = ccm ? new CCMCMSParameterSpec(nonce, macLength)
            : new GCMParameterSpec(nonce, macLength);
      }
      // When the mac is not read yet, authenticatedAttributes is still null here, so no AAD is
      // set. notifyEOF hands it to the engine later.
      encryptedContentInfo.setAdditionalAuthData(getAdditionalAuthData());
      encryptedContentInfo.setupCipher(cek, spec);
    } catch (InvalidAlgorithmParameterException ex) {
      // Parameter rejection is reported as a mac failure. With the content and the tag already
      // present, a tag mismatch can surface at this point.
      throw new CMSMacException("Cannot decrypt content: " + ex.getMessage());
    } catch (CodingException ex) {
      throw new CMSException("Invalid content encryption parameters: " + ex);
    } catch (IOException ex) {
      throw new CMSException("Invalid content encryption parameters: " + ex);
    } catch (RuntimeException ex) {
      // Catches the ClassCastException or NullPointerException caused by parameters lacking the
      // nonce or having unexpected types.
      throw new CMSException("Invalid content encryption parameters: " + ex);
    }
  }

  /**
   * Returns the decrypted content; setupCipher must have been called. Reading it to the end
   * checks the mac (an IOException if it does not match).
   *
   * @return the decrypted content, or null if there is none
   */
  public InputStream getInputStream() {
    return encryptedContentInfo.getInputStream();
  }

  /**
   * Sets the stream supplying the content to encrypt.
   *
   * @param is the content stream
   */
  public void setInputStream(InputStream is) {
    encryptedContentInfo.setInputStream(is);
  }

  /**
   * Reads the whole decrypted content.
   *
   * @return the decrypted content, or null if there is none
   */
  public byte[] getContent() {
    InputStream is = getInputStream();
    try {
      // Reading to the end triggers notifyEOF and the mac check. A mismatch arrives as an
      // IOException and is rethrown unchecked.
      return (is == null) ? null : is.readAllBytes();
    } catch (IOException ex) {
      throw new CMSRuntimeException("Error reading content: " + ex.getMessage());
    }
  }

  /**
   * Sets the recipients; the content encryption key is encrypted for them on the next encoding.
   *
   * @param recipientInfos the recipient infos
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // This takes effect only before the first encoding. The content key is encrypted for the
    // recipients just once, in toASN1Object.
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
   * Sets the authenticated attributes, authenticated (not encrypted) together with the content.
   *
   * @param attributes the attributes
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes = attributes;
  }

  /**
   * Returns the mac (of a decoded message only after its content was read; of a new one after it
   * was encoded).
   *
   * @return the mac, or null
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
   * Returns the content type of AuthEnvelopedData.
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
   * Returns the ASN.1 structure. On the first call the content encryption key is generated, the
   * cipher set up with the authenticated attributes as additional authenticated data, and the
   * key encrypted for every recipient. A streamed content is encrypted while the structure is
   * written, and its mac taken from the cipher after it.
   *
   * @param blockSize the block size, not positive for the one of this object
   * @return the ASN.1 structure
   * @exception CMSException if the structure cannot be created
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A non-positive argument falls back to the field. A non-positive field then selects
    // definite-length encoding.
    int bs = isPositive(blockSize) ? blockSize : this.blockSize;
    if (recipientInfos.size() == 0) {
      throw new CMSException("No recipients specified!");
    }
    try {
      // Runs at most once. Afterwards symmetricKey is set, so repeated encodings reuse the key,
      // nonce and encrypted recipient keys.
      if (symmetricKey == null && mac == null && encryptedContentInfo.cipher_ == null) {
        AlgorithmParameterSpec spec = null;
        // With a non-positive macSize the spec stays null, and nonce and tag length are left to
        // the cipher setup.
        if (isPositive(macSize)) {
          // A 12-byte nonce fits GCM and the 7 to 13 byte nonce range of CCM.
          byte[] nonce = new byte[12];
          SecurityProvider p = (securityProvider != null) ? securityProvider
              : SecurityProvider.getSecurityProvider();
          p.getSecureRandom().nextBytes(nonce);
          spec = isCcm() ? new CCMCMSParameterSpec(nonce, macSize)
              : new GCMParameterSpec(nonce, macSize);
        }
        encryptedContentInfo.setSecurityProvider(securityProvider);
        // The AAD is fixed here, so authenticated attributes changed after the first encoding no
        // longer match the tag.
        encryptedContentInfo.setAdditionalAuthData(getAdditionalAuthData());
        symmetricKey = encryptedContentInfo.setupCipher(contentEncryptionAlgorithm, -1, spec);
        // The identifier is taken back from the content info so the encoded algorithm is the one
        // the cipher was set up with.
        contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
        for (Enumeration e = recipientInfos.elements(); e.hasMoreElements(); ) {
          ((RecipientInfo) e.nextElement()).encryptKey(symmetricKey);
        }
      }
      if (mac == null) {
        // known once the content is encrypted, which an in-memory content is by now
        mac = encryptedContentInfo.getMac();
      }
      // A positive block size makes this SEQUENCE use indefinite length.
      ConstructedType seq = new SEQUENCE(bs > 0);
      seq.addComponent(new INTEGER(version));
      if (originatorInfo != null && !originatorInfo.isEmpty()) {
        seq.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
      }
      seq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
      encryptedContentInfo.setBlockSize(bs);
      seq.addComponent(encryptedContentInfo.toASN1Object());
      if (authenticatedAttributes != null && authenticatedAttributes.length > 0) {
        seq.addComponent(new CON_SPEC(1, ASN.createSetOf(authenticatedAttributes), true));
      }
      // a streamed content is encrypted only while it is written, so its mac is read after it
      seq.addComponent((mac != null) ? new OCTET_STRING(mac) : new OCTET_STRING(new InputStream() {
        private InputStream macStream;

        public int read() throws IOException {
          if (macStream == null) {
            // Read lazily when the encoder reaches this field, after the content has passed the
            // cipher. Storing it in mac also makes getMac work after the encoding.
            if ((mac = encryptedContentInfo.getMac()) == null) {
              throw new IOException("Mac not available!");
            }
            macStream = new ByteArrayInputStream(mac);
          }
          // Returns -1 once all mac bytes are read, which ends the OCTET STRING.
          return macStream.read();
        }
      }));
      if (unauthenticatedAttributes != null && unauthenticatedAttributes.length > 0) {
        seq.addComponent(new CON_SPEC(2, ASN.createSetOf(unauthenticatedAttributes), true));
      }
      return seq;
    } catch (CMSException ex) {
      // A CMSException passes through unchanged; any other exception is wrapped in one.
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Cannot create AuthEnvelopedData: " + ex);
    }
  }

  /**
   * Writes the encoding to the given stream, streaming the content through the cipher when a
   * block size is set.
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
    buf.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm + "\n");
    if (authenticatedAttributes != null) {
      buf.append("Authenticated attributes: " + authenticatedAttributes.length + "\n");
    }
    buf.append("Mac: " + ((mac != null) ? mac.length + " bytes" : "not yet known") + "\n");
    return buf.toString();
  }

  /**
   * Calls notifyEOF when the end of the encrypted content is read, before reporting it.
   */
  private final class EOFNotifier extends FilterInputStream {

    private boolean eof;

    EOFNotifier(InputStream in) {
      super(in);
    }

    public int read() throws IOException {
      byte[] b = new byte[1];
      // Single-byte reads go through the array read so EOF is detected in one place. The & 0xff
      // keeps byte 0xFF from being taken as -1.
      return (read(b, 0, 1) == -1) ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      // The flag makes notifyEOF run only once, even if -1 is read repeatedly. A second call would
      // try to parse the trailing fields again.
      if (n == -1 && !eof) {
        eof = true;
        // Runs before -1 is passed up, so the trailing fields are known and handed to the cipher
        // before the reader sees the end.
        notifyEOF();
      }
      return n;
    }
  }
}
