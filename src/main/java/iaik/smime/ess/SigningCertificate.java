package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

/**
 * The ESS SigningCertificate attribute (RFC 2634), which binds the signer's certificate to the
 * signature by a SHA-1 hash of it:
 *
 * <blockquote><pre>
 * SigningCertificate ::= SEQUENCE {
 *   certs SEQUENCE OF ESSCertID,
 *   policies SEQUENCE OF PolicyInformation OPTIONAL }
 *
 * ESSCertID ::= SEQUENCE {
 *   certHash Hash,
 *   issuerSerial IssuerSerial OPTIONAL }
 * </pre></blockquote>
 *
 * The first certificate is the signer's. Only the certificate hashes are written; issuerSerial
 * and policies of a received attribute are kept in its encoding but not read.
 */
public class SigningCertificate extends ESSAttributeValue
{

  /**
   * The full OID of the attribute type.
   */
  public final static ObjectID oid = ObjectID.signingCertificate;

  /**
   * The hash algorithm of the certificate hashes.
   */
  private AlgorithmID hashAlgorithm;

  /**
   * The certificate hashes, the signer's first.
   */
  private byte[][] certHashes;

  /**
   * The encoding of a decoded attribute, written back unchanged.
   */
  private ASN1Object encoding;

  /**
   * The provider for hashing, or <code>null</code> for the default one.
   */
  private SecurityProvider securityProvider;

  static {
    // Maps the OID to this class for attribute decoding as soon as the class is loaded.
    Attribute.register(oid, SigningCertificate.class);
  }

  /**
   * Creates an empty <code>SigningCertificate</code>, to be decoded.
   */
  public SigningCertificate()
  {}

  /**
   * Decodes a <code>SigningCertificate</code>.
   *
   * @param obj
   *                the attribute value
   * @throws CodingException
   *                 if decoding fails
   */
  public SigningCertificate(ASN1Object obj)
      throws CodingException
  {
    decode(obj);
  }

  /**
   * Creates a <code>SigningCertificate</code> for the given certificates, the signer's first.
   *
   * @param certs
   *                the certificates
   * @throws NoSuchAlgorithmException
   *                 if the hash algorithm is not available
   * @throws CertificateEncodingException
   *                 if a certificate cannot be encoded
   */
  public SigningCertificate(X509Certificate[] certs)
      throws NoSuchAlgorithmException, CertificateEncodingException
  {
    // A subclass overriding getDefaultHashAlgorithm hashes created attributes with its own
    // default.
    hashAlgorithm = getDefaultHashAlgorithm();
    certHashes = new byte[certs.length][];
    // Order is kept: certHashes[0] is the signer's, which isSignerCertificate relies on. An empty
    // array gives an empty certs list that matches no certificate.
    for (int i = 0; i < certs.length; i++) {
      certHashes[i] = hash(certs[i]);
    }
  }

  /**
   * Hashes the certificate with the hash algorithm.
   */
  private byte[] hash(X509Certificate cert)
      throws NoSuchAlgorithmException, CertificateEncodingException
  {
    // The provider is chosen on each call. setSecurityProvider after construction affects later
    // isSignerCertificate checks, but not hashes already computed.
    SecurityProvider provider = (securityProvider == null) ? SecurityProvider.getSecurityProvider() : securityProvider;
    return provider.getHash(hashAlgorithm, cert.getEncoded());
  }

  /**
   * Returns the hash algorithm that is the default of an ESSCertID: SHA-1 here, SHA-256 for
   * SigningCertificateV2.
   */
  AlgorithmID getDefaultHashAlgorithm()
  {
    return AlgorithmID.sha1;
  }

  /**
   * Decodes the attribute value. The hash algorithm is taken from the first ESSCertID.
   *
   * @param obj
   *                the attribute value
   * @throws CodingException
   *                 if decoding fails
   */
  public void decode(ASN1Object obj)
      throws CodingException
  {
    ASN1Object certs = obj.getComponentAt(0);
    // Reset before the loop so a reused instance does not keep an earlier algorithm. It is
    // replaced only when the first ESSCertID carries one.
    hashAlgorithm = getDefaultHashAlgorithm();
    certHashes = new byte[certs.countComponents()][];
    for (int i = 0; i < certHashes.length; i++) {
      ASN1Object certId = certs.getComponentAt(i);
      // an ESSCertIDv2 may start with the hash algorithm
      int hashIndex = certId.getComponentAt(0).isA(ASN.SEQUENCE) ? 1 : 0;
      // Only the first entry's algorithm is read. Algorithms on later entries are skipped, and
      // their hashes are kept as bare bytes.
      if (i == 0 && hashIndex == 1) {
        hashAlgorithm = new AlgorithmID(certId.getComponentAt(0));
      }
      certHashes[i] = (byte[]) certId.getComponentAt(hashIndex).getValue();
    }
    // Keeping obj makes toASN1Object return it unchanged, so issuerSerial, policies and algorithm
    // identifiers survive re-encoding.
    encoding = obj;
  }

  /**
   * Sets the provider used for hashing certificates.
   *
   * @param provider
   *                the provider, or <code>null</code> for the default one
   */
  public void setSecurityProvider(SecurityProvider provider)
  {
    securityProvider = provider;
  }

  /**
   * Tells whether the given certificate is the signer's, i.e. its hash equals the first
   * certificate hash.
   *
   * @param cert
   *                the certificate
   * @return <code>true</code> if it is the signer's certificate
   * @throws NoSuchAlgorithmException
   *                 if the hash algorithm is not available
   */
  public boolean isSignerCertificate(X509Certificate cert)
      throws NoSuchAlgorithmException
  {
    try {
      // An empty certs list never matches. The certificate is hashed with hashAlgorithm, which for
      // a decoded attribute is the algorithm of its first ESSCertID. A certificate that cannot be
      // encoded counts as no match.
      return certHashes.length > 0 && CryptoUtils.equalsBlock(certHashes[0], hash(cert));
    }
    catch (CertificateEncodingException ex) {
      return false;
    }
  }

  /**
   * Returns the OID of the attribute type.
   *
   * @return the OID of the attribute type
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }

  /**
   * Encodes the attribute value; a decoded one is returned as it was decoded, a created one has
   * only the certificate hashes, made with the default hash algorithm.
   *
   * @return the attribute value as ASN1Object
   */
  public ASN1Object toASN1Object()
  {
    // A decoded attribute always re-encodes exactly as received.
    if (encoding != null) {
      return encoding;
    }
    SEQUENCE certs = new SEQUENCE();
    for (int i = 0; i < certHashes.length; i++) {
      SEQUENCE certId = new SEQUENCE();
      // Only certHash is written; issuerSerial and any algorithm identifier are left out.
      certId.addComponent(new OCTET_STRING(certHashes[i]));
      certs.addComponent(certId);
    }
    SEQUENCE value = new SEQUENCE();
    value.addComponent(certs);
    return value;
  }

  /**
   * Compares the encodings.
   *
   * @param other
   *                the object to compare with
   * @return <code>true</code> if the other is of the same class with the same encoding
   */
  public boolean equals(Object other)
  {
    // Comparing classes keeps a subclass instance from equaling this class even when the bytes are
    // the same.
    return (other != null) && other.getClass() == getClass()
        && CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()), DerCoder.encode(((SigningCertificate) other).toASN1Object()));
  }

  /**
   * Returns the hash algorithm and the number of certificate hashes.
   *
   * @return the string representation
   */
  public String toString()
  {
    // For a decoded attribute, hashAlgorithm is the one taken from the first ESSCertID, or the
    // default.
    return getAttributeType().getName() + ": " + certHashes.length + " " + hashAlgorithm.getName() + " certificate hash(es)";
  }

}
