package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * Provides a pointer to a contained object, which may be ESS signed itself.
 *
 * ASN.1 definition:
 *
 * <blockquote><pre>
 *  ContentReference ::= SEQUENCE {
 *    contentType ContentType,
 *    signedContentIdentifier ContentIdentifier,
 *    originatorSignatureValue OCTET STRING }
 * </pre></blockquote>
 */
public class ContentReference extends ESSAttributeValue
{

  /**
   * The full OID of the attribute type.
   */
  public final static ObjectID oid = ObjectID.contentReference;

  /**
   * The inner content type of the EncapsulatedContentInfo value being signed.
   */
  private ObjectID contentType;

  /**
   * The content identifier to link with the encapsulated content info.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * The signed content reference
   */
  private byte[] originatorSignatureValue;

  /**
   * Static debugging switch.
   */
  private static boolean debug;

  /**
   * Static initializer. Sets debugging mode.
   */
  static {
    debug = false;
    // The local switch is false, so this AND keeps debugging off regardless of the global mode.
    debug = DebugCMS.getDebugMode() && debug;
    // Maps the content reference OID to this class for the Attribute factory; this happens only
    // when this class is initialized.
    Attribute
        .register(ObjectID.contentReference, ContentReference.class);
  }

  /**
   * Constructor used internally by the Attribute factory method.
   *
   * @param asn1
   *                the <code>ASN1Object</code> containing the BER-encoded data
   * @throws CodingException
   *                 if parsing fails.
   */
  public ContentReference(ASN1Object asn1)
      throws CodingException
  {
    this();
    decode(asn1);
  }

  /**
   * Creates a new <code>ContentReference</code> using the specified values.
   *
   * @param contentType
   *                the contentType of the referenced <code>ContentInfo</code>. Must not be
   *                <code>null</code>.
   * @param signedContentIdentifier
   *                the content identifier of the signed content. Must not be <code>null</code>
   * @param originatorSignatureValue
   *                the signature value of the <code>SignedData</code>. Must not be <code>null</code>
   */
  public ContentReference(ObjectID contentType, ContentIdentifier signedContentIdentifier, byte[] originatorSignatureValue)
  {
    this();
    if (contentType == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing content type!");
    } // if
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing signed content identifier!");
    } // if
    if (originatorSignatureValue == null) {
      throw new IllegalArgumentException("Cannot create ContentReference. Missing originator signature value!");
    } // if
    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // The signature bytes are stored without copying.
    this.originatorSignatureValue = originatorSignatureValue;
  }

  /**
   * Should be used with care --- consider using the standard constructor and then setting everything properly.
   */
  public ContentReference()
  {}

  /**
   * Decodes the <code>ContentReference</code>. This method is called by an Attribute decoder.
   *
   * @param asn1
   *                the ContentReference as ASN1Object.
   * @throws CodingException
   *                 if decoding fails.
   */
  public void decode(ASN1Object asn1)
      throws CodingException
  {
    // Components are read by fixed position: 0 is the content type, 1 the identifier, 2 the
    // signature. A non-OID at index 0 raises ClassCastException rather than CodingException.
    this.contentType = (ObjectID) asn1.getComponentAt(0);
    // The identifier component is wrapped by ContentIdentifier's own decode.
    this.signedContentIdentifier = new ContentIdentifier(asn1.getComponentAt(1));
    // The raw bytes of the OCTET STRING are kept.
    this.originatorSignatureValue = (byte[]) asn1.getComponentAt(2).getValue();
  }

  /**
   * Compares this <code>ContentReference</code> to the specified object. The result is <code>true</code> if
   * and only if the argument is not <code>null</code>, and is a <code>ContentReference</code> object that
   * contains the same content type, signed content identifier and originator signature value as this object.
   *
   * @param other
   *                The object to compare this <code>ContentReference</code> against.
   * @return <code>true</code> if the given object represents a <code>ContentReference</code> equivalent to this
   *         attribute, <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ContentReference)) {
      return false;
    }

    ContentReference that = (ContentReference) other;

    // All three fields must match, and each is compared null-safely: two nulls match, while
    // exactly one null does not.
    if (this.contentType != null && that.contentType != null) {
      if (!this.contentType.equals(that.contentType)) {
        return false;
      }
    }
    else {
      if (!(this.contentType == null && that.contentType == null)) {
        return false;
      }
    }

    if (this.signedContentIdentifier != null && that.signedContentIdentifier != null) {
      if (!this.signedContentIdentifier.equals(that.signedContentIdentifier)) {
        return false;
      }
    }
    else {
      if (!(this.signedContentIdentifier == null && that.signedContentIdentifier == null)) {
        return false;
      }
    }

    if (this.originatorSignatureValue != null && that.originatorSignatureValue != null) {
      // The signature values are compared byte by byte.
      return CryptoUtils.equalsBlock(this.originatorSignatureValue, that.originatorSignatureValue);
    }
    return (this.originatorSignatureValue == null) && (that.originatorSignatureValue == null);
  }

  /**
   * Returns the OID of the <code>ContentReference</code> attribute type.
   *
   * @return the OID of the <code>ContentReference</code> attribute type.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }

  /**
   * Returns the inner content type of the EncapsulatedContentInfo value being signed.
   *
   * @return the inner content type of the EncapsulatedContentInfo value being signed.
   */
  public ObjectID getContentType()
  {
    return contentType;
  }

  /**
   * Returns the originator signature value.
   *
   * @return the originator signature value
   */
  public byte[] getOriginatorSignatureValue()
  {
    return originatorSignatureValue;
  }

  /**
   * Returns the content identifier to link with the encapsulated content info.
   *
   * @return the content identifier to link with the encapsulated content info.
   */
  public ContentIdentifier getSignedContentIdentifier()
  {
    return signedContentIdentifier;
  }

  /**
   * Get a hash code for this object. The hash code is computed from the signed content identifier.
   *
   * @return the hash code.
   */
  public int hashCode()
  {
    // we must not calculate the hash code value from the
    // encoded value. This may lead to an encoding occurs although
    // it is only the hashCode method that is called.
    return signedContentIdentifier.hashCode();
  }

  /**
   * Encodes this <code>ContentReference</code> value and returns an ASN1Object.
   *
   * @return an ASN.1 <code>SEQUENCE</code> with the components: <code>contentType</code>,
   *         <code>signedContentIdentifier</code>, <code>originatorSignatureValue</code>.
   */
  public ASN1Object toASN1Object()
  {
    ConstructedType asn1 = new SEQUENCE();
    asn1.addComponent(this.contentType);
    // The identifier is encoded as its own OCTET STRING, and it throws if its bytes are missing.
    asn1.addComponent(this.signedContentIdentifier.toASN1Object());
    asn1.addComponent(new OCTET_STRING(this.originatorSignatureValue));

    return asn1;
  }

  /**
   * Returns a human readable string representation of this <code>ContentReference</code>.
   *
   * @return a human readable string representation of this <code>ContentReference</code>.
   */
  public String toString()
  {
    StringBuffer b = new StringBuffer();

    // This throws when contentType or signedContentIdentifier is null, which is possible after the
    // no-arg constructor.
    b.append("contentType: " + contentType.getName() + "\n");
    b.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    b.append("originatorSignatureValue: " + Util.toString(originatorSignatureValue));

    return b.toString();
  }

}
