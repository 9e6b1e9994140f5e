package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * The <code>KEKIdentifier</code> type includes a key identifier and optionally a date
 * and other key attribute.  This type (in combination with the symmetric parameters and
 * the pre-distributed keying material) is used to uniquely identify the pre-shared of
 * pairwise KEK.
 * <p>
 * The ASN.1 syntax of an <code>KEKIdentifier</code> is:
 *
 * <pre>
 *      KEKIdentifier ::= SEQUENCE {
 *          keyIdentifier OCTET STRING,
 *          date GeneralizedTime OPTIONAL,
 *          other OtherKeyAttribute OPTIONAL }
 * </pre>
 *
 * @see KeyIdentifier
 */
public class KEKIdentifier implements  KeyIdentifier {

  /**
   * A unique identifier of the pre-shared key (PSK) or a string identifying
   * the other party of the pairwise KEK.
   */
  private byte[] keyIdentifier;

  /**
   * The date and time optionally associated to the pre-shared key.
   */
  private Date date;

  /**
   * Other attributes (in combination with the symmetric parameters and the
   * pre-distributed keying material) used to uniquely identify the pre-shared
   * key and pairwise KEK.
   */
  private OtherKeyAttribute otherKeyAttribute;

  /**
   * Creates a new empty KEKIdentifier.
   */
  public KEKIdentifier ()
  {
  }

  /**
   * Creates a KEKIdentifier from an arbitrary given KEKIdentifier.
   *
   * @param keyIdentifier_ the KEKIdentifier encoded as ASN.1 object.
   * @exception CodingException if the ASN.1 object does not represent
   * a KEKIdentifier.
   */
  public KEKIdentifier (ASN1Object keyIdentifier_) throws CodingException
  {
    decode(keyIdentifier_);
  }

  /**
   * Creates a KEKIdentifier for the given keyIdentifier.
   *
   * @param keyIdentifier the octet string representing the unique identifier
   * of the pre-shared key or pairwise KEK.
   */
  public KEKIdentifier (byte[] keyIdentifier)
  {
    if (keyIdentifier == null) {
      throw new IllegalArgumentException(
        "Cannot create a KEKIdentifier with no key identifier");
    }
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Decodes a KEKIdentifier from an arbitrary given KEKIdentifier.
   *
   * @param keyIdentifier_ the KEKIdentifier encoded as ASN.1 object.
   * @exception CodingException if the ASN.1 object does not represent
   * a KEKIdentifier.
   */
  public void decode (ASN1Object keyIdentifier_) throws CodingException
  {
    int numComponents_ = keyIdentifier_.countComponents();

    // Component 0 is read before the component count is checked, so an empty sequence fails here
    // rather than with the count message.
    this.keyIdentifier = (byte [])keyIdentifier_.getComponentAt(0).getValue();
    if (keyIdentifier == null) {
      throw new CodingException(
        "Invalid KEKIdentifier. Missing key identifier!");
    }

    // Only up to three components are allowed: the key identifier plus an optional date and an
    // optional other attribute.
    if (numComponents_ > 3) {
      throw new CodingException(
        "Cannot create KEKIdentifier. Invalid number "
        + "of components: " + numComponents_);
    }

    for (int i = 1; i < numComponents_; i++) {
      // The date is recognised only by its GeneralizedTime tag and must sit at index 1. Any other
      // component is parsed as OtherKeyAttribute, so a second non-date component overwrites the
      // first.
      if (keyIdentifier_.getComponentAt(i).isA(ASN.GeneralizedTime) ) {
        // this is a date
        if (i != 1) {
          throw new CodingException(
            "Invalid KEKIdentifier. Date is not second component!");
        }
        ChoiceOfTime ct_ =
          new ChoiceOfTime(keyIdentifier_.getComponentAt(i));
        this.date = ct_.getDate();
      } else {
        // this is a OtherKeyAttribute
        this.otherKeyAttribute = new OtherKeyAttribute(
          keyIdentifier_.getComponentAt(i));
      }
    }

  }


  /**
   * Redefines equals  method inherited from class java.lang.Object.
   *
   * @param anObject the object to be compared with this object.
   * @return true if the specified object is semantically equal to
   * this Object.
   */
  public boolean equals (Object anObject) {
    if (this == anObject)
      return true;
    else if (anObject instanceof KEKIdentifier)
    {
      KEKIdentifier anotherKeyIdentifier_ = (KEKIdentifier) anObject;
		
      // Equality requires matching identifier bytes, date and other attribute. Each helper treats
      // two nulls as equal.
      if (!hasKeyIdentifier(anotherKeyIdentifier_.getKeyIdentifier())) {
        return false;
      }

      if (!hasDate(anotherKeyIdentifier_.getDate())) {
        return false;
      }
		
      return hasOtherKeyAttribute(
        anotherKeyIdentifier_.getOtherKeyAttribute());
    }
    else
      return false;
  }

  /**
   * Gets the time associated to the pre-shared kay or <code>null</code>
   * if no time associated to the key.
   *
   * @return the time associated to the pre-shared key.
   */
  public Date getDate ()
  {
    return date;
  }

  /**
   * This method is part from the <code>KeyIdentifier</code> interface
   * and returns the type of this key identifier.
   *
   * @return the KEK_IDENTIFIER type.
   * @see KeyIdentifier
   */
  public int getKeyIdType ()
  {
    // The type code 3 is returned by getKeyIdType; IssuerAndSerialNumber returns 0 for the same
    // method.
    return KEK_IDENTIFIER;
  }

  /**
   * This method returns a string representation of this key identifier's type.
   *
   * @return a string describing this identifier.
   */
  public String getKeyIdTypeName () {
    return "KEKIdentifier";
  }

  /**
   * Gets the unique identifier used for the pre-shared key (PSK) and
   * pairwise key encryption key (KEK).
   *
   * @return a byte array representing the unique identifier used in
   * the <code>PreSharedKey</code> or <code>PairwiseKeyEncKey</code>.
   */
  public byte[] getKeyIdentifier ()
  {
    return keyIdentifier;
  }

  /**
   * Gets some other key attribute. Can be used to uniquely identify
   * the pre-shared key and pairwise KEK.
   *
   * @return other key attribute.
   */
  public OtherKeyAttribute getOtherKeyAttribute ()
  {
    return otherKeyAttribute;
  }

  /**
   * Tests whether this key identifier has the given date associated.
   *
   * @param date date to compare.
   * @return whether the dates are equal.
   */
  public boolean hasDate (Date date) {
    if ( (this.date != null) && (date != null) ) {
      return this.date.equals(date);
    } else {
      // Exactly one null date means the dates are unequal, while two null dates count as equal.
      return ( (this.date == null) && (date == null) );
    }
  }

  /**
   * Tests whether this key identifier has the given key identifier
   * associated.
   *
   * @param keyIdentifier key identifier to compare.
   * @return whether the key identifers are equal.
   */
  public boolean hasKeyIdentifier (byte [] keyIdentifier) {
    return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }

  /**
   * Tells if this key identifier has the given other key attribute associated.
   *
   * @param otherKeyAttr other key attribute to test this object for.
   * @return true if this object has given other key attribute associated.
   */
  public boolean hasOtherKeyAttribute (OtherKeyAttribute otherKeyAttr) {
    if ( (otherKeyAttribute != null) && (otherKeyAttr != null) ) {
      return otherKeyAttribute.equals(otherKeyAttr);
    } else {
      return ( (otherKeyAttribute == null) && (otherKeyAttr == null) );
    }
  }

  /**
   * Calculates the hashcode of this object.
   */
  public int hashCode ()
  {
    // Only the key identifier bytes feed the hash. Objects that differ only in date or other
    // attribute collide, which equals still allows.
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Sets the date associated with this KEKIdentifier.
   *
   * @param date the time associated with the key material.
   */
  public void setDate (Date date)
  {
    this.date = date;
  }

  /**
   * Assigns some other key attribute to this KEKIdentifier.
   * Can be used to uniquely identify the pre-shared key and
   * pairwise KEK.
   *
   * @param otherKeyAttribute other key attribute.
   */
  public void setOtherKeyAttribute (OtherKeyAttribute otherKeyAttribute)
  {
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * Encodes the KEKIdentifier to an ASN.1 encoded data object.
   *
   * @return the ASN.1 encoded KEKIdentifier as an ASN.1 Object.
   */
  public ASN1Object toASN1Object ()
  {
    ConstructedType ret_ = new SEQUENCE();
    ret_.addComponent(new OCTET_STRING(keyIdentifier));

    if (date != null) {
      ChoiceOfTime gTime_ = new ChoiceOfTime(date);
      // The encoding is forced to GeneralizedTime, which is the only time form decode accepts as a
      // date.
      gTime_.setEncodingType(ASN.GeneralizedTime);
      ret_.addComponent(gTime_.toASN1Object());
    }

    if (otherKeyAttribute != null) {
      ret_.addComponent(otherKeyAttribute.toASN1Object());
    }

    return ret_;
  }

  /**
   * Returns a string representation of this key identifier.
   *
   * @return a string representation of this object.
   */
  public String toString ()
  {
    StringBuffer buf = new StringBuffer("");
    buf.append("keyIdentifier: " + Util.toString(keyIdentifier));
    if (date != null)
      buf.append("\ndate: " + date.toString());
    if (otherKeyAttribute != null)
      buf.append("\nother: " + otherKeyAttribute.toString());
    return buf.toString();
  }

}
