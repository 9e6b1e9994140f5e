package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Base for key attributes named by an object identifier; subclasses must supply equality, hashing,
 * encoding and decoding.
 */
public abstract class KeyAttribute {

  /**
   * Decodes the ASN.1 structure representing this object.
   *
   * @param asn The ASN.1 structure representing this object.
   * @exception CodingException If decoding fails.
   */
  public abstract void decode (ASN1Object asn) throws CodingException;

  
  /**
   * Subclasses must implement value equality consistent with hashCode.
   */
  public abstract boolean equals(Object object);
  
  
  /**
   * Returns the key attribute object identifier.
   *
   * @return the key attribute object identifier.
   */
  public abstract ObjectID getKeyAttributeID();


  /**
   * Returns the key attribute name. 
   *
   * @return the key attribute name. 
   */
  public String getName() {
    // The name comes from the object identifier's registered name.
    return getKeyAttributeID().getName();
  }

  
  public abstract int hashCode();
  
  
  /**
   * Returns the ASN.1 structure representing this key attribute.
   *
   * @return The ASN.1 structure representing this key attribute.
   */
  public abstract ASN1Object toASN1Object();


  /**
   * Returns a string representation of this key attribute.
   *
   * @return a string representation of this key attribute.
   */
  public abstract String toString();

}
