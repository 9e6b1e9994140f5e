package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;

import java.util.Vector;

/**
 * A <code>SMIMECapabilities</code> value restricts itself to a sequence of <code>SMIMECapability</code>, so
 * the ASN.1 definition is pretty basic:
 *
 * <blockquote><pre>
 * SMIMECapabilities ::= SEQUENCE OF SMIMECapability
 * </pre></blockquote>
 */
public class SMIMECapabilities extends AttributeValue
{

  /**
   * The full OID of the attribute type.
   */
  public final static ObjectID oid = ObjectID.smimeCapabilities;

  /**
   * The sequence of <code>SMIMECapability</code>s contained in this <code>Attribute</code>.
   */
  private SMIMECapability[] capabilities;

  /**
   * Static debugging switch.
   */
  private static boolean debug;

  /**
   * Static initializer. Sets debugging mode.
   */
  static {
    // The local switch starts false.
    debug = false;
    // Because the local switch is false, this AND stays false whatever the global debug mode is.
    debug = DebugCMS.getDebugMode() && debug;
    // Registration maps the attribute OID to this class so the Attribute factory can build
    // instances for it. It happens only when this class is initialized.
    Attribute
        .register(oid, SMIMECapabilities.class);
  }

  /**
   * Should be used with care --- consider using the standard constructor and then setting everything properly.
   */
  public SMIMECapabilities()
  {}

  /**
   * Constructor used internally by the Attribute factory method.
   *
   * @param asn1
   *                the <code>ASN1Object</code> containing the BER-encoded data
   * @throws CodingException
   *                 if parsing fails.
   */
  public SMIMECapabilities(ASN1Object asn1)
      throws CodingException
  {
    this();
    // All field state comes from decode; a parse failure propagates out of the constructor.
    decode(asn1);
  }

  /**
   * Creates a new <code>SMIMECapabilities</code> using the given array of <code>SMIMECapability</code>s.
   *
   * @param capabilities
   *                the <code>SMIMECapability</code>s, which may not be <code>null</code>.
   * @see SMIMECapability
   */
  public SMIMECapabilities(SMIMECapability[] capabilities)
  {
    this();
    // The array is stored as given, not copied, so later changes made by the caller show through
    // this object.
    this.capabilities = capabilities;
  }

  /**
   * Decodes the SMIMECapabilities. This method is called by an Attribute decoder.
   *
   * @param asn1
   *                the SEQUENCE OF SMIMECapability.
   * @throws CodingException
   *                 if decoding fails.
   */
  public void decode(ASN1Object asn1)
      throws CodingException
  {
    // The cast relies on parseSequenceOf building its array with the element class passed here.
    // Any previous capabilities are replaced.
    this.capabilities = (SMIMECapability[]) ASN.parseSequenceOf(asn1, SMIMECapability.class);
  }

  /**
   * Compares this <code>SMIMECapabilities</code> to the specified object. The result is <code>true</code> if and
   * only if the argument is not <code>null</code>, and is a <code>SMIMECapabilities</code> object that contains
   * equal capabilities in the same order as this object.
   *
   * @param other
   *                The object to compare this <code>SMIMECapabilities</code> against.
   * @return <code>true</code> if the given object represents a <code>SMIMECapabilities</code> equivalent to this
   *         attribute, <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SMIMECapabilities)) {
      return false;
    }

    SMIMECapabilities that = (SMIMECapabilities) other;

    // Equality is order-sensitive: the same capabilities in a different order compare unequal. A
    // null element on this side would throw at the element comparison.
    if (this.capabilities != null && that.capabilities != null) {
      if (this.capabilities.length == that.capabilities.length) {
        for (int i = 0; i < this.capabilities.length; i++) {
          if (!this.capabilities[i].equals(that.capabilities[i])) {
            return false;
          } // if
        } // for

        return true;
      }
      return false;
    } // if

    // Null matches only null; an empty array is not equal to a null one.
    return (this.capabilities == null) && (that.capabilities == null);
  }

  /**
   * Returns the OID of the SMIMECapabilities attribute type.
   *
   * @return the OID of the SMIMECapabilities attribute type.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }

  /**
   * Returns the capabilities.
   *
   * @return the capabilities
   */
  public SMIMECapability[] getCapabilities()
  {
    return capabilities;
  }

  /**
   * Returns all capabilities with the specified capability ID from this <code>SMIMECapabilities</code>.
   *
   * @param capabilityID
   *                the ID of the capability used.
   * @return all capabilities with the specified capability ID from this <code>SMIMECapabilities</code>.
   */
  public SMIMECapability[] getCapabilities(ObjectID capabilityID)
  {

    if (capabilities != null) {
      SMIMECapability[] tmpCaps = null;
      Vector v = new Vector();
      for (int i = 0; i < capabilities.length; i++) {
        // A capability whose ID is null makes this comparison throw.
        if (capabilities[i].getCapabilityID().equals(capabilityID)) {
          v.addElement(capabilities[i]);
        } // if
      } // for

      int size = v.size();
      if (size > 0) {
        tmpCaps = new SMIMECapability[size];
        v.copyInto(tmpCaps);
      } // if

      // Returns null rather than an empty array when nothing matches, just as when there are no
      // capabilities at all.
      return tmpCaps;
    } // if

    return null;
  }

  /**
   * Get a hash code for this object. The hash code is computed from the attribute type and the hash code of the
   * first contained capability.
   *
   * @return the hash code.
   */
  public int hashCode()
  {
    // we must not calculate the hash code value from the
    // encoded value. This may lead to an encoding occurs although
    // it is only the hashCode method that is called.
    // Therefore, we use the hash code of the first capability.
    int result = oid.hashCode();
    // Only the first capability contributes. Objects that are equal share the same first element,
    // so the equals contract holds. Null and empty arrays both hash to the OID hash alone.
    if (capabilities != null && capabilities.length > 0) {
      result += capabilities[0].hashCode();
    } // if
    return result;
  }

  /**
   * Encodes the capabilities attribute value and returns an ASN1Object representing the attribute value.
   *
   * @return the attribute value as ASN1Object.
   * @throws CodingException
   *                 if encoding fails.
   */
  public ASN1Object toASN1Object()
      throws CodingException
  {
    return ASN.createSequenceOf(capabilities);
  }

  /**
   * Returns a human readable string representation of this <code>SMIMECapabilities</code>.
   *
   * @return a human readable string representation of this <code>SMIMECapabilities</code>.
   */
  public String toString()
  {
    return toString(false);
  }

  /**
   * Returns a string representation of this <code>SMIMECapabilities</code>. If <code>verbose == true</code>,
   * the verbose output is more human readable.
   *
   * @param verbose
   *                if <code>true</code>, the verbose output is more human readable.
   * @return a (human readable) string representation of this <code>SMIMECapabilities</code>.
   */
  public String toString(boolean verbose)
  {

    StringBuffer b = new StringBuffer();

    if (capabilities != null && capabilities.length > 0) {
      int len = capabilities.length;
      // Singular or plural wording: a length of 1 gives "capability:", a length of 3 gives
      // "capabilities:".
      b.append(("This SMIMECapabilities contains " + len) + " capabilit" + ((len == 1) ? "y:\n" : "ies:\n"));
      for (int i = 0; i < len; i++) {
        if (verbose) {
          b.append("Capability No " + (i + 1) + ":\n");
          b.append(capabilities[i] + "\n");
        }
        else {
          if (i > 0) {
            b.append(", ");
          }
          // Non-verbose output lists only the capability names, comma separated, e.g. "A, B, C".
          b.append(capabilities[i].getCapabilityID().getName());
        }
      } // for
    }
    else {
      // Both a null and an empty capabilities array end up here.
      b.append("This SMIMECapabilities does not contain any capability");
    }

    return b.toString();
  }

}
