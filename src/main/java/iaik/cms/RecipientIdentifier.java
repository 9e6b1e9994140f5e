package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * RecipientIdentifier.java
 * 
 * <code>
 * RecipientIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] IMPLICIT SubjectKeyIdentifier }
 * </code>
 *  
 */
class RecipientIdentifier implements CertificateIdentifier {

  /**
   * Holds an IssuerAndSerialNumber (key id type 0) or a SubjectKeyID (type 1).
   */
  private CertificateIdentifier identifier_;

  /**
   * Creates an RecipientIdentifier and decodes it from a given ASN1Object.
   * 
   * @param asn1
   *          The ASN.1 structure representing the RecipientIdentifier.
   * @exception CodingException
   *              If this ASN.1 Object cannot be decoded as value of a ASN.1 type associated with this class.
   */
  public RecipientIdentifier(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /**
   * Create an RecipientIdentifier from a given issuer and a serial number, or create an RecipientIdentifier from key
   * identifier.
   * 
   * @param identifier
   *          A KeyIdentifier.
   */
  public RecipientIdentifier(CertificateIdentifier identifier) {
    // Other types are rejected because decode and toASN1Object know only the untagged and the
    // [0]-tagged form.
    int keyIdType = identifier.getKeyIdType();
    // only issuer and serial number (0) or subject key identifier (1)
    if ((keyIdType != ISSUER_AND_SERIALNUMBER)
        && (keyIdType != SUBJECT_KEY_IDENTIFIER)) {
      throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
    }
    identifier_ = identifier;
  }

  /**
   * Decodes a RecipientIdentifier.
   * 
   * @param asn1
   *          The RecipientIdentifier to be decoded as ASN1Object.
   * @exception CodingException
   *              If this ASN1Object cannot be decoded as RecipientIdentifier.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // An untagged value is the IssuerAndSerialNumber; a context-specific tag marks the [0]
    // IMPLICIT subjectKeyIdentifier.
    if (!asn1.isA(ASN.CON_SPEC)) {
      identifier_ = new IssuerAndSerialNumber(asn1);

      if (identifier_ == null) {
        throw new CodingException("Missing IssuerAndSerialNumber!");
      }
    }
    else {
      CON_SPEC cspec = (CON_SPEC) asn1;
      // Implicit tagging replaces the OCTET STRING tag, so the content is reparsed as OCTET STRING
      // before it is read.
      cspec.forceImplicitlyTagged(ASN.OCTET_STRING);
      identifier_ = new SubjectKeyID((ASN1Object) cspec.getValue());

      if (identifier_ == null) {
        throw new CodingException("Missing SubjectKeyIdentifier!");
      }
    }
  }

  /**
   * Compares a certain object with this certificate identifier.
   * 
   * @param obj
   *          The Object to be compared.
   * @return true if the object equals this KeyIdentifier, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof RecipientIdentifier)) {
      return false;
    }

    RecipientIdentifier other = (RecipientIdentifier) obj;
    // Comparing types first keeps an issuer-and-serial identifier from ever equaling a subject key
    // identifier. Only RecipientIdentifier instances can be equal.
    if (this.getKeyIdType() != other.getKeyIdType()) {
      return false;
    }
    return identifier_.equals(other.getIdentifier());
  }

  /**
   * Returns the identifier this recipient identifier holds.
   * 
   * @return CertificateIdentifier
   */
  public CertificateIdentifier getIdentifier() {
    return identifier_;
  }

  /**
   * Returns the type, this object represents.
   * 
   * @return The type of identifier.
   */
  public int getKeyIdType() {
    return identifier_.getKeyIdType();
  }

  /**
   * Get a short name for this KeyIdentifier type represented by this object.
   * 
   * @return A short name for this KeyIdentifier type.
   */
  public String getKeyIdTypeName() {
    return identifier_.getKeyIdTypeName();
  }

  /**
   * Get a hash code for this object.
   * 
   * @return the hash code for this object.
   */
  public int hashCode() {
    // Delegates to the wrapped identifier, as equals does.
    return identifier_.hashCode();
  }

  /**
   * Whether this certificate identifier uniquely identifies the given certificate.
   * 
   * @param cert
   *          the certificate
   * @return boolean true if this certificate identifier uniquely identifies the given certificate, false otherwise.
   */
  public boolean identifiesCert(X509Certificate cert) {
    return identifier_.identifiesCert(cert);
  }

  /**
   * Encodes this recipientIdentifier as ASN1Object.
   * 
   * @return The ASN1Object representing this recipientIdentifier.
   */
  public ASN1Object toASN1Object() {
    boolean implicitTagging = true;

    ASN1Object tmp = null;
    try {
      tmp = identifier_.toASN1Object();
    }
    catch (CodingException ex) {
      throw new InternalErrorException("Error encoding certificate identifier: " + ex.getMessage(), ex);
    }
    // issuer and serial number is encoded untagged
    if (identifier_.getKeyIdType() == ISSUER_AND_SERIALNUMBER) {
      return tmp;
    }
    else {
      return new CON_SPEC(0, tmp, implicitTagging);
    }
  }

  /**
   * Returns a String describing this recipientIdentifier.
   * 
   * @return The string describing this recipientIdentifier.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + identifier_.toString();
  }

}
