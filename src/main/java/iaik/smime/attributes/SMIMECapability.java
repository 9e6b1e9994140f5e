package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * One capability of an <code>SMIMECapabilities</code> attribute:
 *
 * <blockquote><pre>
 * SMIMECapability ::= SEQUENCE {
 *   capabilityID OBJECT IDENTIFIER,
 *   parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre></blockquote>
 */
public class SMIMECapability implements ASN1Type
{

  /**
   * The capability ID.
   */
  private ObjectID capabilityID;

  /**
   * The parameters, or <code>null</code> if absent.
   */
  private ASN1Object parameters;

  /**
   * Creates an empty <code>SMIMECapability</code>, to be decoded.
   */
  public SMIMECapability()
  {}

  /**
   * Creates a <code>SMIMECapability</code> with the given ID and parameters.
   *
   * @param capabilityID
   *                the capability ID
   * @param parameters
   *                the parameters, or <code>null</code> if absent
   */
  public SMIMECapability(ObjectID capabilityID, ASN1Object parameters)
  {
    this.capabilityID = capabilityID;
    this.parameters = parameters;
  }

  /**
   * Decodes a <code>SMIMECapability</code>.
   *
   * @param obj
   *                the SEQUENCE
   * @throws CodingException
   *                 if decoding fails
   */
  public void decode(ASN1Object obj)
      throws CodingException
  {
    // Only the first two components are read; any further ones are ignored.
    capabilityID = (ObjectID) obj.getComponentAt(0);
    // Absent parameters become null, which toASN1Object then omits again.
    parameters = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  /**
   * Returns the capability ID.
   *
   * @return the capability ID
   */
  public ObjectID getCapabilityID()
  {
    return capabilityID;
  }

  /**
   * Encodes this <code>SMIMECapability</code>.
   *
   * @return the SEQUENCE
   */
  public ASN1Object toASN1Object()
  {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID);
    // Absent parameters are left out, not written as NULL, so a decoded capability without
    // parameters re-encodes to the same bytes.
    if (parameters != null) {
      seq.addComponent(parameters);
    }
    return seq;
  }

  /**
   * Compares the encodings.
   *
   * @param other
   *                the object to compare with
   * @return <code>true</code> if the other is a <code>SMIMECapability</code> with the same encoding
   */
  public boolean equals(Object other)
  {
    // Compares the DER encodings of ID and parameters, so explicit NULL parameters differ from
    // absent ones.
    return (other instanceof SMIMECapability)
        && CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()), DerCoder.encode(((SMIMECapability) other).toASN1Object()));
  }

  /**
   * Returns the hash code of the capability ID.
   *
   * @return the hash code
   */
  public int hashCode()
  {
    // Uses only the ID. Equal objects share it, and capabilities that differ only in parameters
    // collide but stay unequal.
    return capabilityID.hashCode();
  }

  /**
   * Returns the name of the capability and its parameters, if any.
   *
   * @return the string representation
   */
  public String toString()
  {
    return capabilityID.getName() + (parameters != null ? ": " + parameters : "");
  }

}
