/*
 * Encodes two CMS attributes, content type and message digest, as a DER SET through
 * AttributeContainer, then decodes them. It checks that each value comes back as its own class
 * with the same content.
 */
package iaik.cms.attributes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.AttributeContainer;

import org.junit.jupiter.api.Test;

class CMSAttributesTest {

  @Test
  void valuesDecodeToTheirOwnClasses() throws Exception {
    AttributeContainer attributes = new AttributeContainer(new Attribute[] {
        new Attribute(new CMSContentType(ObjectID.cms_data)),
        new Attribute(new CMSMessageDigest(new byte[] { 1, 2, 3 })) });
    byte[] encoded = DerCoder.encode(attributes.toAsn1SET());

    AttributeContainer parsed = new AttributeContainer(DerCoder.decode(encoded));
    assertEquals(2, parsed.size());
    // The cast succeeds only if decoding picks CMSContentType by the attribute's OID rather than
    // leaving a generic value.
    CMSContentType type = (CMSContentType) parsed.getAttribute(ObjectID.contentType)
        .getAttributeValue();
    assertEquals(ObjectID.cms_data, type.get());
    CMSMessageDigest digest = (CMSMessageDigest) parsed.getAttribute(ObjectID.messageDigest)
        .getAttributeValue();
    assertArrayEquals(new byte[] { 1, 2, 3 }, digest.getDigest());
  }
}
