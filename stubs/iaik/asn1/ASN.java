// Stand-in for outside code that can't be had: ASN.1 type tags and SEQUENCE OF / SET OF helpers,
// written on plain Java.
package iaik.asn1;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * An ASN.1 type: tag class and tag number.
 */
public class ASN {

  /** Tag class bits of universal types. */
  public static final int UNIVERSAL = 0x00;
  /** Tag class bits of context-specific types. */
  public static final int CONTEXT_SPECIFIC = 0x80;

  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  /** Any context-specific type; isA(CON_SPEC) holds for every [n]. */
  public static final ASN CON_SPEC = new ASN(0, "CON_SPEC", CONTEXT_SPECIFIC);

  private final int tag;
  private final int tagClass;
  private final String name;

  /**
   * Creates a universal type.
   */
  public ASN(int tag, String name) {
    this(tag, name, UNIVERSAL);
  }

  /**
   * Creates a type of the given tag class.
   */
  public ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  /** Returns the tag number. */
  public int getTag() {
    return tag;
  }

  /** Returns the tag class bits (UNIVERSAL, CONTEXT_SPECIFIC or another class). */
  public int getTagClass() {
    return tagClass;
  }

  /** Returns the type name. */
  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return (o instanceof ASN) && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() {
    return tag ^ tagClass;
  }

  public String toString() {
    return tagClass == CONTEXT_SPECIFIC ? "CON_SPEC [" + tag + "]" : name;
  }

  /**
   * Builds a SEQUENCE OF the given elements.
   */
  public static ASN1Object createSequenceOf(ASN1Type[] elements) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < elements.length; i++) {
      seq.addComponent(elements[i].toASN1Object());
    }
    return seq;
  }

  /**
   * Builds a SEQUENCE OF the ASN1Type elements of the given vector.
   */
  public static ASN1Object createSequenceOf(Vector elements) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < elements.size(); i++) {
      seq.addComponent(((ASN1Type) elements.elementAt(i)).toASN1Object());
    }
    return seq;
  }

  /**
   * Builds a SET OF the given elements (sorted by encoding when written).
   */
  public static ASN1Object createSetOf(ASN1Type[] elements) throws CodingException {
    SET set = new SET();
    for (int i = 0; i < elements.length; i++) {
      set.addComponent(elements[i].toASN1Object());
    }
    return set;
  }

  /**
   * Decodes every component of a SEQUENCE OF (or SET OF) into a new instance of the element class
   * (made by its no-arg constructor, then decode). The array returned has that element class.
   */
  public static ASN1Type[] parseSequenceOf(ASN1Object sequence, Class elementClass)
      throws CodingException {
    int n = sequence.countComponents();
    ASN1Type[] result = (ASN1Type[]) Array.newInstance(elementClass, n);
    try {
      Constructor ctor = elementClass.getDeclaredConstructor();
      ctor.setAccessible(true);
      for (int i = 0; i < n; i++) {
        result[i] = (ASN1Type) ctor.newInstance();
        result[i].decode(sequence.getComponentAt(i));
      }
    } catch (CodingException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CodingException("Cannot create " + elementClass.getName() + ": " + ex);
    }
    return result;
  }
}
