package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;

/**
 * The CMS SubjectKeyIdentifier (an OCTET STRING) as certificate identifier: it identifies the
 * certificate whose SubjectKeyIdentifier extension holds the same key identifier.
 */
public class SubjectKeyID implements CertificateIdentifier {

  /** The OID of the SubjectKeyIdentifier certificate extension. */
  private static final String SUBJECT_KEY_IDENTIFIER_OID = "2.5.29.14";

  /**
   * Set by every constructor; the certificate constructor rejects a certificate without the
   * extension, so there it is never null.
   */
  private byte[] keyIdentifier_;

  /**
   * Creates a SubjectKeyID from its ASN.1 OCTET STRING.
   *
   * @param obj the OCTET STRING
   * @exception CodingException if obj is no OCTET STRING
   */
  public SubjectKeyID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates a SubjectKeyID from the SubjectKeyIdentifier extension of the given certificate.
   *
   * @param cert the certificate
   * @exception X509ExtensionException if the certificate has no such extension or it cannot be read
   */
  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    keyIdentifier_ = getKeyIdentifier(cert);
    if (keyIdentifier_ == null) {
      throw new X509ExtensionException("Certificate has no SubjectKeyIdentifier extension!");
    }
  }

  /**
   * Returns the key identifier of the SubjectKeyIdentifier extension of the certificate, or null.
   */
  private static byte[] getKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
    byte[] extValue = cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_OID);
    if (extValue == null) {
      return null;
    }
    // A missing extension gives null, but an extension that cannot be decoded, or whose values are
    // not byte arrays, becomes an X509ExtensionException.
    try {
      // the extension value is an OCTET STRING that wraps the KeyIdentifier OCTET STRING
      byte[] inner = (byte[]) DerCoder.decode(extValue).getValue();
      // The second decode unwraps the inner KeyIdentifier OCTET STRING, so only the raw identifier
      // octets are returned.
      return (byte[]) DerCoder.decode(inner).getValue();
    } catch (Exception ex) {
      throw new X509ExtensionException("Cannot read SubjectKeyIdentifier: " + ex.getMessage());
    }
  }

  /**
   * Decodes this SubjectKeyID from an OCTET STRING.
   *
   * @param obj the OCTET STRING
   * @exception CodingException if obj is no OCTET STRING
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING)) {
      throw new CodingException("SubjectKeyID must be an OCTET STRING!");
    }
    keyIdentifier_ = (byte[]) obj.getValue();
  }

  /**
   * Returns {@link KeyIdentifier#SUBJECT_KEY_IDENTIFIER}.
   */
  public int getKeyIdType() {
    return SUBJECT_KEY_IDENTIFIER;
  }

  /**
   * Returns "SubjectKeyID".
   */
  public String getKeyIdTypeName() {
    return "SubjectKeyID";
  }

  /**
   * Tells whether the certificate's SubjectKeyIdentifier extension holds this key identifier.
   */
  public boolean identifiesCert(X509Certificate cert) {
    try {
      // Arrays.equals is false when only one side is null, so a certificate without the extension
      // does not match a set identifier. An unreadable extension counts as no match, not as an
      // error.
      return Arrays.equals(keyIdentifier_, getKeyIdentifier(cert));
    } catch (X509ExtensionException ex) {
      return false;
    }
  }

  /**
   * Returns the key identifier as OCTET STRING.
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier_);
  }

  /**
   * Compares the key identifiers.
   */
  public boolean equals(Object obj) {
    // Equality and hash go by array contents, so two instances decoded separately from the same
    // octets are equal and hash alike.
    return (obj instanceof SubjectKeyID) && Arrays.equals(keyIdentifier_, ((SubjectKeyID) obj).keyIdentifier_);
  }

  public int hashCode() {
    return Arrays.hashCode(keyIdentifier_);
  }

  public String toString() {
    return Util.toString(keyIdentifier_);
  }
}
