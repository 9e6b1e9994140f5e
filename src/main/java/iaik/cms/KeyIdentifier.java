package iaik.cms;

import iaik.asn1.ASN1Type;

/**
 * Identifies a key or recipient in CMS structures; the type code tells callers which
 * implementation to cast to.
 */
public interface KeyIdentifier extends ASN1Type {

  /**
   * These type codes are compared by value, so their values must not change.
   */
  int ISSUER_AND_SERIALNUMBER = 0;
  int SUBJECT_KEY_IDENTIFIER = 1;
  int RECIPIENT_KEY_IDENTIFIER = 2;
  int KEK_IDENTIFIER = 3;
  int ORIGINATOR_PUBLIC_KEY = 4;


  /**
   * Compares this key identifier with the given one. 
   *
   * @param object The object to compare this key identifier with.
   * @return <code>true</code> if this key identifier is the same as the given one.
   */
  boolean equals(Object object);
  
  
  /**
   * Returns the type of this KeyIdentifier object. The type information
   * can be used by classes implementing KeyIdentifier to cast
   * upto the right type.
   * <p>
   * The following values are possible: {@link #ISSUER_AND_SERIALNUMBER},
   * {@link #RECIPIENT_KEY_IDENTIFIER}, {@link #SUBJECT_KEY_IDENTIFIER}, 
   * {@link #KEK_IDENTIFIER}, and {@link #ORIGINATOR_PUBLIC_KEY}.
   * 
   * @return the type of this key identifier
   */
  int getKeyIdType (); 


  /**
   * Returns the name of the type of this key identifier.
   * 
   * @return the name of the type of this key identifier.
   */
  String getKeyIdTypeName();


  /**
   * Returns the hash code value of this key identifier.
   * 
   * @return The hash code value for this key identifier.
   */
  int hashCode();

  
  /**
   * Returns a string representation of this key identifier.
   *
   * @return a string representation of this key identifier.
   */
  String toString();
  
}
