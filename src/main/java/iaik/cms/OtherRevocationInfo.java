package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * Revocation information of another format, carried in CMS RevocationInfoChoices:
 *
 * <pre>
 * OtherRevocationInfoFormat ::= SEQUENCE {
 *      otherRevInfoFormat OBJECT IDENTIFIER,
 *      otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </pre>
 *
 * The value is kept as ASN.1 object and not interpreted; its type is the format OID.
 */
public class OtherRevocationInfo extends CRL {

  private final ObjectID otherRevInfoFormat_;

  private final ASN1Object otherRevInfo_;

  /**
   * Creates an OtherRevocationInfo of the given format.
   *
   * @param otherRevInfoFormat the format OID
   * @param otherRevInfo the revocation info value
   */
  public OtherRevocationInfo(ObjectID otherRevInfoFormat, ASN1Object otherRevInfo) {
    // The CRL type reported by getType is the format OID in dotted form.
    super(otherRevInfoFormat.getID());
    otherRevInfoFormat_ = otherRevInfoFormat;
    otherRevInfo_ = otherRevInfo;
  }

  /**
   * Reads the revocation info value that follows the (already read) format OID.
   *
   * @param otherRevInfoFormat the format OID
   * @param in the stream positioned at the value
   * @exception CodingException if the value cannot be read
   */
  public OtherRevocationInfo(ObjectID otherRevInfoFormat, DerInputStream in) throws CodingException {
    // Reads exactly one ASN.1 object after the already consumed format OID.
    this(otherRevInfoFormat, OtherCertificate.read(in));
  }

  /**
   * Returns the format OID.
   *
   * @return the format OID
   */
  public ObjectID getOtherRevInfoFormat() {
    return otherRevInfoFormat_;
  }

  /**
   * Returns the revocation info value (without the format OID).
   *
   * @return the value
   */
  public ASN1Object toASN1Object() {
    return otherRevInfo_;
  }

  /**
   * Returns false: the format is not interpreted.
   */
  public boolean isRevoked(Certificate cert) {
    // This always returns false, so no certificate is ever reported revoked, whatever the value
    // holds.
    return false;
  }

  public String toString() {
    return "OtherRevocationInfo " + otherRevInfoFormat_.getName() + ": " + otherRevInfo_;
  }
}
