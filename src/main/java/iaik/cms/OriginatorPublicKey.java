package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.security.PublicKey;

/**
 * The public key of a key agreement originator, carried in the originator field of a
 * KeyAgreeRecipientInfo (the ephemeral key of ephemeral-static ECDH).
 *
 * <pre>
 * OriginatorPublicKey ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,
 *   publicKey BIT STRING }
 * </pre>
 *
 * This is the layout of an X.509 SubjectPublicKeyInfo, so the key's own encoding is written, and
 * read back by the security provider.
 */
public class OriginatorPublicKey implements KeyIdentifier {

  /**
   * The originator public key.
   */
  private PublicKey publicKey_;

  /**
   * The provider that rebuilds the key when decoding; null for the default one.
   */
  private SecurityProvider securityProvider_;

  /**
   * Creates an OriginatorPublicKey for the given key.
   *
   * @param publicKey the originator public key
   */
  public OriginatorPublicKey(PublicKey publicKey) {
    publicKey_ = publicKey;
  }

  /**
   * Creates an OriginatorPublicKey from its ASN.1 representation.
   *
   * @param obj the OriginatorPublicKey SEQUENCE
   * @param securityProvider the provider that rebuilds the key, or null for the default one
   * @exception CodingException if the key cannot be decoded
   */
  public OriginatorPublicKey(ASN1Object obj, SecurityProvider securityProvider) throws CodingException {
    // The provider must be set before decode, because decode reads it.
    securityProvider_ = securityProvider;
    decode(obj);
  }

  /**
   * Decodes an OriginatorPublicKey SEQUENCE.
   *
   * @param obj the OriginatorPublicKey SEQUENCE
   * @exception CodingException if the key cannot be decoded
   */
  public void decode(ASN1Object obj) throws CodingException {
    // A null provider is resolved to the default one on every decode, not stored.
    SecurityProvider provider = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider()
      : securityProvider_;
    try {
      // The provider takes bytes, so the parsed SEQUENCE is re-encoded to DER. Its layout equals a
      // SubjectPublicKeyInfo.
      publicKey_ = provider.decodePublicKey(DerCoder.encode(obj));
    }
    catch (Exception ex) {
      // Every failure, runtime ones included, becomes a CodingException. Only the message is kept.
      throw new CodingException("Cannot decode originator public key: " + ex.getMessage());
    }
  }

  /**
   * Returns the originator public key.
   *
   * @return the originator public key
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /**
   * Returns {@link KeyIdentifier#ORIGINATOR_PUBLIC_KEY}.
   *
   * @return the key identifier type
   */
  public int getKeyIdType() {
    return ORIGINATOR_PUBLIC_KEY;
  }

  /**
   * Returns the name of this key identifier type.
   *
   * @return "OriginatorPublicKey"
   */
  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }

  /**
   * Compares the keys of this and the given OriginatorPublicKey.
   *
   * @param obj the object to compare
   * @return true if obj is an OriginatorPublicKey with an equal key
   */
  public boolean equals(Object obj) {
    // Equality and hash code both delegate to the key, which keeps them consistent. Both need a
    // non-null key.
    return (obj instanceof OriginatorPublicKey) && publicKey_.equals(((OriginatorPublicKey) obj).publicKey_);
  }

  /**
   * Returns the hash code of the key.
   *
   * @return the hash code
   */
  public int hashCode() {
    return publicKey_.hashCode();
  }

  /**
   * Returns the OriginatorPublicKey SEQUENCE.
   *
   * @return the ASN.1 representation of this object
   * @exception CodingException if the key encoding cannot be parsed
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Parses the key's own X.509 encoding back into ASN.1. If getEncoded does not return DER, a
    // CodingException is thrown.
    return DerCoder.decode(publicKey_.getEncoded());
  }

  /**
   * Returns a text representation of the key.
   *
   * @return the key as text
   */
  public String toString() {
    return publicKey_.toString();
  }
}
