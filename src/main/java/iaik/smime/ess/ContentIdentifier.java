package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;
import java.util.Date;

/**
 * Content identifiers are used to link requests and responses.
 *
 * ASN.1 definiton:
 *
 * <blockquote><pre>
 *    ContentIdentifier :: OCTET STRING
 * </pre></blockquote>
 */
public class ContentIdentifier extends ESSAttributeValue
{

  /**
   * The full OID of the attribute type.
   */
  public final static ObjectID oid = ObjectID.contentIdentifier;

  /**
   * The content to hold the identifier.
   */
  private byte[] identifier;

  /**
   * Debug variable.
   */
  private static boolean debug;

  /**
   * Static initializer. Sets debugging mode.
   */
  static {
    debug = false;
    // The local switch is false, so this AND keeps debugging off regardless of the global mode.
    debug = DebugCMS.getDebugMode() && debug;
    // Maps the content identifier OID to this class for the Attribute factory; this happens only
    // when this class is initialized.
    Attribute
        .register(ObjectID.contentIdentifier, ContentIdentifier.class);
  }

  /**
   * Constructor used internally by the Attribute factory method.
   *
   * @param asn1 the <code>ASN1Object</code> containing the BER-encoded data
   */
  public ContentIdentifier(ASN1Object asn1)
  {
    this();
    decode(asn1);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(GeneralNames issuer)
      throws CodingException
  {
    this(issuer, null);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   *
   * @exception CodingException
   *                    if the names cannot be encoded
   */
  public ContentIdentifier(GeneralNames issuer, SecurityProvider provider)
      throws CodingException
  {
    this();
    // The identifier begins with the DER encoding of the issuer names, followed by a time and
    // auxiliary bytes added in computeIdentifier.
    byte[] encoded = DerCoder.encode(issuer.toASN1Object());
    // With null time and auxdata, the identifier uses the current time and 16 random bytes from
    // the given provider, or from the default one when provider is null.
    this.identifier = computeIdentifier(encoded, null, null, provider);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   *
   * @exception CodingException
   *                    if the names cannot be encoded
   */
  public ContentIdentifier(GeneralNames issuer, Date time, byte[] auxdata)
      throws CodingException
  {
    this();
    byte[] encoded = DerCoder.encode(issuer.toASN1Object());
    // Only when both time and auxdata are supplied is the result reproducible for the same issuer.
    this.identifier = computeIdentifier(encoded, time, auxdata, null);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(Name issuer)
      throws CodingException
  {
    this(issuer, null, null);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(Name issuer, SecurityProvider provider)
      throws CodingException
  {
    this();
    byte[] encoded = DerCoder.encode(issuer.toASN1Object());
    // The random bytes come from this provider's SecureRandom, or from the default provider if it
    // is null.
    this.identifier = computeIdentifier(encoded, null, null, provider);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(Name issuer, Date time, byte[] auxdata)
      throws CodingException
  {
    this();
    byte[] encoded = DerCoder.encode(issuer.toASN1Object());
    this.identifier = computeIdentifier(encoded, time, auxdata, null);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(PublicKey key)
  {
    this(key, null, null);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(PublicKey key, SecurityProvider provider)
  {
    this();
    // A key that returns null from getEncoded makes computeIdentifier throw on its length.
    byte[] encoded = key.getEncoded();
    this.identifier = computeIdentifier(encoded, null, null, provider);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(PublicKey key, Date time, byte[] auxdata)
  {
    this();
    byte[] encoded = key.getEncoded();
    this.identifier = computeIdentifier(encoded, time, auxdata, null);
  }

  /**
   * Erstellt eine neue Instanz von ContentIdentifier
   */
  public ContentIdentifier(byte[] identifier)
  {
    this();
    if (identifier == null) {
      throw new IllegalArgumentException("Cannot create ContentIdentifier. Missing identifier value!");
    } // if
    // The bytes are stored as given, not copied.
    this.identifier = identifier;
  }

  /**
   * Should be used with care --- consider using the standard constructor and then setting everything properly.
   */
  public ContentIdentifier()
  {}

  /**
   * Decodes the ContentIdentifier. This method is called by an Attribute decoder.
   *
   * @param asn1 the ContentIdentifier as ASN1Object.
   */
  public void decode(ASN1Object asn1)
  {
    // The value must be a byte array, as for an OCTET STRING. Any other ASN.1 type raises
    // ClassCastException.
    this.identifier = (byte[]) asn1.getValue();
  }

  /**
   * Compares this <code>ContentIdentifier</code> to the specified object. The result is <code>true</code> if
   * and only if the argument is not <code>null</code>, and is a <code>ContentIdentifier</code> object that
   * contains the same identifier value as this object.
   *
   * @param other The object to compare this <code>ContentIdentifier</code> against.
   * @return <code>true</code> if the given object represents a <code>ContentIdentifier</code> equivalent to
   *         this attribute, <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ContentIdentifier)) {
      return false;
    }

    ContentIdentifier that = (ContentIdentifier) other;

    if (this.identifier != null && that.identifier != null) {
      // The identifiers are compared byte by byte over their full content.
      return CryptoUtils.equalsBlock(this.identifier, that.identifier);
    }
    return (this.identifier == null) && (that.identifier == null);
  }

  /**
   * Returns the identifier value.
   *
   * @return the identifier value
   */
  public byte[] get()
  {
    return identifier;
  }

  /**
   * Returns the OID of the <code>ContentIdentifier</code> attribute type.
   *
   * @return the OID of the <code>ContentIdentifier</code> attribute type.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }

  /**
   * Returns a hash code computed from the identifier value.
   *
   * @return the hash code
   */
  public int hashCode()
  {
    // Derived from the same bytes that equals compares, so equal identifiers hash alike.
    return Util.calculateHashCode(identifier);
  }

  /**
   * Builds an identifier by concatenating the encoded name or key, the DER encoded time (GeneralizedTime,
   * current time if <code>null</code>) and the auxiliary data (16 random bytes if <code>null</code>).
   *
   * @param encodedName
   *                    the encoded name or key
   * @param time
   *                    the time, may be <code>null</code>
   * @param auxdata
   *                    the auxiliary data, may be <code>null</code>
   * @param provider
   *                    the provider supplying the random generator, may be <code>null</code>
   * @return the identifier value
   */
  private static byte[] computeIdentifier(byte[] encodedName, Date time, byte[] auxdata, SecurityProvider provider)
  {
    if (time == null) {
      // Defaulting to the current time makes two identifiers built for the same issuer differ.
      time = new Date();
    } // if
    if (auxdata == null) {
      SecurityProvider prov = (provider == null) ? SecurityProvider.getSecurityProvider() : provider;
      // Sixteen random bytes keep identifiers distinct even for the same issuer within the same
      // second.
      auxdata = new byte[16];
      prov.getSecureRandom().nextBytes(auxdata);
    }

    ChoiceOfTime dateTime = new ChoiceOfTime(time);
    // The time is forced to GeneralizedTime, whatever the year, so its encoded form does not
    // switch to UTCTime.
    dateTime.setEncodingType(ASN.GeneralizedTime);

    byte[] encodedTime = DerCoder.encode(dateTime.toASN1Object());

    // Layout is name, then time, then auxdata. For example, a 50-byte name, a 17-byte time and 16
    // random bytes give 83 bytes.
    byte[] result = new byte[encodedName.length + encodedTime.length + auxdata.length];
    System.arraycopy(encodedName, 0, result, 0, encodedName.length);
    System.arraycopy(encodedTime, 0, result, encodedName.length, encodedTime.length);
    System.arraycopy(auxdata, 0, result, encodedName.length + encodedTime.length, auxdata.length);

    return result;
  }

  /**
   * Returns this <code>ContentIdentifier</code> as an ASN1Object.
   *
   * @return this <code>ContentIdentifier</code> as an ASN1Object.
   */
  public ASN1Object toASN1Object()
  {
    if (this.identifier == null) {
      // An identifier created with the no-arg constructor and never decoded cannot be encoded.
      throw new NullPointerException("Identifier must not be null!");
    }
    return new OCTET_STRING(this.identifier);
  }

  /**
   * Returns a human readable string representation of this <code>ContentIdentifier</code>.
   *
   * @return a human readable string representation of this <code>ContentIdentifier</code>.
   */
  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append(Util.toString(identifier));

    return b.toString();
  }

}
