/*
 * Streams a CMS AuthenticatedData structure in BER with indefinite lengths. Content written to
 * this stream passes through a hash or MAC engine; in IMPLICIT mode it also goes into the
 * encoding, and in EXPLICIT mode it is only processed. The header is written lazily on the first
 * write, flush or close, so recipients and originator info must be set before then. close writes
 * the end-of-contents markers, the authenticated attributes, the MAC and the unauthenticated
 * attributes. With a digest algorithm the content is hashed and the MAC covers the DER-encoded
 * authenticated attributes; otherwise the MAC covers the content directly.
 */
package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class AuthenticatedDataOutputStream extends OutputStream {
  private static boolean debugMode = false;

  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;
  /**
   * IMPLICIT puts the content bytes into the encoding; EXPLICIT sends them to a NullOutputStream,
   * so they are only hashed or MACed.
   */
  private int mode = IMPLICIT;
  /**
   * Stays 0 unless setOriginatorInfo raises it to 1 or 3.
   */
  private int version = 0;
  private OriginatorInfo originatorInfo;
  private Vector recipientInfos = new Vector();
  private AlgorithmID macAlgorithm;
  private AlgorithmParameterSpec macParameters;
  /**
   * initMac sets only one of macEngine and hashEngine, choosing by whether digestAlgorithm is
   * null.
   */
  private OutputStreamMacEngine macEngine;
  private int keySize;
  private AlgorithmID digestAlgorithm;
  private OutputStreamHashEngine hashEngine;
  private ObjectID contentType;
  private OutputStream content;
  /**
   * Head of the stream chain that write feeds: the engine's stream, which wraps the
   * DataOutputStream or NullOutputStream.
   */
  private OutputStream outputStream;
  /**
   * Guards writeHeader so the header bytes are emitted exactly once.
   */
  private boolean headerWritten;
  private boolean passThroughClose = true;
  private AttributeContainer authenticatedAttributes = new AttributeContainer();
  /**
   * Null until close computes it, unless the ready-MAC constructor supplied it.
   */
  private byte[] mac;
  private AttributeContainer unauthenticatedAttributes = new AttributeContainer();
  private SecretKey macKey;
  private SecurityProvider securityProvider;
  boolean keyGenerated;
  /**
   * Set only by the ready-MAC constructor; it stops setAuthenticatedAttributes from discarding the
   * supplied MAC.
   */
  boolean macProvided = false;
  private boolean closed;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  private AuthenticatedDataOutputStream() {
  }

  /**
   * Delegates with no digest algorithm and a null provider, so
   * SecurityProvider.getSecurityProvider() is used when the key and engine are created.
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, 
                                       OutputStream content, 
                                       AlgorithmID macAlgorithm, 
                                       int keySize, 
                                       AlgorithmParameterSpec macParameters, 
                                       int mode)
    throws NoSuchAlgorithmException {
    this(contentType, content, macAlgorithm, keySize, macParameters, null, mode, null);
  }

  public AuthenticatedDataOutputStream(ObjectID contentType, 
                                       OutputStream content, 
                                       AlgorithmID macAlgorithm, 
                                       int keySize, 
                                       AlgorithmParameterSpec macParameters, 
                                       int mode, 
                                       SecurityProvider securityProvider)
    throws NoSuchAlgorithmException {
    this(contentType, content, macAlgorithm, keySize, macParameters, null, mode, securityProvider);
  }

  /**
   * Uses the default provider; a non-null digest algorithm means the MAC will later be computed
   * over authenticated attributes.
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, 
                                       OutputStream content, 
                                       AlgorithmID macAlgorithm, 
                                       int keySize, 
                                       AlgorithmParameterSpec macParameters, 
                                       AlgorithmID digestAlgorithm, 
                                       int mode)
    throws NoSuchAlgorithmException {
    this(contentType, content, macAlgorithm, keySize, macParameters, digestAlgorithm, mode, null);
  }

  /**
   * Creates an AuthenticatedDataOutputStream object, generates the Mac key and initializes the
   * Mac (or digest) engine if an output stream is given.
   *
   * @param contentType the content type 
   * @param content the stream to which the encoding is written
   * @param macAlgorithm the Mac algorithm
   * @param keySize size of the Mac key
   * @param macParameters additional Mac parameters
   * @param digestAlgorithm the digest algorithm, if authenticated attributes are used
   * @param mode <b>IMPLICIT</b> if the content is included, <b>EXPLICIT</b> if not
   * @param securityProvider the security provider to be used
   *
   * @exception NoSuchAlgorithmException if the necessary algorithm is not available.
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, 
                                       OutputStream content, 
                                       AlgorithmID macAlgorithm, 
                                       int keySize, 
                                       AlgorithmParameterSpec macParameters, 
                                       AlgorithmID digestAlgorithm, 
                                       int mode, 
                                       SecurityProvider securityProvider)
    throws NoSuchAlgorithmException {

    this();
    if (contentType == null) {
      throw new NullPointerException("Encapsulated content type must not be null!");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Mac algorithm must not be null!");
    }
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT +" (explicit)");
    }

    this.contentType = contentType;
    this.content = content;
    this.macAlgorithm = macAlgorithm;
    this.keySize = keySize;
    this.macParameters = macParameters;
    this.digestAlgorithm = digestAlgorithm;
    this.securityProvider = securityProvider;
    this.mode = mode;
    // initMac, which generates the MAC key and builds the engine chain, runs only when a content
    // stream is given.
    if (this.content != null) {
      initMac(true);
    }
  }

  /**
   * Creates an AuthenticatedDataOutputStream object with an already computed Mac value.
   *
   * @param contentType the content type 
   * @param content the stream to which the encoding is written
   * @param macAlgorithm the Mac algorithm
   * @param mac the Mac value
   * @param digestAlgorithm the digest algorithm, if authenticated attributes are used
   * @param mode <b>IMPLICIT</b> if the content is included, <b>EXPLICIT</b> if not
   */
  public AuthenticatedDataOutputStream(ObjectID contentType, 
                                       OutputStream content, 
                                       AlgorithmID macAlgorithm, 
                                       byte[] mac, 
                                       AlgorithmID digestAlgorithm, 
                                       int mode) {

    this();
    if (contentType == null) {
      throw new NullPointerException("Encapsulated content type must not be null!");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Mac algorithm must not be null!");
    }
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT +" (explicit)");
    }

    this.contentType = contentType;
    this.content = content;
    // No engine is placed in front of this stream and macKey stays null, so content passes through
    // unprocessed and writeHeader does not call encryptKey on the recipients.
    this.outputStream = (mode == IMPLICIT) ? new DataOutputStream(this.content, false) : new NullOutputStream();
    this.macAlgorithm = macAlgorithm;
    this.mac = mac;
    this.digestAlgorithm = digestAlgorithm;
    this.keyGenerated = false;
    this.mode = mode; 
    this.macProvided = true;
  }

  /**
   * The info gets this stream's provider only if it has none of its own. Recipients added after
   * the header is written are not encoded.
   */
  public void addRecipientInfo(RecipientInfo info) {
    if (info.getSecurityProvider() == null) {
      info.setSecurityProvider(securityProvider);
    }
    recipientInfos.addElement(info);
  }

  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }
  public void close() 
    throws IOException {
    if (closed) {
      return;
    }
    // The stream is marked closed before any encoding happens, so a failure part-way through still
    // makes a second close do nothing.
    closed = true;
    // Writing the header here makes a stream with no content still produce a complete structure.
    writeHeader();
    // Closes the chain built by initMac before close reads the hash or MAC from the engine.
    outputStream.close();
    if (mode == IMPLICIT) {
      // end of the [0] content tag
      content.write(new byte[] { 0, 0 });
    }
    // End-of-contents for the EncapsulatedContentInfo SEQUENCE opened in writeHeader.
    content.write(new byte[] { 0, 0 });
    try {
      SET authAttributes = null;
      if (authenticatedAttributes.size() > 0) {
        if (digestAlgorithm == null) {
          throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
        }
        // A caller-supplied messageDigest attribute is kept. Otherwise the content hash is added.
        // With the ready-MAC constructor no hash engine exists, so such a caller must supply the
        // attribute or close fails.
        if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
          byte[] hash;
          if (hashEngine == null) {
            throw new NullPointerException("Cannot calculate MessageDigest attribute! Digest engine not set!");
          }
          hash = hashEngine.getHash();
          authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(hash)));
        }
        authAttributes = authenticatedAttributes.toAsn1SET(true);
        // Authenticated attributes go out under explicit context tag [2].
        content.write(DerCoder.encode(new CON_SPEC(2, authAttributes, true)));
      }
      if (mac == null) {
        // either the Mac engine was used or the digest algorithm is set and the Mac is computed over the auth attributes
        try {
          // The engine MAC over the content is used only without a digest algorithm. With one, the
          // MAC is computed over the attributes, and close fails unless authenticated attributes
          // were set.
          if ((macEngine != null) && (digestAlgorithm == null)) {
            mac = macEngine.getMac();
          } else {
            byte[] encodedAttributes;
            SecurityProvider securityProvider = this.securityProvider;
            if (securityProvider == null) {
              securityProvider = SecurityProvider.getSecurityProvider();
            }
            if (macKey == null) {
              throw new NullPointerException("Cannot create MAC with null key!");
            }
            if (authAttributes == null) {
              throw new NullPointerException("Auth attributes have to be set if digest algorithm is present!");
            }
            encodedAttributes = DerCoder.encode(authAttributes);
            // The MAC covers the DER encoding of the same SET that was just written, so a reader
            // can recompute it from the encoded attributes.
            mac = securityProvider.calculateMac(macAlgorithm, macKey, macParameters, encodedAttributes);
          }
        } catch (Exception e) {
          // Every failure in the MAC step, including the NullPointerExceptions above, becomes a
          // CodingException, which the outer catch turns into an IOException.
          throw new CodingException("Mac calculation error: " + e.toString());
        }
      }
      content.write(DerCoder.encode(new OCTET_STRING(mac)));
      // Unauthenticated attributes are optional and go under explicit tag [3], after the MAC.
      if ((unauthenticatedAttributes != null) && (unauthenticatedAttributes.size() > 0)) {
        try {
          content.write(DerCoder.encode(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(),
                                  true)));
        } catch (CodingException e) {
          throw new IOException(e.toString());
        }
      }
      content.write(new byte[] { 0, 0 }); // end for the AuthenticatedData
      // When passThroughClose is false, the caller keeps the content stream open, for example to
      // write more data after this structure.
      if (passThroughClose) {
        content.close();
      }
    } catch (CodingException e) {
      throw new IOException(e.toString());
    }
  } // close

  /**
   * Emits the fields up to the content in order: version, [0] originatorInfo, recipientInfos, MAC
   * algorithm, [1] digest algorithm, and the opening of EncapsulatedContentInfo.
   */
  private void writeHeader()
    throws IOException {
    if (!headerWritten) {
      try {
        // SEQUENCE with indefinite length
        content.write(new byte[] { 0x30, (byte) 0x80 });
        content.write(DerCoder.encode(new INTEGER(version)));
        if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
          content.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), true)));
        }
        // Each recipient encrypts the MAC key before RecipientInfo.createRecipientInfos encodes
        // the list, so the encoding carries the wrapped keys.
        if (macKey != null) {
          RecipientInfo recipientInfo;
          for (Enumeration e=recipientInfos.elements(); e.hasMoreElements(); ) {
            recipientInfo = (RecipientInfo) e.nextElement();
            recipientInfo.encryptKey(macKey);
          } // for
        } // if
        content.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));
        content.write(DerCoder.encode(macAlgorithm.toASN1Object()));
        if (digestAlgorithm != null) {
          content.write(DerCoder.encode(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true)));
        }
        // EncapsulatedContentInfo: SEQUENCE with indefinite length
        content.write(new byte[] { 0x30, (byte) 0x80 });
        // the OID of the content type
        content.write(DerCoder.encode(contentType));
        if (mode == IMPLICIT) {
          // context specific [0] tag with indefinite length for the content
          content.write(new byte[] { (byte) 0xa0, (byte) 0x80 });
        }
        headerWritten = true;
      } catch (CMSException e) {
        throw new IOException(e.toString());
      }
    }
  }


  public void flush() 
    throws IOException {
    // The header is forced out even if no content has been written yet.
    checkNotClosed();
    writeHeader();
    outputStream.flush();
  } // flush

  public Attribute getAuthenticatedAttribute(ObjectID oid) {
    return authenticatedAttributes.getAttribute(oid);
  }

  public Attribute[] getAuthenticatedAttributes() {
    return authenticatedAttributes.toArray();
  }

  /**
   * Reads the digest from the messageDigest authenticated attribute. A generic value is re-parsed
   * into a CMSMessageDigest. Throws CMSException when the attribute or its value is absent, which,
   * unless the caller set it, is the case until close has run.
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    byte[] messageDigest = null;
    Attribute messageDigestAttribute = authenticatedAttributes.getAttribute(CMSMessageDigest.oid);
    if (messageDigestAttribute != null) {
      try {
        AttributeValue av = messageDigestAttribute.getAttributeValue();
        if (av != null) {
          messageDigest = ((av instanceof CMSMessageDigest) ?
                           (CMSMessageDigest)av :
                           new CMSMessageDigest(av.toASN1Object())).getDigest();
        }
      } catch (CodingException ex) {
        throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
      }
    }
    if (messageDigest == null) {
      throw new CMSException("Message digest not included in signed attributes!");
    }
    return messageDigest;
  }

  public byte[] getMac() {
    return mac;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  public Attribute getUnauthenticatedAttribute(ObjectID oid) {
    return unauthenticatedAttributes.getAttribute(oid);
  }

  public Attribute[] getUnauthenticatedAttributes() {
    return unauthenticatedAttributes.toArray();
  }

  public int getVersion() {
    return version;
  }

  /**
   * With generate set, it creates a fresh MAC key of keySize from the provider. It then wraps
   * outputStream in either a hash engine, when a digest algorithm is given, or a MAC engine keyed
   * with macKey.
   */
  private void initMac(boolean generate) 
    throws NoSuchAlgorithmException {
    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot init Mac computation with null Mac algorithm!");
    }
    if (content == null) {
      throw new NullPointerException("Cannot init Mac computation for null content data!");
    }
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    if (generate) {
      macKey = securityProvider.generateKey(macAlgorithm, keySize);
      keyGenerated = true;
    }
    // An existing outputStream is kept, so the engine wraps it instead of replacing it.
    if (outputStream == null) {
      outputStream = (mode == IMPLICIT) ? new DataOutputStream(content, false) : new NullOutputStream();
    }
    if (digestAlgorithm != null) {
      hashEngine = securityProvider.getOutputStreamHashEngine(digestAlgorithm, outputStream);
      outputStream = hashEngine.getOutputStream();
    } else {
      try {
        macEngine = securityProvider.getOutputStreamMacEngine(macAlgorithm, macKey, macParameters, outputStream);
        outputStream = macEngine.getOutputStream();
      } catch (InvalidKeyException ex) {
        // Key and parameter errors are reported as NoSuchAlgorithmException to match the
        // constructors' signatures.
        throw new NoSuchAlgorithmException("Invalid Mac key: " + ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Invalid Mac parameters: " + ex.getMessage());
      }
    }
  }

  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * A null or empty array clears the attributes. A non-empty one needs a digest algorithm, because
   * a messageDigest attribute must be computed. An empty container makes close skip the [2] field.
   */
  public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {
    if (authenticatedAttributes == null || authenticatedAttributes.length <= 0) {
      this.authenticatedAttributes.clearAll();
    } else {
      if (digestAlgorithm == null) {
        throw new NullPointerException("Cannot set authenticated attributes. Digest algorithm is null!");
      }
      this.authenticatedAttributes = new AttributeContainer(authenticatedAttributes);
    }
    // A computed MAC is dropped so that close recomputes it over the new attributes; a MAC
    // supplied by the caller is kept.
    if (!macProvided) {
      this.mac = null;
    }
  }

  /**
   * Chooses the version from the originator info. Other revocation infos or other certificates
   * give 3; otherwise attribute certificates of type 2 give 1; null info or anything else gives 0.
   * Only takes effect if called before the header is written.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.version = 0;
    this.originatorInfo = originatorInfo;
    if (this.originatorInfo != null) {
      if (originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        version = 3;
      } else {
        CertificateSet certificateSet = originatorInfo.getCertificateSet();
        if (certificateSet.containsOtherCertificates()) {
          version = 3;
        } else if (certificateSet.getAttributeCertificateType() == 2) {
          version = 1;
        }
      }
    }
  }

  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }

  /**
   * Replaces the whole list, passing each entry through addRecipientInfo so it gets the provider
   * if it has none.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    } // for
  }


  /**
   * Updates recipients that lack a provider. Engines already created by initMac keep the provider
   * they were built with, but the attribute MAC in close uses the one set here.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (recipientInfos != null) {
      RecipientInfo recipientInfo;
      Object[] rec = Util.toArray(recipientInfos);
      for (int i=0; i<rec.length; i++) {
        recipientInfo = (RecipientInfo) rec[i];
        if (recipientInfo.getSecurityProvider() == null) {
          recipientInfo.setSecurityProvider(this.securityProvider);
        }
      }
    }
  }

  /**
   * Replaces the unauthenticated attributes wholesale; they are written after the MAC in close.
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
    this.unauthenticatedAttributes = new AttributeContainer(unauthenticatedAttributes);
  }

  public String toString() {
    return toString(false);
  }

  /**
   * With pretty set, every RecipientInfo is printed indented; otherwise only their count is shown.
   * The MAC appears as its length plus an excerpt of its first bytes.
   */
  public String toString(boolean pretty) {
    StringBuffer buf = new StringBuffer();

    buf.append("Version: " + version + "\n");
  
    if ((originatorInfo != null) && (!originatorInfo.isEmpty())) { 
      buf.append("OriginatorInfo: " + originatorInfo + "\n");
    }
    
    buf.append("RecipientInfos: " + recipientInfos.size() + "\n");

    if ( pretty) {
      for (int i=0; i < recipientInfos.size(); i++) {
        buf.append("RecipientInfo " + (i+1) + ": {\n");
        Utils.printIndented(((RecipientInfo)recipientInfos.elementAt(i)).toString(),true,buf);
        buf.append("\n}\n");
      }
    }

    buf.append("MacAlgorithm: " + macAlgorithm + "\n");
    if (digestAlgorithm != null) {
      buf.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    }
    buf.append("EncapsulatedContentInfo: {\n");

    Utils.printIndented("ContentType: " + contentType.getName() + 
                        ((mode == IMPLICIT) ? ", content included" : ", no content"), true, buf);
    buf.append("\n}\n");
    
    if (authenticatedAttributes.size() > 0) {
      buf.append("Authenticated Attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), true, buf);
      buf.append("\n}\n");
    }
    

    buf.append("Mac: ");
    if (mac != null) {
      buf.append(mac.length + " bytes [" + Util.toString(mac,0,5) + "...]\n");
    }
    
    if (unauthenticatedAttributes.size() > 0) {
      buf.append("Unauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), true, buf);
      buf.append("\n}");
    }
    return buf.toString();
  } // toString

  public void write(int b)
    throws IOException {
    checkNotClosed();
    // Only the low eight bits are written: for example, 0x1FF becomes the single byte 0xFF.
    write(new byte[] { (byte) (b & 0xff)}, 0, 1);
  } // write

  /**
   * Writes a byte array into the output stream.
   *
   * @param b the byte array to be written.
   *
   * @exception IOException if an error occurs on the underlying 
   * outputstreams.
   */
  public void write(byte[] b) 
    throws IOException {
    write(b, 0, b.length);
  } // write

  /**
   * Writes len bytes from the specified byte array starting at
   * offset off to this stream.
   *
   * @param b the data.
   * @param off the start offset of the data.
   * @param len the number of bytes to write.
   *
   * @exception IOException if an error occurs on the underlying
   * outputstreams.
   */
  public void write(byte[] b, int off, int len)
    throws IOException {
    checkNotClosed();
    // The header must precede the first content byte, so it is written here if needed before the
    // data goes to the engine chain.
    writeHeader();
    outputStream.write(b, off, len);
  } // write

  
} // AuthenticatedDataOutputStream
