package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

/**
 * The abstract base class for all ESS attribute values.
 */
public abstract class ESSAttributeValue extends AttributeValue
{

  /**
   * Compares this <code>ESSAttributeValue</code> to the specified object. The result is <code>true</code> if and
   * only if the argument is not <code>null</code>, and is a <code>ESSAttributeValue</code> object that contains
   * the same binary encoding as this object.
   *
   * @param other
   *                The object to compare this <code>ESSAttributeValue</code> against.
   * @return <code>true</code> if the given object represents a <code>ESSAttributeValue</code> equivalent to
   *         this attribute, <code>false</code> otherwise.
   */
  public abstract boolean equals(Object other);

  /**
   * Get a hash code for this attribute value. The hash code is computed from the hash code of the attribute
   * type.
   *
   * @return the hash code.
   */
  public int hashCode()
  {
    // All values of one type share this hash. That is consistent with any subclass equals that
    // only matches values of the same type, as the subclasses here do.
    return getAttributeType().hashCode();
  }

}
