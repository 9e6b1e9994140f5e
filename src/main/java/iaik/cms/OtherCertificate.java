package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A certificate of another format, carried in a CMS CertificateSet:
 *
 * <pre>
 * OtherCertificateFormat ::= SEQUENCE {
 *      otherCertFormat OBJECT IDENTIFIER,
 *      otherCert ANY DEFINED BY otherCertFormat }
 * </pre>
 *
 * The certificate is kept as ASN.1 object and not interpreted; its type is the format OID.
 */
public class OtherCertificate extends Certificate {

  private static final long serialVersionUID = 1L;

  private final ObjectID otherCertFormat_;

  private final ASN1Object otherCert_;

  /**
   * Creates an OtherCertificate of the given format.
   *
   * @param otherCertFormat the format OID
   * @param otherCert the certificate value
   */
  public OtherCertificate(ObjectID otherCertFormat, ASN1Object otherCert) {
    // The certificate type reported by getType is the format OID in dotted form.
    super(otherCertFormat.getID());
    otherCertFormat_ = otherCertFormat;
    otherCert_ = otherCert;
  }

  /**
   * Reads the certificate value that follows the (already read) format OID.
   *
   * @param otherCertFormat the format OID
   * @param in the stream positioned at the certificate value
   * @exception CodingException if the value cannot be read
   */
  public OtherCertificate(ObjectID otherCertFormat, DerInputStream in) throws CodingException {
    // The format OID must already have been consumed. Exactly one ASN.1 object is read for the
    // value.
    this(otherCertFormat, read(in));
  }

  /** Reads one ASN.1 object from the stream. */
  static ASN1Object read(DerInputStream in) throws CodingException {
    // This is also used by OtherRevocationInfo. Read errors surface only as CodingException, with
    // the message kept.
    try {
      return DerCoder.decode(in);
    } catch (IOException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Returns the format OID.
   *
   * @return the format OID
   */
  public ObjectID getOtherCertFormat() {
    return otherCertFormat_;
  }

  /**
   * Returns the certificate value (without the format OID).
   *
   * @return the certificate value
   */
  public ASN1Object toASN1Object() {
    return otherCert_;
  }

  /**
   * Returns the DER encoding of the certificate value.
   */
  public byte[] getEncoded() {
    // Only the value is encoded, without the format OID. It is not a full OtherCertificateFormat.
    return DerCoder.encode(otherCert_);
  }

  /**
   * Not supported: the format is not interpreted.
   */
  public void verify(PublicKey key) throws CertificateException {
    // This always throws, whatever key is given, so these certificates can never be verified here.
    throw new CertificateException("Cannot verify certificate of format " + otherCertFormat_.getName());
  }

  /**
   * Not supported: the format is not interpreted.
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException {
    // The provider name is ignored.
    verify(key);
  }

  /**
   * Returns null: the format is not interpreted.
   */
  public PublicKey getPublicKey() {
    // Callers using getPublicKey on a mixed certificate list must handle null.
    return null;
  }

  public String toString() {
    return "OtherCertificate " + otherCertFormat_.getName() + ": " + otherCert_;
  }
}
