/*
 * Builds, encodes, decodes and verifies one CMS SignerInfo: version, signer identifier, digest
 * algorithm, optional [0] signed attributes, signature algorithm, signature value and optional [1]
 * unsigned attributes, in that order in both decode and toASN1Object. When a constructor is given
 * no digest or signature algorithm, the missing one is picked from the key's algorithm and size. A
 * DigestProvider set through setContentDigester must be in place before toASN1Object computes a
 * missing signature, before getDigest and before verifySignature(PublicKey), since all three ask
 * it for the content digest. Signing over signed attributes stores the digest in them and signs
 * their DER SET encoding. Adding, replacing or removing signed attributes discards a computed
 * signature, but not one given through setSignatureValue.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

/**
 * Implements ASN1Type, so an instance is filled from an ASN1Object by decode and written back by
 * toASN1Object.
 */
public class SignerInfo implements ASN1Type {
    private static boolean debug = DebugCMS.getDebugMode();

    static {
        debug = debug && false;
    }

    /**
     * Computes the content digest for a given algorithm. It stays null until setContentDigester is
     * called, and getDigest, calculateSignature and verifySignature(PublicKey) all call it. When a
     * content-type attribute is present, verification also casts it to SignedDataStream.
     */
    private DigestProvider contentDigester;

    /**
     * Starts at 1 in initDefaults. The key-based constructor raises it to 3 for a subject key
     * identifier, and decode takes it from component 0.
     */
    private int version;

    /**
     * toString and the key-based constructor cast this to KeyIdentifier, so it must be one.
     */
    private CertificateIdentifier signerIdentifier;

    private AlgorithmID digestAlgorithm;

    /**
     * Never null after construction, because initDefaults creates an empty container. decode
     * replaces it only when the [0] set is present.
     */
    private AttributeContainer signedAttributes;

    private AlgorithmID signatureAlgorithm;

    /**
     * Null means no signature yet. calculateSignature fills it only in that state.
     */
    private byte[] signatureValue;

    private AttributeContainer unsignedAttributes;

    /**
     * Set only by the public constructors that take a PrivateKey. calculateSignature passes it to
     * the provider.
     */
    private PrivateKey privateKey;

    /**
     * When null, every method that needs a provider fetches SecurityProvider.getSecurityProvider()
     * at call time. Constructors therefore choose algorithms with the global provider, because
     * this field cannot be set before they run.
     */
    private SecurityProvider securityProvider;

    /**
     * Set by setSignatureValue and by signing over attributes. verifySignature first encodes the
     * signed attributes with toAsn1SET(signatureSetEncoding). While this is false, which it is
     * after decode, a failed check is retried with the true flag, the one used when signing.
     */
    private boolean signatureSetEncoding;

    /**
     * Once true, adding or removing signed attributes no longer clears signatureValue. A value
     * stored by setSignatureValue is kept, so a later change leaves a stale signature that
     * calculateSignature will not recompute.
     */
    private boolean signatureSet;

    /**
     * Leaves the signer identifier and key unset and fixes the algorithms at SHA-256 and
     * rsaEncryption, whatever key is used later.
     */
    public SignerInfo() {
        initDefaults();

        digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }

    /**
     * initDefaults runs first, so both attribute containers exist even when the encoding has no
     * optional sets.
     */
    public SignerInfo(ASN1Object signerInfo) throws CodingException {
        initDefaults();

        decode(signerInfo);
    }

    /**
     * The key is used only to choose algorithms and is not stored. The public constructors store
     * the private key themselves afterwards.
     */
    private SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, Key signingKey) {
        if (signerIdentifier == null) {
            throw new IllegalArgumentException("Signer ID must not be null!");
        }

        initDefaults();

        // IssuerAndSerialNumber keeps version 1 and SubjectKeyIdentifier gives version 3. Any
        // other key id type throws IllegalArgumentException before any field is set.
        switch (((KeyIdentifier) signerIdentifier).getKeyIdType()) {
        case KeyIdentifier.ISSUER_AND_SERIALNUMBER:
            // default version 1 is fine
            break;

        case KeyIdentifier.SUBJECT_KEY_IDENTIFIER:
            version = 3;
            break;

        default:
            throw new IllegalArgumentException("Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
        }

        this.signerIdentifier = signerIdentifier;
        // Four cases. With both algorithms null, initAlgorithms picks them as a pair. With only
        // the digest null, it is derived from the given signature algorithm. With only the
        // signature algorithm null, it is derived from the key type and the digest. Otherwise both
        // are taken as given.
        if (digestAlgorithm == null && signatureAlgorithm == null) {
            initAlgorithms(signingKey);
        } else if (digestAlgorithm == null) {
            this.digestAlgorithm = selectDigestAlgorithmFor(signingKey, signatureAlgorithm);
            this.signatureAlgorithm = signatureAlgorithm;
        } else if (signatureAlgorithm == null) {
            this.digestAlgorithm = digestAlgorithm;
            this.signatureAlgorithm = selectSignatureAlgorithm(signingKey, digestAlgorithm);
        } else {
            this.digestAlgorithm = digestAlgorithm;
            this.signatureAlgorithm = signatureAlgorithm;
        }
    }

    /**
     * Algorithm selection here works from the private key itself.
     */
    public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            PrivateKey privateKey) {
        this(signerIdentifier, digestAlgorithm, signatureAlgorithm, (Key) privateKey);

        this.privateKey = privateKey;
    }

    /**
     * With a non-null digest, the signature algorithm comes from selectSignatureAlgorithm. With a
     * null digest as well, initAlgorithms chooses both.
     */
    public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        this(signerIdentifier, digestAlgorithm, null, privateKey);
    }

    /**
     * The identifier is the certificate's issuer and serial number, so the version is 1.
     * Algorithms are chosen from the certificate's public key, and the private key is stored only
     * after that.
     */
    public SignerInfo(X509Certificate signingCert, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
        this(new IssuerAndSerialNumber(signingCert), digestAlgorithm, signatureAlgorithm, signingCert.getPublicKey());

        this.privateKey = privateKey;
    }

    /**
     * Same as the four-argument certificate constructor, with the signature algorithm chosen from
     * the public key and the digest.
     */
    public SignerInfo(X509Certificate signingCert, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        this(new IssuerAndSerialNumber(signingCert), digestAlgorithm, null, signingCert.getPublicKey());

        this.privateKey = privateKey;
    }

    /**
     * Signed attributes are covered by the signature, so a computed value is dropped here and
     * recomputed on the next toASN1Object.
     */
    public void addSignedAttribute(Attribute attribute) {
        signedAttributes.addAttribute(attribute);

        if (!signatureSet) {
            // signature over signed attributes is not valid anymore
            signatureValue = null;
        }
    }

    public void addSignedAttributes(Attribute[] attributes) {
        signedAttributes.addAttributes(attributes);

        if (!signatureSet) {
            // signature over signed attributes is not valid anymore
            signatureValue = null;
        }
    }

    /**
     * Unsigned attributes lie outside the signature, so signatureValue is left as it is.
     */
    public void addUnSignedAttribute(Attribute attribute) {
        unsignedAttributes.addAttribute(attribute);
    }

    public void addUnsignedAttributes(Attribute[] attributes) {
        unsignedAttributes.addAttributes(attributes);
    }

    /**
     * Runs only from toASN1Object in this class. It computes a signature only when none is stored.
     * With no signed attributes, it signs the raw content digest. Otherwise it signs the
     * DER-encoded attribute SET.
     */
    void calculateSignature() throws CMSException {
        if (signatureValue == null) {
            try {
                SecurityProvider securityProvider = this.securityProvider;
                if (securityProvider == null) {
                    securityProvider = SecurityProvider.getSecurityProvider();
                }

                // A missing digester or any provider failure is caught below and rethrown as a
                // CMSException carrying the cause's text.
                byte[] digest = contentDigester.getMessageDigest(digestAlgorithm);

                if (signedAttributes.size() == 0) {
                    signatureValue = securityProvider.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, digest);
                } else {
                    // The fresh digest goes into the signed attributes before they are encoded, so
                    // the signature covers it and verifySignature can compare it later.
                    Utils.setMessageDigestAttribute(signedAttributes, digest);
                    // Uses the same toAsn1SET(true) encoding that toASN1Object writes out, so the
                    // signed bytes match the emitted [0] set.
                    byte[] encodedAttributes = DerCoder.encode(signedAttributes.toAsn1SET(true));
                    // Records that it was made over the true encoding; signatureSet stays false, so
                    // later attribute changes still invalidate the value.
                    signatureValue = securityProvider.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, privateKey,
                            encodedAttributes);
                    signatureSetEncoding = true;
                }
            } catch (Exception ex) {
                throw new CMSException("Unable to calculate signature: " + ex.toString());
            }
        } else if (signedAttributes.size() > 0 && signedAttributes.getAttribute(CMSMessageDigest.oid) == null) {
            throw new CMSException("Message digest not included in signed attributes!");
        }
    }

    /**
     * Components are read by position. When [0] is present, offset becomes 1 and shifts the
     * signature algorithm, signature value and unsigned set from indices 3, 4 and 5 to 4, 5 and 6.
     * Any error, including a cast or index failure, is rethrown as a CodingException.
     */
    public void decode(ASN1Object signerInfo) throws CodingException {
        try {
            ASN1Object algId = null;
            CON_SPEC conSpec = null;

            int offset = 0;

            // The INTEGER arrives as a BigInteger and is narrowed with intValue.
            version = ((BigInteger) signerInfo.getComponentAt(0).getValue()).intValue();

            // Goes through RecipientIdentifier, the same wrapper toASN1Object uses to encode it.
            signerIdentifier = new RecipientIdentifier(signerInfo.getComponentAt(1)).getIdentifier();

            algId = signerInfo.getComponentAt(2);
            digestAlgorithm = new CMSAlgorithmID(algId);

            // optional signed attributes
            ASN1Object signedAttributesSet = signerInfo.getComponentAt(3);
            // Component 3 is either the tagged signed-attribute set or, when that is absent, the
            // signature algorithm. Forcing implicit SET tagging lets its value be read as the
            // attribute SET.
            if (signedAttributesSet.isA(ASN.CON_SPEC)) {
                ((CON_SPEC) signedAttributesSet).forceImplicitlyTagged(ASN.SET);
                signedAttributes = new AttributeContainer((ASN1Object) signedAttributesSet.getValue());
                offset++;
            }

            algId = signerInfo.getComponentAt(3 + offset);
            signatureAlgorithm = new AlgorithmID(algId);

            signatureValue = (byte[]) signerInfo.getComponentAt(4 + offset).getValue();

            // Anything after the signature value is taken to be the [1] unsigned set and cast to
            // CON_SPEC.
            if (5 + offset < signerInfo.countComponents()) {
                conSpec = (CON_SPEC) signerInfo.getComponentAt(5 + offset);
                conSpec.forceImplicitlyTagged(ASN.SET);
                unsignedAttributes = new AttributeContainer((ASN1Object) conSpec.getValue());
            }
        } catch (Exception ex) {
            throw new CodingException(ex.toString());
        }
    }

    /**
     * Maps the key algorithm name to a digest. RSA keys go by key length, PSS keys by their
     * parameters, and DSA keys of up to 1024 bits get SHA-1. Larger DSA keys get SHA-256 when the
     * provider offers SHA256withDSA. EC keys get SHA-256 below 384 bits, SHA-384 below 512 and
     * SHA-512 otherwise, so 256 gives SHA-256, 384 gives SHA-384 and 521 gives SHA-512.
     */
    private AlgorithmID selectDigestAlgorithm(Key signingKey) {
        AlgorithmID digestAlgorithm = null;

        if (signingKey != null) {
            SecurityProvider securityProvider = this.securityProvider;
            if (securityProvider == null) {
                securityProvider = SecurityProvider.getSecurityProvider();
            }

            String keyAlgorithm = signingKey.getAlgorithm();
            if (keyAlgorithm.equalsIgnoreCase("RSA")) {
                digestAlgorithm = selectRsaDigestAlgorithm(signingKey);
            } else if (keyAlgorithm.equalsIgnoreCase("RSASSA-PSS")) {
                // PSS Key
                digestAlgorithm = selectPssDigestAlgorithm(signingKey);
            } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
                if (securityProvider.getKeyLength(signingKey) <= 1024) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
                } else {
                    try {
                        // first test if an implementation for SHA256 is available
                        securityProvider.getSignature("SHA256withDSA", 0, null);
                        digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                    } catch (Throwable thr) {
                        digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
                    }
                }
            } else if (keyAlgorithm.equalsIgnoreCase("SHA224WITHDSA")) {
                digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
            } else if (keyAlgorithm.equalsIgnoreCase("SHA256WITHDSA")) {
                digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
            } else if (keyAlgorithm.equalsIgnoreCase("ECDSA") || keyAlgorithm.equalsIgnoreCase("EC")) {
                int keyLength = securityProvider.getKeyLength(signingKey);
                if (keyLength < 384) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                } else if (keyLength < 512) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
                } else {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
                }
            }
        }

        // A null key or an unrecognized key algorithm ends up with SHA-256.
        if (digestAlgorithm == null) {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        }

        return digestAlgorithm;
    }

    /**
     * Called when only the signature algorithm is known. rsaEncryption and rsassaPss defer to the
     * key-based helpers. Other algorithms are matched by substrings of their upper-cased name. The
     * order matters: the SHA-2 names are tested before the bare "SHA" test, which catches any
     * remaining name containing SHA. For example, sha384WithRSAEncryption yields SHA-384 and
     * dsaWithSHA1 yields SHA-1.
     */
    private AlgorithmID selectDigestAlgorithmFor(Key signingKey, AlgorithmID signatureAlgorithm) {
        AlgorithmID digestAlgorithm = null;

        if (signatureAlgorithm == null) {
            digestAlgorithm = selectDigestAlgorithm(signingKey);
        } else if (signatureAlgorithm.equals(AlgorithmID.rsaEncryption)) {
            digestAlgorithm = selectRsaDigestAlgorithm(signingKey);
        } else if (signatureAlgorithm.equals(AlgorithmID.rsassaPss)) {
            digestAlgorithm = selectPssDigestAlgorithm(signingKey);
        } else {
            String algName = signatureAlgorithm.getName();
            if (algName != null) {
                // Locale.US keeps the upper-casing independent of the default locale, so the
                // substring tests behave the same everywhere.
                algName = algName.toUpperCase(Locale.US);
                if (algName.indexOf("SHA256") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                } else if (algName.indexOf("SHA512") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
                } else if (algName.indexOf("SHA384") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
                } else if (algName.indexOf("SHA224") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
                } else if (algName.indexOf("SHA1") != -1 || algName.indexOf("SHA") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
                } else if (algName.indexOf("RIPEMD160") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.ripeMd160.clone();
                } else if (algName.indexOf("RIPEMD128") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.ripeMd128.clone();
                } else if (algName.indexOf("WHIRLPOOL") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.whirlpool.clone();
                } else if (algName.indexOf("MD5") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.md5.clone();
                } else if (algName.indexOf("MD2") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.md2.clone();
                } else if (algName.indexOf("MD4") != -1) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.md4.clone();
                }
            }
        }

        // A null name, or a name with no recognized digest, gives SHA-256.
        if (digestAlgorithm == null) {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        }

        return digestAlgorithm;
    }

    /**
     * Chooses the digest by RSA modulus length as reported by the provider. A 2048- or 3072-bit
     * key gives SHA-256, 4096 or 7680 gives SHA-384, and 8192 gives SHA-512.
     */
    private final AlgorithmID selectRsaDigestAlgorithm(Key signingKey) {
        SecurityProvider securityProvider = this.securityProvider;
        if (securityProvider == null) {
            securityProvider = SecurityProvider.getSecurityProvider();
        }

        AlgorithmID digestAlgorithm;
        int keyLength = securityProvider.getKeyLength(signingKey);
        if (keyLength <= 3072) {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        } else if (keyLength <= 7680) {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
        } else {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
        }
        return digestAlgorithm;
    }

    /**
     * Takes the hash algorithm from the key's PSS parameters, for either a private or a public
     * key. Keys without PSS parameters, or whose parsing throws, fall back to the RSA key-length
     * rule. The exception is only printed in debug mode.
     */
    private final AlgorithmID selectPssDigestAlgorithm(Key signingKey) {
        AlgorithmID digestAlgorithm = null;

        try {
            AlgorithmParameterSpec pssSpec = null;
            if (signingKey instanceof PrivateKey) {
                RSAPrivateKey rsaKey = Util.getRSAPrivateKey(signingKey);
                if (rsaKey instanceof RSAPssPrivateKey) {
                    pssSpec = ((RSAPssPrivateKey) rsaKey).getParams();
                }
            } else if (signingKey instanceof PublicKey) {
                RSAPublicKey rsaKey = Util.getRSAPublicKey(signingKey);
                if (rsaKey instanceof RSAPssPublicKey) {
                    pssSpec = ((RSAPssPublicKey) rsaKey).getParams();
                }
            }

            if (pssSpec != null) {
                digestAlgorithm = ((RSAPssParameterSpec) pssSpec).getHashAlgorithm();
            }
        } catch (Exception ex) {
            if (debug) {
                System.err.println("Error parsing RSA-PSS key: " + ex.toString());
            }
        }

        if (digestAlgorithm == null) {
            digestAlgorithm = selectRsaDigestAlgorithm(signingKey);
        }
        return digestAlgorithm;
    }

    /**
     * Sets both algorithms together so they match each other. An EC key of up to 256 bits gets
     * SHA-256 with ecdsa-with-SHA256, up to 384 bits gets the SHA-384 pair, and larger keys get
     * the SHA-512 pair. DSA follows the same 1024-bit and probe rule as selectDigestAlgorithm. A
     * null key or an unknown algorithm leaves the SHA-256 and rsaEncryption defaults.
     */
    private void initAlgorithms(Key signingKey) {
        if (signingKey != null) {
            SecurityProvider securityProvider = this.securityProvider;
            if (securityProvider == null) {
                securityProvider = SecurityProvider.getSecurityProvider();
            }

            String keyAlgorithm = signingKey.getAlgorithm();
            if (keyAlgorithm.equalsIgnoreCase("RSA")) {
                signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
                digestAlgorithm = selectRsaDigestAlgorithm(signingKey);
            } else if (keyAlgorithm.equalsIgnoreCase("RSASSA-PSS")) {
                // PSS Key
                signatureAlgorithm = (AlgorithmID) AlgorithmID.rsassaPss.clone();
                digestAlgorithm = selectPssDigestAlgorithm(signingKey);
            } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
                if (securityProvider.getKeyLength(signingKey) <= 1024) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
                    signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
                } else {
                    try {
                        // first test if an implementation for SHA256 is available
                        securityProvider.getSignature("SHA256withDSA", 0, null);
                        digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                        signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
                    } catch (Throwable thr) {
                        digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
                        signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
                    }
                }
            } else if (keyAlgorithm.equalsIgnoreCase("SHA224WITHDSA")) {
                digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
                signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
            } else if (keyAlgorithm.equalsIgnoreCase("SHA256WITHDSA")) {
                digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
            } else if (keyAlgorithm.equalsIgnoreCase("ECDSA") || keyAlgorithm.equalsIgnoreCase("EC")) {
                int keyLength = securityProvider.getKeyLength(signingKey);
                if (keyLength <= 256) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
                } else if (keyLength <= 384) {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();
                } else {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();
                }
            }
        }

        if (digestAlgorithm == null) {
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        }

        if (signatureAlgorithm == null) {
            signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
        }

    }

    /**
     * Picks the signature algorithm from the key algorithm and the already chosen digest. RSA keys
     * get rsaEncryption whatever the digest. DSA keys map SHA-1, SHA-224 and SHA-256 to the
     * matching DSA algorithm. EC keys map SHA-1 through SHA-512. For DSA and EC, any other digest
     * leaves the result null.
     */
    private AlgorithmID selectSignatureAlgorithm(Key signingKey, AlgorithmID digestAlgorithm) {
        AlgorithmID signatureAlgorithm = null;

        // With no key to inspect, rsaEncryption is the default.
        if (signingKey == null) {
            signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
        } else {
            String keyAlgorithm = signingKey.getAlgorithm();
            if (keyAlgorithm.equalsIgnoreCase("RSA")) {
                signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
            } else if (keyAlgorithm.equalsIgnoreCase("RSASSA-PSS")) {
                signatureAlgorithm = (AlgorithmID) AlgorithmID.rsassaPss.clone();
            } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
                if (digestAlgorithm.equals(AlgorithmID.sha) || digestAlgorithm.equals(AlgorithmID.sha1)) {
                    signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
                } else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
                    signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
                } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
                    signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
                }
            } else if (keyAlgorithm.equalsIgnoreCase("ECDSA") || keyAlgorithm.equalsIgnoreCase("EC")) {
                if (digestAlgorithm.equals(AlgorithmID.sha) || digestAlgorithm.equals(AlgorithmID.sha1)) {
                    signatureAlgorithm = (AlgorithmID) AlgorithmID.ecdsa_With_SHA1.clone();
                } else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA224.clone();
                } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
                } else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();
                } else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
                    signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();
                }
            } else {
                // fall-back
                signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
            }
        }
        return signatureAlgorithm;
    }

    /**
     * Computes the digest through the content digester on each call and turns any failure into a
     * CMSException.
     */
    public byte[] getDigest() throws CMSException {
        try {
            return contentDigester.getMessageDigest(digestAlgorithm);
        } catch (Exception ex) {
            throw new CMSException("Cannot calculate the digest on the content: " + ex.getMessage());
        }
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getSignatureValue() {
        return signatureValue;
    }

    boolean isSignatureSet() {
        return signatureSet;
    }

    public Attribute getSignedAttribute(ObjectID oid) {
        return signedAttributes.getAttribute(oid);
    }

    /**
     * Returns null when the attribute is absent. Otherwise it returns the attribute's value,
     * turning an UnknownAttributeValue into a typed value through AttributeContainer. A decoding
     * error becomes a CMSException naming the OID.
     */
    public AttributeValue getSignedAttributeValue(ObjectID oid) throws CMSException {
        AttributeValue value = null;

        Attribute attribute = getSignedAttribute(oid);
        if (attribute != null) {
            try {
                value = attribute.getAttributeValue();
                // try to decode UnknownAttributeValues
                if (value instanceof UnknownAttributeValue) {
                    value = AttributeContainer.decodeAttributeValue((UnknownAttributeValue) value);
                }
            } catch (CodingException ex) {
                throw new CMSException("Cannot decode attribute " + oid.getName() + ": " + ex.getMessage());
            }
        }
        return value;
    }

    public Attribute[] getSignedAttributes() {
        return signedAttributes.toArray();
    }

    public Attribute[] getSignedAttributes(ObjectID oid) {
        return signedAttributes.getAttributes(oid);
    }

    /**
     * Reads the digest that the signer stored. It throws when there are no signed attributes or no
     * messageDigest attribute, and it re-parses the value when it is not already a
     * CMSMessageDigest.
     */
    public byte[] getSignedDigest() throws CMSException {
        if (signedAttributes.size() == 0) {
            throw new CMSException("No signed attributes included!");
        }

        try {
            AttributeValue messageDigest = getSignedAttributeValue(CMSMessageDigest.oid);
            if (messageDigest == null) {
                throw new CMSException("MessageDigest not included in signed attributes!");
            }

            CMSMessageDigest digestAttribute = messageDigest instanceof CMSMessageDigest ? (CMSMessageDigest) messageDigest
                    : new CMSMessageDigest(messageDigest.toASN1Object());
            return digestAttribute.getDigest();
        } catch (CodingException ex) {
            throw new CMSException("Error parsing MessageDigest attribute: " + ex.toString());
        }
    }

    public CertificateIdentifier getSignerIdentifier() {
        return signerIdentifier;
    }

    /**
     * Returns null when the attribute is absent or its value array is null. More than one such
     * attribute, or a value count other than one, throws. An untyped value is parsed into a
     * SigningCertificate, and this instance's provider, possibly null, is handed to it.
     */
    public SigningCertificate getSigningCertificateAttribute() throws CMSException {
        SigningCertificate signingCertificate = null;
        Attribute[] certAttributes = getSignedAttributes(ObjectID.signingCertificate);
        if (certAttributes != null && certAttributes.length > 0) {
            if (certAttributes.length > 1) {
                throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
            }

            try {
                AttributeValue[] certAttributeValues = certAttributes[0].getAttributeValues();

                if (certAttributeValues != null) {
                    int size = certAttributeValues.length;
                    if (size == 0) {
                        throw new CMSException("SigningCertificate attribute must not be empty!");
                    }

                    if (size > 1) {
                        throw new CMSException("SigningCertificate attribute contains more than only one value!");
                    }

                    AttributeValue value = certAttributeValues[0];
                    signingCertificate = (SigningCertificate) (value instanceof SigningCertificate ? value
                            : new SigningCertificate(value.toASN1Object()));
                    signingCertificate.setSecurityProvider(securityProvider);
                }
            } catch (CodingException ex) {
                throw new CMSException("Error when parsing SigningCertificate attribute: " + ex.getMessage());
            }
        }
        return signingCertificate;
    }

    /**
     * Same rules as getSigningCertificateAttribute, applied to the SigningCertificateV2 attribute.
     */
    public SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {
        SigningCertificateV2 signingCertificate = null;
        Attribute[] certAttributes = getSignedAttributes(SigningCertificateV2.oid);
        if (certAttributes != null && certAttributes.length > 0) {
            if (certAttributes.length > 1) {
                throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
            }

            try {
                AttributeValue[] certAttributeValues = certAttributes[0].getAttributeValues();

                if (certAttributeValues != null) {
                    int size = certAttributeValues.length;
                    if (size == 0) {
                        throw new CMSException("SigningCertificateV2 attribute must not be empty!");
                    }

                    if (size > 1) {
                        throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
                    }

                    AttributeValue value = certAttributeValues[0];
                    signingCertificate = (SigningCertificateV2) (value instanceof SigningCertificateV2 ? value
                            : new SigningCertificateV2(value.toASN1Object()));
                    signingCertificate.setSecurityProvider(securityProvider);
                }
            } catch (CodingException ex) {
                throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + ex.getMessage());
            }
        }
        return signingCertificate;
    }

    public Attribute getUnsignedAttribute(ObjectID oid) {
        return unsignedAttributes.getAttribute(oid);
    }

    /**
     * Unsigned counterpart of getSignedAttributeValue, with the same null return and decoding
     * behavior.
     */
    public AttributeValue getUnsignedAttributeValue(ObjectID type) throws CMSException {
        AttributeValue value = null;

        Attribute attribute = getUnsignedAttribute(type);
        if (attribute != null) {
            try {
                value = attribute.getAttributeValue();
                // try to decode UnknownAttributeValues
                if (value instanceof UnknownAttributeValue) {
                    value = AttributeContainer.decodeAttributeValue((UnknownAttributeValue) value);
                }
            } catch (CodingException ex) {
                throw new CMSException("Cannot decode attribute " + type.getName() + ": " + ex.getMessage());
            }
        }
        return value;
    }

    public Attribute[] getUnsignedAttributes() {
        return unsignedAttributes.toArray();
    }

    public Attribute[] getUnsignedAttributes(ObjectID oid) {
        return unsignedAttributes.getAttributes(oid);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Shared by all constructors before anything else, so the containers are never null and the
     * version starts at 1.
     */
    private void initDefaults() {
        version = 1;
        signatureSetEncoding = false;
        signedAttributes = new AttributeContainer();
        unsignedAttributes = new AttributeContainer();
    }

    /**
     * The signer identifier must match first. With no signed attributes, or with neither ESS
     * signing-certificate attribute, that match decides the result. Otherwise each attribute that
     * is present must also accept the certificate. For example, a V1 match with a V2 mismatch
     * returns false.
     */
    public boolean isSignerCertificate(X509Certificate signingCert) throws CMSException {
        boolean isSignerCert = false;
        // check the signerIdentifier
        if (signerIdentifier.identifiesCert(signingCert)) {
            if (signedAttributes.size() == 0) {
                isSignerCert = true;
            } else {
                SigningCertificate certAttribute = getSigningCertificateAttribute();
                SigningCertificate certV2Attribute = getSigningCertificateV2Attribute();

                if (certAttribute == null && certV2Attribute == null) {
                    isSignerCert = true;
                } else {
                    try {
                        isSignerCert = true;
                        if (certAttribute != null) {
                            isSignerCert = certAttribute.isSignerCertificate(signingCert);
                        }

                        if (isSignerCert) {
                            boolean v2Match = true;
                            if (certV2Attribute != null) {
                                v2Match = certV2Attribute.isSignerCertificate(signingCert);
                            }
                            isSignerCert = isSignerCert && v2Match;
                        }
                    } catch (NoSuchAlgorithmException nsae) {
                        throw new CMSException("Cannot check included SigningCertificate attribute: Algorithm not supported: " + nsae.toString());
                    }
                }
            }
        }
        return isSignerCert;
    }

    /**
     * A null OID is ignored and leaves the signature untouched.
     */
    public void removeSignedAttribute(ObjectID oid) {
        if (oid != null) {
            signedAttributes.removeAttribute(oid);
            if (!signatureSet) {
                // signature over signed attributes is not valid anymore
                signatureValue = null;
            }
        }
    }

    public void removeUnSignedAttribute(ObjectID oid) {
        if (oid != null) {
            unsignedAttributes.removeAttribute(oid);
        }
    }

    /**
     * Package-private. It must be called before signing, getDigest or verifySignature(PublicKey),
     * because each of them dereferences the digester.
     */
    void setContentDigester(DigestProvider digester) {
        this.contentDigester = digester;
    }

    /**
     * Delegates, so it also marks the signature as set and fixes the verification encoding.
     */
    public void setEncryptedDigest(byte[] encryptedDigest) {
        setSignatureValue(encryptedDigest);
    }

    public void setSecurityProvider(SecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    /**
     * Both flags become true. Later signed-attribute changes keep this value, and verifySignature
     * then tries only the true SET encoding, with no retry.
     */
    public void setSignatureValue(byte[] encodedSignatureValue) {
        this.signatureValue = encodedSignatureValue;
        this.signatureSet = true;
        this.signatureSetEncoding = true;
    }

    /**
     * Clears before adding, so the given array becomes the complete set of signed attributes.
     */
    public void setSignedAttributes(Attribute[] attributes) {
        signedAttributes.clearAll();
        signedAttributes.addAttributes(attributes);
        if (!signatureSet) {
            // signature over signed attributes is not valid anymore
            signatureValue = null;
        }
    }

    public void setUnsignedAttributes(Attribute[] attributes) {
        unsignedAttributes.clearAll();
        unsignedAttributes.addAttributes(attributes);
    }

    /**
     * Emits components in the order decode expects. calculateSignature runs before the signed
     * attributes are added, because it may insert the messageDigest attribute and fill
     * signatureValue. Any failure is rethrown as a CodingException.
     */
    public ASN1Object toASN1Object() throws CodingException {
        ConstructedType signerInfo = new SEQUENCE();

        try {
            signerInfo.addComponent(new INTEGER(version));

            signerInfo.addComponent(new RecipientIdentifier(signerIdentifier).toASN1Object());

            signerInfo.addComponent(digestAlgorithm.toASN1Object());

            // calculate the signature, if not already done
            calculateSignature();

            if (signedAttributes.size() > 0) {
                SET signedAttributesSet = signedAttributes.toAsn1SET(true);

                // Implicit [0] tag over the SET, the form decode reverses with
                // forceImplicitlyTagged(ASN.SET).
                signerInfo.addComponent(new CON_SPEC(0, signedAttributesSet, true));
            }

            // DSA (but not ECDSA) signature algorithm ids are encoded without parameters
            boolean includeParams = true;
            String signatureAlgorithmImplName = signatureAlgorithm.getImplementationName();

            if (signatureAlgorithmImplName != null) {
                signatureAlgorithmImplName = signatureAlgorithmImplName.toUpperCase(Locale.US);
                // Names are upper-cased first. "SHA256withDSA" contains DSA but not ECDSA, so its
                // parameters are omitted. "SHA256withECDSA" and "SHA256withRSA" keep theirs. A
                // null implementation name keeps the parameters.
                includeParams = signatureAlgorithmImplName.indexOf("DSA") == -1 || signatureAlgorithmImplName.indexOf("ECDSA") != -1;
            }

            if (!includeParams) {
                // Clears the parameter on the stored signatureAlgorithm itself, so
                // getSignatureAlgorithm shows it without one afterwards.
                signatureAlgorithm.setParameter(null);
                signerInfo.addComponent(signatureAlgorithm.toASN1Object(false));
            } else {
                signerInfo.addComponent(signatureAlgorithm.toASN1Object());
            }

            signerInfo.addComponent(new OCTET_STRING(signatureValue));

            // An empty unsigned container is left out completely rather than written as an empty
            // [1] set.
            if (unsignedAttributes.size() > 0) {
                SET unsignedAttributesSet = unsignedAttributes.toAsn1SET(true);

                signerInfo.addComponent(new CON_SPEC(1, unsignedAttributesSet, true));
            }
        } catch (Exception ex) {
            throw new CodingException(ex.toString());
        }
        return signerInfo;
    }

    public String toString() {
        return toString(false);
    }

    /**
     * Prints only the signature's length and a short prefix of its bytes. The verbose flag is not
     * read here.
     */
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version: " + version + "\n");

        buffer.append("SignerID: {\n");
        Utils.printIndented(((KeyIdentifier) signerIdentifier).toString(), true, buffer);
        buffer.append("\n}\n");

        buffer.append("DigestAlgorithm: " + digestAlgorithm + "\n");
        buffer.append("SignatureAlgorithm: " + signatureAlgorithm + "\n");

        buffer.append("SignatureValue: ");
        if (signatureValue != null) {
            buffer.append(signatureValue.length + " Bytes [" + Util.toString(signatureValue, 0, 5) + "...]");
        }
        buffer.append("\n");

        buffer.append("Signed Attributes: {\n");
        if (signedAttributes.size() > 0) {
            Utils.printIndented(signedAttributes.toString(), true, buffer);
        }
        buffer.append("\n}\n");

        buffer.append("Unsigned Attributes: {\n");
        if (unsignedAttributes.size() > 0) {
            Utils.printIndented(unsignedAttributes.toString(), true, buffer);
        }
        buffer.append("\n}\n");

        return buffer.toString();
    }

    /**
     * Both digest failures are rethrown as CMSSignatureException carrying the signer identifier
     * before the comparison runs.
     */
    public boolean verifySignature(PublicKey signerKey) throws CMSSignatureException {
        byte[] digest = null;
        try {
            digest = contentDigester.getMessageDigest(digestAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CMSSignatureException("Digest algorithm not available: " + nsae.getMessage(), nsae,
                    signerIdentifier);
        } catch (CMSRuntimeException ex) {
            throw new CMSSignatureException("Error calculating digest for algorithm "
                    + digestAlgorithm.getAlgorithm().getName() + ": " + ex.getMessage(), ex, signerIdentifier);
        }

        return verifySignature(digest, signerKey);
    }

    /**
     * With signed attributes, three checks must pass in order: the content type, when present,
     * must equal the encapsulated type; the messageDigest attribute must equal contentDigest;
     * and the signature must verify over the encoded attributes. Without signed attributes,
     * contentDigest itself is verified against the signature.
     */
    public boolean verifySignature(byte[] contentDigest, PublicKey signerKey) throws CMSSignatureException {
        SecurityProvider securityProvider = this.securityProvider;
        if (securityProvider == null) {
            securityProvider = SecurityProvider.getSecurityProvider();
        }

        CMSSignatureException signEx = null;
        try {
            if (signedAttributes.size() > 0) {
                // first perform content-type and message digest check
                CMSContentType contentType = null;

                AttributeValue value = getSignedAttributeValue(CMSContentType.oid);

                if (value != null) {
                    contentType = value instanceof CMSContentType ? (CMSContentType) value
                            : new CMSContentType(value.toASN1Object());
                }

                if (contentType != null) {
                    // The digester is cast to SignedDataStream here, so a content-type attribute
                    // can only be checked when the digester is one.
                    if (!contentType.get().equals(((SignedDataStream) contentDigester).getEncapsulatedContentType())) {
                        throw new InvalidContentTypeException();
                    }
                }

                // Compares the freshly computed content digest with the one in the messageDigest
                // attribute, before any signature work.
                if (!CryptoUtils.equalsBlock(contentDigest, getSignedDigest())) {
                    throw new InvalidContentHashException();
                }

                boolean sigValid = false;
                try {
                    // After decode the flag is false, so the first try uses that encoding. After
                    // signing or setSignatureValue it is true, and this is the only try.
                    byte[] encodedSignedAttributes = DerCoder.encode(signedAttributes.toAsn1SET(signatureSetEncoding));

                    sigValid = securityProvider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
                            signerKey, encodedSignedAttributes, signatureValue);

                } catch (CMSSignatureException ex) {
                    sigValid = false;
                    // keep the exception in case the retry fails
                    signEx = ex;
                }

                // The retry runs only if the first try failed and the flag was false. A first-try
                // exception is kept in signEx, so a later coding or other error reports that
                // exception instead. A CMSSignatureException from the retry itself is rethrown by
                // the matching catch below.
                if (!sigValid && !signatureSetEncoding) {
                    // try encoding set to true
                    byte[] encodedSignedAttributes = DerCoder.encode(signedAttributes.toAsn1SET(true));
                    sigValid = securityProvider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
                            signerKey, encodedSignedAttributes, signatureValue);
                }

                return sigValid;
            }

            // Without signed attributes, the signature must verify directly over contentDigest.
            return securityProvider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, signerKey,
                    contentDigest, signatureValue);
        } catch (CodingException ex) {
            // When the first signature attempt had already failed with an exception, that
            // exception is reported rather than the later encoding error.
            if (signEx != null) {
                throw signEx;
            }
            throw new CMSSignatureException("Error encoding signed attributes: " + ex.toString(), ex,
                    signerIdentifier);
        } catch (CMSSignatureException ex) {
            throw ex;
        } catch (Exception ex) {
            if (signEx != null) {
                throw signEx;
            }
            throw new CMSSignatureException(ex, signerIdentifier);
        }
    }

}
