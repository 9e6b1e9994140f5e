package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * Identifies a key agreement recipient (or a signer) by the subject key identifier of its
 * certificate. Key transport uses the plain SubjectKeyID; key agreement wraps it in this type.
 *
 * <pre>
 * RecipientKeyIdentifier ::= SEQUENCE {
 *   subjectKeyIdentifier SubjectKeyIdentifier,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }
 * </pre>
 *
 * The optional date and other components are kept as decoded and written back unchanged; equality
 * and certificate matching use the subject key identifier only.
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

  /**
   * The subject key identifier.
   */
  private SubjectKeyID subjectKeyID_;

  /**
   * The optional date (GeneralizedTime) and other key attribute, as decoded; null if absent.
   */
  private ASN1Object date_;
  private ASN1Object other_;

  /**
   * Creates a RecipientKeyIdentifier for the given subject key identifier.
   *
   * @param subjectKeyID the subject key identifier of the recipient certificate
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyID) {
    // The date and other components stay null here, so this object encodes as a SEQUENCE holding
    // only the subject key identifier.
    subjectKeyID_ = subjectKeyID;
  }

  /**
   * Creates a RecipientKeyIdentifier from its ASN.1 representation.
   *
   * @param obj the RecipientKeyIdentifier SEQUENCE
   * @exception CodingException if the object cannot be decoded
   */
  public RecipientKeyIdentifier(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes a RecipientKeyIdentifier SEQUENCE.
   *
   * @param obj the RecipientKeyIdentifier SEQUENCE
   * @exception CodingException if the object cannot be decoded
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The first component is always read as the subject key identifier.
    subjectKeyID_ = new SubjectKeyID(obj.getComponentAt(0));
    // Each later component that is a GeneralizedTime becomes the date; anything else becomes the
    // other attribute. If several of one kind appear, the last one wins.
    for (int i = 1; i < obj.countComponents(); i++) {
      if (obj.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        date_ = obj.getComponentAt(i);
      }
      else {
        other_ = obj.getComponentAt(i);
      }
    }
  }

  /**
   * Returns {@link KeyIdentifier#RECIPIENT_KEY_IDENTIFIER}.
   *
   * @return the key identifier type
   */
  public int getKeyIdType() {
    return RECIPIENT_KEY_IDENTIFIER;
  }

  /**
   * Returns the name of this key identifier type.
   *
   * @return "RecipientKeyIdentifier"
   */
  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  /**
   * Checks if the subject key identifier of this object is that of the given certificate.
   *
   * @param cert the certificate
   * @return true if this object identifies the certificate
   */
  public boolean identifiesCert(X509Certificate cert) {
    // The date and other components play no part in matching a certificate.
    return subjectKeyID_.identifiesCert(cert);
  }

  /**
   * Compares the subject key identifiers of this and the given RecipientKeyIdentifier.
   *
   * @param obj the object to compare
   * @return true if obj is a RecipientKeyIdentifier with the same subject key identifier
   */
  public boolean equals(Object obj) {
    // The date and other components are ignored, so two identifiers that differ only there are
    // equal.
    return (obj instanceof RecipientKeyIdentifier)
      && subjectKeyID_.equals(((RecipientKeyIdentifier) obj).subjectKeyID_);
  }

  /**
   * Returns the hash code of the subject key identifier.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Built from the subject key identifier alone, so it stays consistent with equals.
    return subjectKeyID_.hashCode();
  }

  /**
   * Returns the RecipientKeyIdentifier SEQUENCE.
   *
   * @return the ASN.1 representation of this object
   * @exception CodingException if encoding fails
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType seq = new SEQUENCE();
    // Components are written in the order the ASN.1 definition gives. Absent optional components
    // are left out rather than encoded as NULL.
    seq.addComponent(subjectKeyID_.toASN1Object());
    if (date_ != null) {
      seq.addComponent(date_);
    }
    if (other_ != null) {
      seq.addComponent(other_);
    }
    return seq;
  }

  /**
   * Returns a text representation of this RecipientKeyIdentifier.
   *
   * @return the subject key identifier as text
   */
  public String toString() {
    return "subjectKeyIdentifier: " + subjectKeyID_;
  }
}
