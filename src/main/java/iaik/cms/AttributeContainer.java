package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;

import java.util.Vector;

/**
 * A set of attributes as used for signed, unsigned, authenticated, unauthenticated and
 * unprotected attributes. The attribute value classes of this library are registered before
 * any attribute is decoded, so their values are decoded to their own classes.
 */
public class AttributeContainer extends Attributes {

  /** The attribute value classes of this library; each registers itself when loaded. */
  private static final String[] VALUE_CLASSES = {
    "iaik.cms.attributes.CMSContentType",
    "iaik.cms.attributes.CMSMessageDigest",
    "iaik.smime.attributes.SMIMECapabilities",
    "iaik.smime.attributes.SignatureTimeStampToken",
    "iaik.smime.ess.ContentHints",
    "iaik.smime.ess.ContentIdentifier",
    "iaik.smime.ess.ContentReference",
    "iaik.smime.ess.SigningCertificate",
    "iaik.smime.ess.SigningCertificateV2",
  };

  static {
    for (int i = 0; i < VALUE_CLASSES.length; i++) {
      try {
        // Loading a class runs its static initializer. Any Throwable is caught, including
        // NoClassDefFoundError and ExceptionInInitializerError, so that a class missing from the
        // class path never stops this class from loading.
        Class.forName(VALUE_CLASSES[i]);
      } catch (Throwable ex) {
        // not available: values of this type stay unknown
      }
    }
  }

  /**
   * Creates an empty AttributeContainer.
   */
  public AttributeContainer() {
  }

  /**
   * Creates an AttributeContainer from the given ASN.1 SET OF Attribute.
   *
   * @param attributeSet the SET OF Attribute
   * @exception CodingException if an attribute cannot be decoded
   */
  public AttributeContainer(ASN1Object attributeSet) throws CodingException {
    // The static block has run before any constructor, so every class it could load is registered
    // for the values decoded here.
    super(attributeSet);
  }

  /**
   * Creates an AttributeContainer holding the given attributes.
   *
   * @param attributes the attributes; may be null
   */
  public AttributeContainer(Attribute[] attributes) {
    addAttributes(attributes);
  }

  /**
   * Decodes the given ASN.1 SET OF Attribute.
   *
   * @param attributeSet the SET OF Attribute
   * @return the attributes
   * @exception CodingException if an attribute cannot be decoded
   */
  public static Attribute[] parseAttributes(ASN1Object attributeSet) throws CodingException {
    return new AttributeContainer(attributeSet).toArray();
  }

  /**
   * Decodes an attribute value that was not decoded to its own class, using the value class
   * registered for its type now.
   *
   * @param value the undecoded value
   * @return the decoded value, or the given one if no class is registered for its type
   * @exception CodingException if the value cannot be decoded
   */
  public static AttributeValue decodeAttributeValue(UnknownAttributeValue value)
      throws CodingException {
    // Rebuilds Attribute ::= SEQUENCE { type, SET { value } } so that Attribute decodes the value
    // with the class registered for its type at this moment. This helps when the class was
    // registered only after the value was first decoded. Only this one value goes into the SET.
    SET values = new SET();
    values.addComponent(value.getValue());
    SEQUENCE attribute = new SEQUENCE();
    attribute.addComponent(value.getAttributeType());
    attribute.addComponent(values);
    return new Attribute(attribute).getAttributeValue();
  }

  /**
   * Adds the given attributes, replacing attributes of the same type.
   *
   * @param attributes the attributes to add; may be null
   */
  public void addAttributes(Attribute[] attributes) {
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        addAttribute(attributes[i]);
      }
    }
  }

  /**
   * Returns all attributes of the given type.
   *
   * @param type the attribute type
   * @return the attributes of this type (an empty array if there are none)
   */
  public Attribute[] getAttributes(ObjectID type) {
    // Keeps the container's order and returns a new array every time, empty but never null when no
    // attribute has the type.
    Vector result = new Vector();
    for (int i = 0; i < attributes.size(); i++) {
      Attribute a = attributes.elementAt(i);
      if (a.getType().equals(type)) {
        result.addElement(a);
      }
    }
    Attribute[] array = new Attribute[result.size()];
    result.copyInto(array);
    return array;
  }
}
