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
import iaik.asn1.structures.Attributes;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * Implementation of the CMS AuthenticatedData content type.
 *
 */
public class AuthenticatedData extends AuthenticatedDataStream implements Content {

  /**
   * The content.
   */
  private byte[] content;

  /**
   * Create a new empty object.
   */
  protected AuthenticatedData() {
    // A block size of -1 means no streaming block size is set; toASN1Object uses this only when
    // the caller passes no positive size.
    blockSize = -1;
  }

  /**
   * Create a new AuthenticatedData struct with the given content type and data.
   *
   * @param encapScheme
   *          the content type identifier
   * @param data
   *          the payload data
   * @param macAlgorithm
   *          the CMS authenticated algorithm to use (e.g. AlgorithmID.hmacWithSHA1)
   * @param authenticatedAttributeKeySize
   *          the key size of the generated MAC key
   * @param authenticatedAttributeMacParameters
   *          the MAC algorithm parameters to be used
   * @param modeID
   *          the CMS authenticated data option (1 = implicit, 2 = explicit)
   * @throws NoSuchAlgorithmException
   *           when a algorithm used has not been found
   * @throws IllegalArgumentException
   *           when the mode is invalid
   */
  public AuthenticatedData(ObjectID encapScheme, byte[] data, AlgorithmID macAlgorithm,
      int authenticatedAttributeKeySize,
      AlgorithmParameterSpec authenticatedAttributeMacParameters, int modeID)
      throws NoSuchAlgorithmException {
    this(encapScheme, data, macAlgorithm, authenticatedAttributeKeySize,
        authenticatedAttributeMacParameters, null, modeID, null);
  }

  /**
   * Create a new AuthenticatedData struct with the given content type and data.
   *
   * @param encapScheme
   *          the content type identifier
   * @param data
   *          the payload data
   * @param macAlgorithm
   *          the CMS authenticated algorithm to use (e.g. AlgorithmID.hmacWithSHA1)
   * @param authenticatedAttributeKeySize
   *          the key size of the generated MAC key
   * @param authenticatedAttributeMacParameters
   *          the MAC algorithm parameters to be used
   * @param modeID
   *          the CMS authenticated data option (1 = implicit, 2 = explicit)
   * @param provider
   *          will be used for MAC creation and encryption.
   * @throws NoSuchAlgorithmException
   *           when a algorithm used has not been found
   * @throws IllegalArgumentException
   *           when the mode is invalid
   */
  public AuthenticatedData(ObjectID encapScheme, byte[] data, AlgorithmID macAlgorithm, int authenticatedAttributeKeySize,
      AlgorithmParameterSpec authenticatedAttributeMacParameters, int modeID, SecurityProvider provider)
      throws NoSuchAlgorithmException {
    this(encapScheme, data, macAlgorithm, authenticatedAttributeKeySize, authenticatedAttributeMacParameters, null, modeID, provider);
  }

  /**
   * Create a new AuthenticatedData struct with the given content type and data.
   *
   * @param encapScheme
   *          the content type identifier
   * @param data
   *          the payload data
   * @param macAlgorithm
   *          the CMS authenticated algorithm to use (e.g. AlgorithmID.hmacWithSHA1)
   * @param authenticatedAttributeKeySize
   *          the key size of the generated MAC key
   * @param authenticatedAttributeMacParameters
   *          the MAC algorithm parameters to be used
   * @param digestAlgorithm
   *          the CMS digest algorithm to be used
   * @param modeID
   *          the CMS authenticated data option (1 = implicit, 2 = explicit)
   * @throws NoSuchAlgorithmException
   *           when a algorithm used has not been found
   * @throws IllegalArgumentException
   *           when the mode is invalid
   */
  public AuthenticatedData(ObjectID encapScheme, byte[] data, AlgorithmID macAlgorithm, int authenticatedAttributeKeySize,
      AlgorithmParameterSpec authenticatedAttributeMacParameters, AlgorithmID digestAlgorithm, int modeID)
      throws NoSuchAlgorithmException {
    this(encapScheme, data, macAlgorithm, authenticatedAttributeKeySize, authenticatedAttributeMacParameters, digestAlgorithm, modeID, null);
  }

  /**
   * Create a new AuthenticatedData struct with the given content type and data.
   *
   * @param encapScheme
   *          the content type identifier
   * @param data
   *          the payload data
   * @param macAlgorithm
   *          the CMS authenticated algorithm to use (e.g. AlgorithmID.hmacWithSHA1)
   * @param authenticatedAttributeKeySize
   *          the key size of the generated MAC key
   * @param authenticatedAttributeMacParameters
   *          the MAC algorithm parameters to be used
   * @param digestAlgorithm
   *          the CMS digest algorithm to be used
   * @param modeID
   *          the CMS authenticated data option (1 = implicit, 2 = explicit)
   * @param provider
   *          will be used for MAC creation and encryption.
   * @throws NoSuchAlgorithmException
   *           when a algorithm used has not been found
   * @throws IllegalArgumentException
   *           when the mode is invalid
   */
  public AuthenticatedData(ObjectID encapScheme, byte[] data, AlgorithmID macAlgorithm, int authenticatedAttributeKeySize,
      AlgorithmParameterSpec authenticatedAttributeMacParameters, AlgorithmID digestAlgorithm, int modeID, SecurityProvider provider)
      throws NoSuchAlgorithmException {

    this();

    // Content type and mode are checked before any field is written, so a rejected call leaves no
    // half-built state behind.
    if (encapScheme == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    }

    if (modeID != IMPLICIT && modeID != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + modeID +
          "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }

    encapsulatedContentType = encapScheme;
    // The array is stored by reference, so later changes by the caller alter the content that gets
    // MACed and encoded.
    content = data;

    this.macEncryptionAlgorithm = macAlgorithm;
    // The key size argument is kept in macSize and also decides the length of the generated MAC
    // key below.
    this.macSize = authenticatedAttributeKeySize;
    this.macParameter = authenticatedAttributeMacParameters;
    this.digestAlgorithm = digestAlgorithm;
    this.securityProvider = provider;

    this.mode = modeID;

    // With no provider given, the default SecurityProvider generates the key; the null field is
    // kept so later calls also fall back to the default.
    SecurityProvider p = securityProvider;
    if (p == null) {
      p = SecurityProvider.getSecurityProvider();
    }
    // A fresh random MAC key is created for each new object; it is encrypted for the recipients
    // the first time toASN1Object runs.
    macKey = p.generateKey(macEncryptionAlgorithm, macSize);

    // This flag tells toASN1Object that the key still has to be encrypted for every recipient.
    macCalculated = true;
  }

  /**
   * Create a new AuthenticatedData struct with the given content type and data.
   *
   * @param encapScheme
   *          the content type identifier
   * @param data
   *          the payload data
   * @param macAlgorithm
   *          the CMS authenticated algorithm to use (e.g. AlgorithmID.hmacWithSHA1)
   * @param expectedMac
   *          the known mac value
   * @param digestAlgorithm
   *          the CMS digest algorithm to be used
   * @param modeID
   *          the CMS authenticated data option (1 = implicit, 2 = explicit)
   * @throws NoSuchAlgorithmException
   *           when a algorithm used has not been found
   * @throws IllegalArgumentException
   *           when the mode is invalid
   */
  public AuthenticatedData(ObjectID encapScheme, byte[] data, AlgorithmID macAlgorithm,
      byte[] expectedMac, AlgorithmID digestAlgorithm, int modeID) throws NoSuchAlgorithmException {

    this();

    if (encapScheme == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    }

    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }

    if (modeID != IMPLICIT && modeID != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + modeID + "! Expected " +
          IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    encapsulatedContentType = encapScheme;
    content = data;

    this.macEncryptionAlgorithm = macAlgorithm;
    // With a known mac, toASN1Object skips the calculation and writes this value unchanged.
    this.mac = expectedMac;
    this.digestAlgorithm = digestAlgorithm;
    // No MAC key is generated here, so the key must come from setupMac before verifyMac is called.
    macCalculated = false;

    this.mode = modeID;
  }

  /**
   * Create a new AuthenticatedData struct from the given DER-encoded stream.
   *
   * @param in
   *          the stream containing the DER-encoded object
   * @throws IOException
   *           on I/O problems
   * @throws CMSParsingException
   *           on parsing problems
   */
  public AuthenticatedData(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }


  /**
   * Create a new AuthenticatedData struct using a specific SecurityProvider.
   *
   * @param in
   *          the stream containing the DER-encoded object
   * @param securityProvider
   *          is used for MAC calculation / verification and MAC key decryption
   * @throws IOException
   *           on I/O problems
   * @throws CMSParsingException
   *           on parsing problems
   */
  public AuthenticatedData(InputStream in, SecurityProvider securityProvider) throws CMSParsingException, IOException {
    this();

    this.securityProvider = securityProvider;

    decode(in);
  }

  /**
   * Decode {@link AuthenticatedData} from the given ASN.1 object.
   *
   * @param structure
   *          the ASN1 object
   * @throws CMSParsingException
   *           on parsing problems
   */
  @Override
  public void decode(ASN1Object structure) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(structure)));
    } catch (IOException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * Decode {@link AuthenticatedData} from the given stream.
   *
   * @param in
   *          the stream containing the DER-encoded object data
   * @throws CMSParsingException
   *           on parsing problems
   * @throws IOException
   *           on I/O problems
   */
  @Override
  public void decode(InputStream in) throws IOException, CMSParsingException {

    // mark this object as decoded from an encoding
    decoded = true;

    // Any plain stream is wrapped, so callers may pass raw DER bytes.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    DerInputStream aDec = ((DerInputStream)in).readSequence();

    // an OBJECT IDENTIFIER (tag 6) indicates a surrounding ContentInfo
    if (aDec.nextTag() == 6) {

      // A wrapping ContentInfo is accepted only when its type is AuthenticatedData; its [0]
      // explicit wrapper is then stripped.
      if (!aDec.readObjectID().equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AutheticatedData!");
      }

      aDec = aDec.readContextSpecific().readSequence();
    }
    // The inner sequence stream is kept so later stream-based processing can go on from the
    // current position.
    derInputStream = aDec;

    version = aDec.readInteger().intValue();

    if (aDec.nextIsContextSpecific()) {
      // OriginatorInfo is optional and must carry tag [0]; any other context tag at this place is
      // a parse error.
      int ttype = aDec.readContextSpecific(16);
      switch (ttype) {
      case 0:
        originatorInfo = new OriginatorInfo(aDec);
        break;
      default:
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + ttype + "(Expected 0)");
      }
    }

    // The same provider is handed to the recipient infos so that key decryption uses it.
    RecipientInfo[] recipientInfos_ = RecipientInfo.parseRecipientInfos(aDec, securityProvider);
    recipientInfos = Util.getVector(recipientInfos_);

    // Originator certificates are only looked at when an OriginatorInfo with contents was parsed.
    if (originatorInfo != null && !originatorInfo.isEmpty()) {

      for (int i = 0; i < recipientInfos_.length; i++) {
        if (recipientInfos_[i].getRecipientInfoType() == RecipientInfo.KEY_AGREEMENT) {

          KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo)recipientInfos_[i];

          KeyIdentifier oi = kari.getOriginator();
          // Key id type 4 is skipped; every other originator identifier is cast to
          // CertificateIdentifier to look up a certificate.
          if (oi != null && oi.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
            try {
              X509Certificate cert = originatorInfo.getCertificate((CertificateIdentifier)oi);
              if (cert != null) {
                // Only the originator's public key is set; the private half is left null because
                // the recipient holds that key.
                kari.setKeyPair(cert.getPublicKey(), null);
              }
            }
            catch (Exception ex) {
              // originator certificate not applicable; keep the recipient info as parsed
            }
          }
        }
      }
    }

    macEncryptionAlgorithm = new AlgorithmID(aDec);

    // The digest algorithm is optional and must carry tag [1].
    if (aDec.nextIsContextSpecific()) {
      int ttype = aDec.readContextSpecific(16);
      switch (ttype) {
      case 1:
        digestAlgorithm = new AlgorithmID(aDec);
        break;
      default:
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + ttype + "(Expected 1)");
      }
    }

    encapsulatedContentInfo = new EncapsulatedContentInfo(aDec);

    encapsulatedContentType = encapsulatedContentInfo.getContentType();

    // Without encapsulated content the structure is detached, so the mode becomes explicit and
    // content stays null until supplied by the caller.
    if (!encapsulatedContentInfo.hasContent()) {
      // no encapsulated content: explicit mode
      mode = EXPLICIT;
    }
    else {
      // In this branch the mode field is left unchanged.
      content = ((EncapsulatedContentInfo)this.encapsulatedContentInfo).getContent();
    }

    // notifyEOF is called only after the whole structure has been read.
    notifyEOF();
  }

  /**
   * Returns the content.
   *
   * @return the content
   */
  @Override
  public byte[] getContent() {
    return content;
  }

  /**
   * Returns the DER encoded ASN.1 structure of this object.
   *
   * @return The DER encoded ASN.1 structure of this object
   * @throws CMSException
   *           on encoding problems
   */
  @Override
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns an {@link InputStream} to access the encapsulated content.
   *
   * @return an {@link InputStream} to access the encapsulated content, or null if there is no content.
   */
  @Override
  public InputStream getInputStream() {
    // A null stream, not an empty one, marks detached content that is not yet set.
    if (content == null) {
      return null;
    }
    return new ByteArrayInputStream(content);
  }

  /**
   * Set the data of this {@link AuthenticatedData} struct.
   *
   * @param data
   *          the data to be used
   */
  @Override
  public void setContent(byte[] data) {
    content = data;
  }

  /**
   * Set the data of this {@link AuthenticatedData} struct using the bytes of the given {@link InputStream}.
   *
   * @param in
   *          the stream
   */
  @Override
  public void setInputStream(InputStream in) {
    // A null stream is ignored and leaves the existing content in place.
    if (in != null) {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Utils.copyStream(in, out, null);

        content = out.toByteArray();
      }
      catch (Exception e) {
        // The checked read error is wrapped so the overridden method keeps its signature.
        throw new CMSRuntimeException("Error reading from stream!", e);
      }
    }
  }

  /**
   * Set the symmetric key for authentication.
   *
   * @param macKey
   *          the authentication key to use.
   */
  public void setupMac(SecretKey macKey) {

    // The key is used for verification and for MAC calculation in toASN1Object, but it is not
    // encrypted for recipients unless macCalculated is already set.
    this.macKey = macKey;
  }

  /**
   * Create ASN.1 structure with the given block size.
   *
   * @param blockSize
   *          the block size to be used
   * @return the ASN.1 object
   * @throws CMSException
   *           on encoding or MAC calculation problems
   */
  @Override
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    SecurityProvider p = securityProvider;
    if (p == null) {
      p = SecurityProvider.getSecurityProvider();
    }

    // A positive argument wins over the object's own block size; if neither is positive the
    // SEQUENCE uses definite-length encoding.
    int bs = (blockSize > 0) ? blockSize : this.blockSize;

    if (encapsulatedContentType == null) {
      throw new NullPointerException("Encapsulated content type not set.");
    }
    if (recipientInfos == null || recipientInfos.size() == 0) {
      throw new NullPointerException("No recipients specified.");
    }

    if (macEncryptionAlgorithm == null) {
      throw new NullPointerException("No Mac algorithm specified.");
    }

    // encrypt the MAC key for all recipients once
    if (macKey != null && macCalculated) {

      Enumeration it = recipientInfos.elements();
      while (it.hasMoreElements()) {
        RecipientInfo ri = (RecipientInfo)it.nextElement();
        ri.encryptKey(macKey);
      }

      macCalculated = false;
    }

    SEQUENCE sq = new SEQUENCE(bs > 0);

    // store the version
    sq.addComponent(new INTEGER(version));

    // store the originator info
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      sq.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
    }

    // store the recipientinfos
    sq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));

    // store the mac algorithm
    if (macEncryptionAlgorithm.getParameter() == null) {
      // A missing MAC algorithm parameter is left out of the encoding instead of being written as
      // ASN.1 NULL.
      macEncryptionAlgorithm.encodeAbsentParametersAsNull(false);
    }
    sq.addComponent(macEncryptionAlgorithm.toASN1Object());

    // if we have a digest algorithm:
    if (digestAlgorithm != null) {
      // and store it in a context specific tag.
      sq.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
    }

    // the content is only encapsulated in implicit mode
    if (mode != IMPLICIT || content == null) {
      // In explicit mode, or with no content, only the content type is written and the content is
      // carried elsewhere.
      encapsulatedContentInfo = new EncapsulatedContentInfo(encapsulatedContentType);
    }
    else {
      // generate a new EncapsulatedContentInfo
      encapsulatedContentInfo = new EncapsulatedContentInfo(content, encapsulatedContentType);

      // use the given block size for streaming
      encapsulatedContentInfo.setBlockSize(bs);
    }

    // add the EncapsulatedContentInfo to the sequence
    sq.addComponent(encapsulatedContentInfo.toASN1Object());

    Attributes attrs = authenticatedAttributes;

    SET authAttributeSet = null;

    // if we have authenticated attributes
    if (attrs.size() > 0) {
      // The message digest attribute needs a digest algorithm, so authenticated attributes without
      // one are rejected.
      if (digestAlgorithm == null) {
        throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
      }

      // if the required message digest authenticated attribute is missing we create it
      if (attrs.getAttribute(ObjectID.messageDigest) == null) {
        try {
          // The hash is taken over the raw content bytes, not over their encoding.
          byte[] hash = p.getHash(digestAlgorithm, content);

          // and add it to the attributes
          attrs.addAttribute(new Attribute(new CMSMessageDigest(hash)));
        }
        catch (NoSuchAlgorithmException nsae) {
          throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm " +
              digestAlgorithm.getAlgorithm().getName() + " not supported!");
        }
        catch (CodingException ce) {
          throw new CMSException("Cannot create MessageDigest attribute: " + ce.getMessage());
        }
      }
      try {
        // The attribute set is encoded as DER so the MAC can be recomputed from the same bytes.
        authAttributeSet = authenticatedAttributes.toAsn1SET(true);

        sq.addComponent(new CON_SPEC(2, authAttributeSet, true));
      }
      catch (CodingException ace) {
        throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " + ace.getMessage());
      }
    }

    // if no MAC is present yet, do the calculation
    if (this.mac == null) {

      try {
        byte[] data = null;

        /*
         * The MAC is calculated over the encoded authenticated attributes if present, otherwise over the content
         */
        if (authAttributeSet != null) { // if there are AuthenticatedAttributes
          // With authenticated attributes the MAC covers only their DER encoding; the content is
          // bound through the message digest attribute.
          data = DerCoder.encode(authAttributeSet);
        }
        else {
          data = content;
        }

        // The MAC is computed only once; later encodings reuse the stored value even if the
        // content or attributes change.
        this.mac = p.calculateMac(macEncryptionAlgorithm, macKey, macParameter, data);
      }
      catch (Exception e) {
        throw new CMSException("Mac calculation error: " + e.toString());
      }
    }

    // add the mac
    sq.addComponent(new OCTET_STRING(this.mac));

    // add unauthenticated attributes if any
    if (unauthenticatedAttributes.size() > 0) {
      try {
        sq.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
      }
      catch (CodingException ace) {
        throw new CMSException("Cannot create ASN.1 set of unauthenticated attributes: " + ace.getMessage());
      }
    }
    return sq;
  }

  /**
   * Compare the mac contained in this object against a freshly generated mac when the given key and data are used.
   *
   * @return "true" if the MAC matches otherwise "false"
   * @exception CMSMacException
   *              on MAC validation problems
   */
  @Override
  public boolean verifyMac() throws CMSMacException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    if (macEncryptionAlgorithm == null) {
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    }

    if (macKey == null) {
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");
    }

    if (content == null) {
      throw new NullPointerException("Cannot verify Mac from null content!");
    }

    try {
      // Parameters are refreshed from the algorithm ID when possible; on failure the parameters
      // already set stay in use.
      macParameter = provider.getAlgorithmParameterSpec(macEncryptionAlgorithm);
    } catch (Exception e) {
      // keep the current parameters
    }

    try {
      Attributes attrs = authenticatedAttributes;

      // if there are authenticated attributes we check the
      // content type attribute and the message digest
      if (attrs.size() > 0) {
        // first check if the content type oid is given in the auth attributes
        Attribute ctAttr = attrs.getAttribute(CMSContentType.oid);

        // if we have a content type attribute and it contains a value
        if (ctAttr != null) {
          AttributeValue cta = ctAttr.getAttributeValue();

          if (cta != null) {
            CMSContentType ct = null;
            // if this is not yet a parsed content type
            if (cta instanceof CMSContentType) {
              ct = (CMSContentType)cta;
            }
            // otherwise we parse it now
            else {
              // A value that was not parsed yet is decoded into a CMSContentType so it can be
              // compared.
              ct = new CMSContentType(cta.toASN1Object());
            }

            // and the value of this ct does not fit the encapsulated content type
            if (!ct.get().equals(encapsulatedContentType)) {
              // reject the mismatching content type
              throw new InvalidContentTypeException();
            }
          }
        }

        if (digestAlgorithm == null) {
          throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");
        }
        // check the integrity of the content by comparing the given digest of the
        // content with a freshly calculated one
        if (!CryptoUtils.equalsBlock(provider.getHash(digestAlgorithm, content), getAuthenticatedDigest())) {
          throw new InvalidContentHashException();
        }

        // now we have to re-encode the authenticated attributes in order to get the mac data
        byte[] macData = DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoded));

        return CryptoUtils.equalsBlock(mac,
            provider.calculateMac(macEncryptionAlgorithm, macKey,
                macParameter, macData));
      }
      // Without authenticated attributes the MAC is checked directly over the content bytes.
      return CryptoUtils.equalsBlock(mac, provider.calculateMac(macEncryptionAlgorithm, macKey, macParameter, content));
    }
    catch (CodingException ace) {
      throw new CMSMacException("Error encoding authenticated attributes: " + ace.toString());
    }
    catch (Exception e) {
      // Content type and hash mismatch exceptions are wrapped here as well, so callers only see
      // CMSMacException.
      throw new CMSMacException(e.toString());
    }
  }


}
