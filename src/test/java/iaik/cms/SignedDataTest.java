/*
 * Checks SignedData and SignedDataStream: encoding, parsing back and verifying signers with RSA,
 * ECDSA and RSASSA-PSS keys. The helper `signer` builds a SignerInfo from a TestKeys alias and can
 * add content-type and signing-certificate attributes. The tests cover tampered content, an
 * explicit stream whose signers come from a DefaultSDSEncodeListener, a signed attribute added
 * after a first encoding, and the round trip of a CMSCertList through DER and Java serialization.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SignedDataTest {

  static final byte[] TEXT = "A text to be signed by two signers.".getBytes();

  static ByteArrayInputStream in(byte[] b) {
    return new ByteArrayInputStream(b);
  }

  /**
   * The signer is named by issuer and serial number, and a null digest algorithm is handed to
   * SignerInfo. Aliases starting with "ec" get SigningCertificateV2 and all others get
   * SigningCertificate, which is what the parameterized test reads back.
   */
  static SignerInfo signer(String alias, AlgorithmID signatureAlgorithm, boolean signedAttributes) throws Exception {
    X509Certificate cert = TestKeys.cert(alias);
    SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(cert), null, signatureAlgorithm, TestKeys.key(alias));
    if (signedAttributes) {
      X509Certificate[] certs = { cert };
      signerInfo.addSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)),
          new Attribute(alias.startsWith("ec") ? new SigningCertificateV2(certs) : new SigningCertificate(certs)) });
    }
    return signerInfo;
  }

  /**
   * RSA, ECDSA and RSASSA-PSS signers, with signed attributes (content type, digest,
   * signing cert) and without.
   */
  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  void signedDataForRsaAndEcdsaSignersVerifies(boolean signedAttributes) throws Exception {
    X509Certificate rsa = TestKeys.cert("rsa1");
    X509Certificate ec = TestKeys.cert("ec1");
    X509Certificate pss = TestKeys.cert("rsa2");
    SignedData signedData = new SignedData(TEXT, SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { rsa, ec, pss });
    signedData.addSignerInfo(signer("rsa1", null, signedAttributes));
    signedData.addSignerInfo(signer("ec1", null, signedAttributes));
    signedData.addSignerInfo(signer("rsa2", (AlgorithmID) AlgorithmID.rsassaPss.clone(), signedAttributes));
    // IMPLICIT places TEXT inside the encoding, and the tamper step below depends on that.
    byte[] encoded = new ContentInfo(signedData).getEncoded();

    SignedData parsed = (SignedData) new ContentInfo(in(encoded)).getContent();
    assertArrayEquals(TEXT, parsed.getContent());
    HashSet<X509Certificate> signers = new HashSet<>();
    for (int i = 0; i < 3; i++) {
      X509Certificate cert = parsed.verify(i);
      // For rsa1 the "wrong" certificate is ec, and for ec or rsa2 it is rsa1, so each signer is
      // checked against a certificate that is not its own.
      X509Certificate other = cert.equals(rsa) ? ec : rsa;
      SignerInfo signerInfo = parsed.getSignerInfos()[i];
      signers.add(cert);
      assertTrue(signerInfo.isSignerCertificate(cert));
      assertFalse(signerInfo.isSignerCertificate(other));
      if (signedAttributes) {
        // Only ec1 carries the V2 attribute. rsa1 and rsa2 both got the version 1 attribute from
        // `signer`.
        SigningCertificate attribute = cert.equals(ec) ? signerInfo.getSigningCertificateV2Attribute()
            : signerInfo.getSigningCertificateAttribute();
        assertTrue(attribute.isSignerCertificate(cert));
        assertFalse(attribute.isSignerCertificate(other));
      }
    }
    // The set of verified certificates must equal all three, so no signer verified twice and none
    // was missed.
    assertEquals(new HashSet<>(Arrays.asList(rsa, ec, pss)), signers);

    // a changed content byte
    int at = 0;
    // This scans the encoding for the first occurrence of the 35 content bytes. The loop ends only
    // because IMPLICIT content is present.
    while (!Arrays.equals(TEXT, 0, TEXT.length, encoded, at, at + TEXT.length)) {
      at++;
    }
    // Flipping the low bit of the fourth content byte makes every signer fail. Signers with
    // attributes fail through the message-digest check, and the others fail because the signature
    // covers the content directly.
    encoded[at + 3] ^= 1;
    SignedData changed = (SignedData) new ContentInfo(in(encoded)).getContent();
    for (int i = 0; i < 3; i++) {
      int signer = i;
      assertThrows(CMSSignatureException.class, () -> changed.verify(signer));
    }
  }

  /**
   * Explicit SignedDataStream whose encoding calls a DefaultSDSEncodeListener; a listener
   * signer with a key that does not fit its certificate stops the encoding. Then an implicit one
   * parsed through ContentInfoStream.
   */
  @Test
  void signedDataStreamWithEncodeListener() throws Exception {
    X509Certificate cert = TestKeys.cert("rsa2");
    DefaultSDSEncodeListener listener = new DefaultSDSEncodeListener();
    listener.setCertificates(new Certificate[] { cert });
    listener.setDigestAlgorithms(new AlgorithmID[] { AlgorithmID.sha256 });
    listener.setSignerInfos(new SignerInfo[] { signer("rsa2", null, true) });
    SignedDataStream sds = new SignedDataStream(in(TEXT), SignedDataStream.EXPLICIT);
    sds.setSDSEncodeListener(listener);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sds.writeTo(out);

    SignedDataStream parsed = new SignedDataStream(in(out.toByteArray()));
    // EXPLICIT leaves the content out of the encoding, so no stream is there until setInputStream
    // supplies TEXT for digesting.
    assertNull(parsed.getInputStream());
    parsed.setInputStream(in(TEXT));
    assertArrayEquals(TEXT, parsed.getInputStream().readAllBytes());
    assertEquals(cert, parsed.verify(0));

    // The rsa2 certificate paired with rsa1's key gives a signature that the listener's check
    // rejects during writeTo.
    listener.setSignerInfos(new SignerInfo[] { new SignerInfo(cert, AlgorithmID.sha256, TestKeys.key("rsa1")) });
    SignedDataStream wrongKey = new SignedDataStream(in(TEXT), SignedDataStream.EXPLICIT);
    wrongKey.setSDSEncodeListener(listener);
    CMSException ex = assertThrows(CMSException.class, () -> wrongKey.writeTo(new ByteArrayOutputStream()));
    // The error message begins with the subject DN of the failing signer's certificate.
    assertTrue(ex.getMessage().startsWith("Signature ERROR from signer: " + cert.getSubjectDN()));

    SignedDataStream implicit = new SignedDataStream(in(TEXT), SignedDataStream.IMPLICIT);
    implicit.setBlockSize(8);
    implicit.addCertificates(new Certificate[] { TestKeys.cert("ec384") });
    implicit.addSignerInfo(signer("ec384", null, false));
    out.reset();
    new ContentInfoStream(implicit).writeTo(out);
    // Here the stream is read through ContentInfoStream, and the implicit content has to be read
    // fully before verify(0).
    SignedDataStream read = (SignedDataStream) new ContentInfoStream(in(out.toByteArray())).getContent();
    assertArrayEquals(TEXT, read.getInputStream().readAllBytes());
    assertEquals(TestKeys.cert("ec384"), read.verify(0));
  }

  /** A signer encoded once and then given another signed attribute signs anew. */
  @Test
  void signedAttributeAddedAfterEncodingIsSigned() throws Exception {
    SignedData signedData = new SignedData(TEXT, SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { TestKeys.cert("rsa1") });
    SignerInfo signerInfo = signer("rsa1", null, true);
    signedData.addSignerInfo(signerInfo);
    // This first encoding already signs the SignerInfo, and the next line changes its signed
    // attributes afterwards.
    signedData.getEncoded();
    signerInfo.addSignedAttribute(new Attribute(new ContentIdentifier("id".getBytes())));
    SignedData parsed = (SignedData) new ContentInfo(in(new ContentInfo(signedData).getEncoded())).getContent();
    assertEquals(TestKeys.cert("rsa1"), parsed.verify(0));
    // There are four attributes: content type and signing certificate from `signer`, the added
    // content identifier, and the message digest. Verification succeeding shows the second
    // encoding signed them all anew.
    assertEquals(4, parsed.getSignerInfos()[0].getSignedAttributes().length);
  }

  /** CMSCertList written, read back, Java-serialized and read back. */
  @Test
  void certListRoundTrips() throws Exception {
    CMSCertList list = new CMSCertList();
    list.setCertificateList(new Certificate[] { TestKeys.cert("ca"), TestKeys.cert("rsa1") });
    list.setCRLList(new X509CRL[] { TestKeys.crl() });
    // `list` is parsed back from its DER bytes.
    CMSCertList read = new CMSCertList(in(list.toByteArray()));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
      oos.writeObject(read);
    }
    // The copy is restored from Java serialization of the parsed list, so both paths are checked
    // in the loop below.
    CMSCertList copy = (CMSCertList) new ObjectInputStream(in(out.toByteArray())).readObject();
    for (CMSCertList l : new CMSCertList[] { read, copy }) {
      // Certificates are compared as sets, so their order after reading back does not matter.
      assertEquals(new HashSet<>(Arrays.asList(list.getCertificateList())), new HashSet<>(Arrays.asList(l.getX509Certificates())));
      assertArrayEquals(list.getCRLList(), l.getCRLList());
      // Only certificates and CRLs were set, so no attribute certificates come back.
      assertNull(l.getAttributeCertificates());
    }
  }
}
