/*
 * Signs content with an ec2 SignerInfo that carries S/MIME and ESS attributes, both signed and
 * unsigned. After a ContentInfo round trip, the test verifies the signature and checks that each
 * attribute value equals the original, read by OID. It ends by checking that ContentReference
 * refuses a null third argument.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.TestKeys;
import iaik.cms.attributes.CMSContentType;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ContentReference;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

class SMimeAttributesTest {

  /** S/MIME and ESS attributes of a signer read back to their own classes. */
  @Test
  void signerAttributesReadBackToTheirOwnClasses() throws Exception {
    X509Certificate cert = TestKeys.cert("ec2");
    SignedData signedData = new SignedData("content".getBytes(), SignedData.IMPLICIT);
    signedData.addCertificates(new Certificate[] { cert });
    SignerInfo signerInfo = new SignerInfo(cert, null, TestKeys.key("ec2"));

    SMIMECapabilities capabilities = new SMIMECapabilities(new SMIMECapability[] {
        new SMIMECapability(AlgorithmID.sha256.getAlgorithm(), null),
        new SMIMECapability(AlgorithmID.rsaEncryption.getAlgorithm(), new INTEGER(2048)) });
    ContentHints hints = new ContentHints(ObjectID.cms_data);
    hints.setContentDescription("a description");
    ContentIdentifier identifier = new ContentIdentifier(new byte[] { 1, 2, 3 });
    SEQUENCE tokenContent = new SEQUENCE();
    tokenContent.addComponent(ObjectID.cms_signedData);
    SignatureTimeStampToken token = new SignatureTimeStampToken(tokenContent);
    ContentReference reference = new ContentReference(ObjectID.cms_data, identifier, new byte[] { 4, 5 });
    signerInfo.addSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)),
        new Attribute(capabilities), new Attribute(hints), new Attribute(identifier) });
    // Unsigned attributes lie outside the signature, so adding them does not affect verify(0).
    // They are read back with getUnsignedAttributeValue.
    signerInfo.addUnSignedAttribute(new Attribute(token));
    signerInfo.addUnSignedAttribute(new Attribute(reference));
    signedData.addSignerInfo(signerInfo);

    byte[] encoded = new ContentInfo(signedData).getEncoded();
    SignedData parsed = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
    assertEquals(cert, parsed.verify(0));
    SignerInfo read = parsed.getSignerInfos()[0];
    // Equality with the values built before encoding shows each attribute was decoded to its own
    // class with unchanged content.
    assertEquals(capabilities, read.getSignedAttributeValue(SMIMECapabilities.oid));
    assertEquals(hints, read.getSignedAttributeValue(ContentHints.oid));
    assertEquals(identifier, read.getSignedAttributeValue(ContentIdentifier.oid));
    assertEquals(token, read.getUnsignedAttributeValue(SignatureTimeStampToken.oid));
    assertEquals(reference, read.getUnsignedAttributeValue(ContentReference.oid));

    // The third argument, given as {4, 5} above, must not be null, and ContentReference rejects
    // null with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new ContentReference(ObjectID.cms_data, identifier, null));
  }
}
