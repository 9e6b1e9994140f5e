// Stand-in for outside code that can't be had: an X.509 certificate whose parsing and every
// certificate operation are handed on to the JDK's CertificateFactory("X.509") certificate; the
// issuer and subject names are handed on to iaik.asn1.structures.Name.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate; equals and hashCode (inherited) compare the encodings.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  /** The parsed JDK certificate everything is handed on to. */
  private final java.security.cert.X509Certificate cert;
  private final Name issuer;
  private final Name subject;

  /**
   * Reads one DER encoded certificate from the stream.
   *
   * @param in the stream to read from
   * @throws IOException if reading fails
   * @throws CertificateException if the certificate cannot be parsed
   */
  public X509Certificate(InputStream in) throws IOException, CertificateException {
    this(CertificateFactory.getInstance("X.509").generateCertificate(in));
  }

  /**
   * Parses a DER encoded certificate, e.g. the getEncoded() of a JDK certificate.
   *
   * @param encoded the encoding
   * @throws CertificateException if the certificate cannot be parsed
   */
  public X509Certificate(byte[] encoded) throws CertificateException {
    this(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
  }

  private X509Certificate(java.security.cert.Certificate cert) throws CertificateException {
    this.cert = (java.security.cert.X509Certificate) cert;
    issuer = toName(this.cert.getIssuerX500Principal());
    subject = toName(this.cert.getSubjectX500Principal());
  }

  /** Builds a Name from the DER encoding of the JDK principal. */
  static Name toName(X500Principal principal) throws CertificateException {
    try {
      return new Name(DerCoder.decode(principal.getEncoded()));
    } catch (CodingException ex) {
      throw new CertificateException("Cannot parse name: " + ex.getMessage());
    }
  }

  /**
   * Returns the certificate as ASN.1 object.
   *
   * @return the decoded encoding
   * @throws CodingException if the encoding cannot be decoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    try {
      return DerCoder.decode(getEncoded());
    } catch (CertificateException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /** Returns the issuer as {@link Name}. */
  public Principal getIssuerDN() { return issuer; }

  /** Returns the subject as {@link Name}. */
  public Principal getSubjectDN() { return subject; }

  // the rest is handed on to the JDK object
  public X500Principal getIssuerX500Principal() { return cert.getIssuerX500Principal(); }
  public X500Principal getSubjectX500Principal() { return cert.getSubjectX500Principal(); }
  public void checkValidity() throws java.security.cert.CertificateExpiredException,
      java.security.cert.CertificateNotYetValidException { cert.checkValidity(); }
  public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException,
      java.security.cert.CertificateNotYetValidException { cert.checkValidity(date); }
  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
    return cert.getTBSCertificate();
  }
  public byte[] getSignature() { return cert.getSignature(); }
  public String getSigAlgName() { return cert.getSigAlgName(); }
  public String getSigAlgOID() { return cert.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
  public int getBasicConstraints() { return cert.getBasicConstraints(); }
  public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return cert.getEncoded(); }
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(key); }
  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }
  public String toString() { return cert.toString(); }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
}
