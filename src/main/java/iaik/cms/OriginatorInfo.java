package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.io.IOException;

/**
 * The CMS OriginatorInfo of an EnvelopedData or AuthenticatedData:
 *
 * <pre>
 * OriginatorInfo ::= SEQUENCE {
 *      certs [0] IMPLICIT CertificateSet OPTIONAL,
 *      crls [1] IMPLICIT RevocationInfoChoices OPTIONAL }
 * </pre>
 *
 * Both getters return empty sets rather than null.
 */
public class OriginatorInfo {

  /**
   * Both fields start as empty sets, so the getters, isEmpty and toASN1Object never see null.
   */
  private CertificateSet certificateSet_ = new CertificateSet();

  private RevocationInfoChoices revocationInfoChoices_ = new RevocationInfoChoices();

  /**
   * Creates an OriginatorInfo carrying the given certificates and revocation infos.
   *
   * @param certificateSet the certificates, or null
   * @param revocationInfoChoices the revocation infos, or null
   */
  public OriginatorInfo(CertificateSet certificateSet, RevocationInfoChoices revocationInfoChoices) {
    // A null argument keeps the empty default instead of being stored.
    if (certificateSet != null) {
      certificateSet_ = certificateSet;
    }
    if (revocationInfoChoices != null) {
      revocationInfoChoices_ = revocationInfoChoices;
    }
  }

  /**
   * Parses an OriginatorInfo SEQUENCE from the given stream.
   *
   * @param in the stream positioned at the OriginatorInfo SEQUENCE
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid
   */
  public OriginatorInfo(DerInputStream in) throws IOException, CMSParsingException {
    DerInputStream seq = in.readSequence();
    // Reads until the SEQUENCE ends. An empty SEQUENCE gives an empty OriginatorInfo. If a tag
    // repeats, the later one replaces the earlier.
    while (seq.nextTag() != -1) {
      if (!seq.nextIsContextSpecific()) {
        throw new CMSParsingException("Invalid OriginatorInfo component!");
      }
      // both fields are IMPLICIT SETs
      int tag = seq.readContextSpecific(17);
      if (tag == 0) {
        certificateSet_ = new CertificateSet(seq);
      } else if (tag == 1) {
        revocationInfoChoices_ = new RevocationInfoChoices(seq);
      } else {
        // Only [0] certs and [1] crls are accepted. Any other tag aborts parsing.
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }
    }
  }

  /**
   * Returns the certificates (an empty set if there are none).
   *
   * @return the certificate set
   */
  public CertificateSet getCertificateSet() {
    return certificateSet_;
  }

  /**
   * Returns the revocation infos (an empty set if there are none).
   *
   * @return the revocation infos
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices_;
  }

  /**
   * Returns the X.509 certificate identified by the given identifier, or null.
   *
   * @param certId the certificate identifier
   * @return the certificate or null
   */
  public X509Certificate getCertificate(CertificateIdentifier certId) {
    return certificateSet_.getX509Certificate(certId);
  }

  /**
   * Tells whether this OriginatorInfo carries neither certificates nor revocation infos.
   *
   * @return true if it is empty
   */
  public boolean isEmpty() {
    return certificateSet_.isEmpty() && revocationInfoChoices_.isEmpty();
  }

  /**
   * Returns this OriginatorInfo as ASN.1 SEQUENCE.
   *
   * @return the SEQUENCE
   * @exception CMSException if encoding fails
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    try {
      // Empty sets are left out, so an empty OriginatorInfo encodes as an empty SEQUENCE.
      // Components are added in tag order, [0] before [1].
      if (!certificateSet_.isEmpty()) {
        // The context tag replaces the SET tag, matching what the parsing constructor expects.
        seq.addComponent(new CON_SPEC(0, certificateSet_.toASN1Object(), true));
      }
      if (!revocationInfoChoices_.isEmpty()) {
        seq.addComponent(new CON_SPEC(1, revocationInfoChoices_.toASN1Object(), true));
      }
    } catch (CodingException ex) {
      throw new CMSException("Error encoding OriginatorInfo: " + ex.getMessage());
    }
    return seq;
  }

  public String toString() {
    // The two texts are joined with no separator.
    return certificateSet_.toString() + revocationInfoChoices_.toString();
  }
}
