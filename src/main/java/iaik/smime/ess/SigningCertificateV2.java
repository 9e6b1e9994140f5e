package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

/**
 * The ESS SigningCertificateV2 attribute (RFC 5035), a {@link SigningCertificate} whose
 * certificate hashes may use any hash algorithm (a created one uses SHA-256, the default):
 *
 * <blockquote><pre>
 * SigningCertificateV2 ::= SEQUENCE {
 *   certs SEQUENCE OF ESSCertIDv2,
 *   policies SEQUENCE OF PolicyInformation OPTIONAL }
 *
 * ESSCertIDv2 ::= SEQUENCE {
 *   hashAlgorithm AlgorithmIdentifier DEFAULT {algorithm id-sha256},
 *   certHash Hash,
 *   issuerSerial IssuerSerial OPTIONAL }
 * </pre></blockquote>
 */
public class SigningCertificateV2 extends SigningCertificate
{

  /**
   * The full OID of the attribute type.
   */
  public final static ObjectID oid = ObjectID.signingCertificateV2;

  static {
    // Registration runs when this class is loaded, so Attribute can map this OID to this class
    // only once the class has been touched.
    Attribute.register(oid, SigningCertificateV2.class);
  }

  /**
   * Creates an empty <code>SigningCertificateV2</code>, to be decoded.
   */
  public SigningCertificateV2()
  {}

  /**
   * Decodes a <code>SigningCertificateV2</code>.
   *
   * @param obj
   *                the attribute value
   * @throws CodingException
   *                 if decoding fails
   */
  public SigningCertificateV2(ASN1Object obj)
      throws CodingException
  {
    // Decoding happens here, so a malformed value fails in the constructor with CodingException.
    decode(obj);
  }

  /**
   * Creates a <code>SigningCertificateV2</code> for the given certificates, the signer's first,
   * hashed with SHA-256.
   *
   * @param certs
   *                the certificates
   * @throws NoSuchAlgorithmException
   *                 if SHA-256 is not available
   * @throws CertificateEncodingException
   *                 if a certificate cannot be encoded
   */
  public SigningCertificateV2(X509Certificate[] certs)
      throws NoSuchAlgorithmException, CertificateEncodingException
  {
    // The certificate IDs are built by the superclass constructor.
    super(certs);
  }

  /**
   * Returns SHA-256, the default hash algorithm of an ESSCertIDv2.
   */
  AlgorithmID getDefaultHashAlgorithm()
  {
    // Overrides the superclass default: by the ASN.1 DEFAULT above, an ESSCertIDv2 without
    // hashAlgorithm means SHA-256, so this value must stay SHA-256 to read such IDs.
    return AlgorithmID.sha256;
  }

  /**
   * Returns the OID of the attribute type.
   *
   * @return the OID of the attribute type
   */
  public ObjectID getAttributeType()
  {
    // Returns the V2 OID, so an encoded attribute carries the V2 type and not the one of
    // SigningCertificate.
    return oid;
  }

}
