package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A {@link KeyIdentifier} that identifies a certificate, e.g. an {@link IssuerAndSerialNumber}
 * or a {@link SubjectKeyID}.
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /**
   * Tells whether this identifier identifies the given certificate.
   *
   * @param cert the certificate
   * @return true if this identifier identifies the certificate
   */
  boolean identifiesCert(X509Certificate cert);
}
