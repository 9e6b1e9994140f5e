// Stand-in for outside code that can't be had: an X.509 CRL whose parsing and every CRL operation
// are handed on to the JDK's CertificateFactory("X.509") CRL; the issuer name is handed on to
// iaik.asn1.structures.Name.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 CRL (type "X.509"); equals and hashCode (inherited) compare the encodings.
 */
public class X509CRL extends java.security.cert.X509CRL {

  /** The parsed JDK CRL everything is handed on to. */
  private final java.security.cert.X509CRL crl;
  private final Name issuer;

  /**
   * Reads one DER encoded CRL from the stream.
   *
   * @param in the stream to read from
   * @throws IOException if reading fails
   * @throws CRLException if the CRL cannot be parsed
   */
  public X509CRL(InputStream in) throws IOException, CRLException {
    try {
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
      issuer = X509Certificate.toName(crl.getIssuerX500Principal());
    } catch (CertificateException ex) {
      throw new CRLException(ex.getMessage());
    }
  }

  /**
   * Returns the CRL as ASN.1 object.
   *
   * @return the decoded encoding
   * @throws CodingException if the encoding cannot be decoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    try {
      return DerCoder.decode(getEncoded());
    } catch (CRLException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /** Returns the issuer as {@link Name}. */
  public Principal getIssuerDN() { return issuer; }

  // the rest is handed on to the JDK object
  public X500Principal getIssuerX500Principal() { return crl.getIssuerX500Principal(); }
  public byte[] getEncoded() throws CRLException { return crl.getEncoded(); }
  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException { crl.verify(key); }
  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }
  public int getVersion() { return crl.getVersion(); }
  public Date getThisUpdate() { return crl.getThisUpdate(); }
  public Date getNextUpdate() { return crl.getNextUpdate(); }
  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }
  public Set<? extends X509CRLEntry> getRevokedCertificates() { return crl.getRevokedCertificates(); }
  public byte[] getTBSCertList() throws CRLException { return crl.getTBSCertList(); }
  public byte[] getSignature() { return crl.getSignature(); }
  public String getSigAlgName() { return crl.getSigAlgName(); }
  public String getSigAlgOID() { return crl.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return crl.getSigAlgParams(); }
  public String toString() { return crl.toString(); }
  public boolean isRevoked(Certificate cert) { return crl.isRevoked(cert); }
  public boolean hasUnsupportedCriticalExtension() { return crl.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return crl.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return crl.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return crl.getExtensionValue(oid); }
}
