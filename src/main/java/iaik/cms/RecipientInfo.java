package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Base class of the CMS RecipientInfo CHOICE:
 *
 * <pre>
 * RecipientInfo ::= CHOICE {
 *      ktri KeyTransRecipientInfo,
 *      kari [1] KeyAgreeRecipientInfo,
 *      kekri [2] KEKRecipientInfo,
 *      pwri [3] PasswordRecipientInfo,
 *      ori [4] OtherRecipientInfo }
 * </pre>
 *
 * The subclasses encode their plain SEQUENCE; the CHOICE tags are added and removed by
 * {@link #createRecipientInfos createRecipientInfos} and
 * {@link #parseRecipientInfos parseRecipientInfos}.
 */
public abstract class RecipientInfo {

  /** Recipient info type of a KeyTransRecipientInfo. */
  public static final int KEY_TRANSPORT = 0;
  /** Recipient info type of a KeyAgreeRecipientInfo. */
  public static final int KEY_AGREEMENT = 1;
  /** Recipient info type of a KEKRecipientInfo. */
  public static final int KEK = 2;
  /** Recipient info type of a PasswordRecipientInfo. */
  public static final int PASSWORD = 3;

  /** The version number of this recipient info. */
  protected int version_;

  /** The algorithm used to encrypt (transport, agree, wrap) the content-encryption key. */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /** The provider of this recipient info; null selects the default provider at use time. */
  protected SecurityProvider securityProvider_;

  /**
   * Default constructor for the subclasses.
   */
  protected RecipientInfo() {
  }

  /**
   * Parses a RecipientInfos SET from the given stream and creates a recipient info of the right
   * type for each element.
   *
   * @param in the stream positioned at the SET OF RecipientInfo
   * @param securityProvider the provider handed to every recipient info (null for the default)
   * @return the recipient infos in the order of the encoding
   * @exception IOException if reading fails
   * @exception CMSParsingException if an element cannot be parsed
   */
  public static RecipientInfo[] parseRecipientInfos(DerInputStream in, SecurityProvider securityProvider)
      throws IOException, CMSParsingException {
    // A Vector keeps the encoding order, which the returned array preserves.
    Vector result = new Vector();
    DerInputStream set = in.readSet();
    try {
      // Reads until the SET ends. An empty SET yields an empty array.
      while (set.nextTag() != -1) {
        RecipientInfo ri;
        // A context tag marks a tagged CHOICE alternative. An untagged element can only be a
        // KeyTransRecipientInfo SEQUENCE.
        if (set.nextIsContextSpecific()) {
          // [1] kari, [2] kekri, [3] pwri, all IMPLICIT SEQUENCE
          int tag = set.readContextSpecific(16);
          // The readContextSpecific(16) call above substitutes the universal SEQUENCE tag, so
          // decode returns the plain SEQUENCE the subclasses expect.
          ASN1Object obj = DerCoder.decode(set);
          // The tag numbers equal the type constants. [4] ori and any other tag are rejected.
          switch (tag) {
            case KEY_AGREEMENT: ri = new KeyAgreeRecipientInfo(obj, securityProvider); break;
            case KEK: ri = new KEKRecipientInfo(obj, securityProvider); break;
            case PASSWORD: ri = new PasswordRecipientInfo(obj, securityProvider); break;
            default: throw new CMSParsingException("Unsupported RecipientInfo tag: " + tag);
          }
        } else {
          // This constructor takes no provider, so the provider is set afterwards, null included.
          ri = new KeyTransRecipientInfo(DerCoder.decode(set));
          ri.setSecurityProvider(securityProvider);
        }
        result.addElement(ri);
      }
    } catch (CodingException ex) {
      // Only CodingException is wrapped. IOException from the stream propagates unchanged.
      throw new CMSParsingException("Error parsing RecipientInfo: " + ex.getMessage());
    }
    RecipientInfo[] ris = new RecipientInfo[result.size()];
    result.copyInto(ris);
    return ris;
  }

  /**
   * Encodes the given recipient infos as RecipientInfos SET, tagging each one by its CHOICE.
   *
   * @param recipientInfos a Vector of RecipientInfo objects
   * @return the SET OF RecipientInfo
   * @exception CMSException if a recipient info cannot be encoded
   */
  public static ASN1Object createRecipientInfos(Vector recipientInfos) throws CMSException {
    SET set = new SET();
    try {
      for (Enumeration e = recipientInfos.elements(); e.hasMoreElements(); ) {
        // Every element must be a RecipientInfo, or a ClassCastException is thrown.
        RecipientInfo ri = (RecipientInfo) e.nextElement();
        int type = ri.getRecipientInfoType();
        ASN1Object obj = ri.toASN1Object();
        // Key transport stays untagged. The other types are implicitly tagged with their type
        // number, which is their CHOICE tag and what parseRecipientInfos reads back.
        set.addComponent(type == KEY_TRANSPORT ? obj : new CON_SPEC(type, obj, true));
      }
    } catch (CodingException ex) {
      throw new CMSException("Error encoding RecipientInfo: " + ex.getMessage());
    }
    return set;
  }

  /**
   * Returns the type of this recipient info: 0 key transport, 1 key agreement, 2 KEK,
   * 3 password (the CHOICE tag numbers of RFC 5652).
   *
   * @return the recipient info type
   */
  public int getRecipientInfoType() {
    // Type is decided by instanceof, so a subclass of one of these classes gets its parent's type.
    // Any other subclass falls through to KEY_TRANSPORT and would be encoded untagged. A new
    // CHOICE alternative needs a branch here.
    if (this instanceof KeyAgreeRecipientInfo) {
      return KEY_AGREEMENT;
    }
    if (this instanceof KEKRecipientInfo) {
      return KEK;
    }
    if (this instanceof PasswordRecipientInfo) {
      return PASSWORD;
    }
    return KEY_TRANSPORT;
  }

  /**
   * Returns the version number of this recipient info.
   *
   * @return the version
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns the provider set for this recipient info, or null if none was set.
   *
   * @return the provider or null
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Sets the provider for this recipient info; null selects the default provider.
   *
   * @param securityProvider the provider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    // Null defers the choice to the default provider at the time of use.
    securityProvider_ = securityProvider;
  }

  /**
   * Returns this recipient info as (untagged) ASN.1 SEQUENCE.
   *
   * @return the ASN.1 object
   * @exception CodingException if encoding fails
   */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Encrypts the content-encryption key for the recipient(s) of this recipient info.
   *
   * @param cek the content-encryption key
   * @exception CMSException if the key cannot be encrypted
   */
  public abstract void encryptKey(SecretKey cek) throws CMSException;

  /**
   * Recovers the content-encryption key.
   *
   * @param key the recipient's key (private key, KEK or password-derived key)
   * @param recipientIdentifier the recipient, or null to skip the recipient check
   * @param cekAlgorithmName the algorithm name for the returned key
   * @return the content-encryption key
   * @exception CMSException if the key cannot be recovered
   * @exception InvalidKeyException if the key is of the wrong kind
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgorithmName)
      throws CMSException, InvalidKeyException;

  /**
   * Tells whether this recipient info is for the given recipient.
   *
   * @param recipientIdentifier the recipient
   * @return true if it is
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier);

  /**
   * Tells whether this recipient info is for the owner of the given certificate.
   *
   * @param recipientCertificate the certificate
   * @return the matching recipient identifier, or null
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate);
}
