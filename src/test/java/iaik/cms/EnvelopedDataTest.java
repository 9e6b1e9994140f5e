/*
 * Round-trips EnvelopedData with AES-CBC for each recipient kind: RSA key transport identified by
 * issuer and serial number or by subject key identifier, a KEK recipient, and password recipients.
 * It also covers a streamed form, one built from ready parts, and one carrying certificates and
 * CRLs in its originator info. The tests check that each recipient decrypts, that version numbers
 * follow from the recipient infos and the originator info, and that wrong keys and passwords throw
 * CMSException. They also check that the password key matches an independent JCA derivation and
 * decrypts an externally made message.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EnvelopedDataTest {

  private static final byte[] TEXT = "Enveloped for the recipients only.".getBytes(StandardCharsets.US_ASCII);

  /**
   * The constructor only reads the encoding; no key is set yet.
   */
  private static EnvelopedData parse(byte[] encoding) throws Exception {
    return new EnvelopedData(new ByteArrayInputStream(encoding));
  }

  /** EnvelopedData of TEXT with AES-128-CBC for the given recipients, encoded. */
  private static byte[] envelope(RecipientInfo... recipients) throws Exception {
    EnvelopedData ed = new EnvelopedData(TEXT, CMSAlgorithmID.aes128_CBC);
    ed.setRecipientInfos(recipients);
    return ed.getEncoded();
  }

  @Test
  void twoRsaRecipientsEachDecryptAndAWrongKeyFails() throws Exception {
    X509Certificate rsa1 = TestKeys.cert("rsa1");
    X509Certificate rsa2 = TestKeys.cert("rsa2");
    // rsa1 is named by issuer and serial number with plain RSA encryption, and rsa2 by subject key
    // identifier with RSAES-OAEP, so both identifier forms and both paddings are exercised.
    byte[] encoding = envelope(new KeyTransRecipientInfo(rsa1, AlgorithmID.rsaEncryption),
        new KeyTransRecipientInfo(rsa2, KeyIdentifier.SUBJECT_KEY_IDENTIFIER, AlgorithmID.rsaesOAEP));

    for (String alias : new String[] {"rsa1", "rsa2"}) {
      EnvelopedData parsed = parse(encoding);
      // setupCipher given a certificate finds the matching recipient info itself, so no index is
      // needed.
      parsed.setupCipher(TestKeys.key(alias), TestKeys.cert(alias));
      assertArrayEquals(TEXT, parsed.getContent());
    }
    // a subject key identifier makes the recipient info, and so the message, version 2
    EnvelopedData parsed = parse(encoding);
    assertEquals(2, parsed.getVersion());
    // RSAES-OAEP parameters with all defaults: an empty SEQUENCE (RFC 4055), not NULL
    assertTrue(java.util.HexFormat.of().formatHex(encoding).contains("06092a864886f70d0101073000"));
    // The index of rsa2's entry is found by matching, not taken from the order given.
    int ski = parsed.getRecipientInfos()[0].isRecipientInfoFor(rsa2) != null ? 0 : 1;
    // rsa2's subject-key-identifier entry is version 2, and rsa1's issuer-and-serial entry is
    // version 0.
    assertEquals(2, parsed.getRecipientInfos()[ski].getVersion());
    assertEquals(0, parsed.getRecipientInfos()[1 - ski].getVersion());

    // The identifier selects rsa1's entry, but the rsa2 private key cannot unwrap the key stored
    // there.
    assertThrows(CMSException.class,
        () -> parsed.setupCipher(TestKeys.key("rsa2"), new IssuerAndSerialNumber(rsa1)));
    // The CA is not a recipient at all, so no entry matches.
    assertThrows(CMSException.class, () -> parsed.setupCipher(TestKeys.key("ca"), TestKeys.cert("ca")));
  }

  @Test
  void streamingFormWithBlockSizeReadsBackThroughContentInfoStream() throws Exception {
    // A fixed seed makes the random content the same on every run.
    byte[] text = new byte[5000];
    new java.util.Random(1).nextBytes(text);
    EnvelopedDataStream eds = new EnvelopedDataStream(new ByteArrayInputStream(text), CMSAlgorithmID.aes256_CBC);
    eds.addRecipientInfo(new KeyTransRecipientInfo(TestKeys.cert("rsa1"), AlgorithmID.rsaEncryption));
    // 5000 bytes in blocks of 1024 give four full blocks and one of 904.
    eds.setBlockSize(1024);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(eds).writeTo(out);
    byte[] encoding = out.toByteArray();
    assertEquals((byte) 0x80, encoding[16]); // the EnvelopedData SEQUENCE has indefinite length

    ContentInfoStream parsed = new ContentInfoStream(new ByteArrayInputStream(encoding));
    EnvelopedDataStream content = (EnvelopedDataStream) parsed.getContent();
    // The single recipient is at index 0.
    content.setupCipher(TestKeys.key("rsa1"), 0);
    assertArrayEquals(text, content.getInputStream().readAllBytes());
  }

  @Test
  void wrappedInContentInfo() throws Exception {
    EnvelopedData ed = new EnvelopedData(TEXT, CMSAlgorithmID.aes128_CBC);
    ed.addRecipientInfo(new KeyTransRecipientInfo(TestKeys.cert("rsa1"), AlgorithmID.rsaEncryption));
    byte[] encoding = new ContentInfo(ed).getEncoded();

    EnvelopedData parsed = (EnvelopedData) new ContentInfo(new ByteArrayInputStream(encoding)).getContent();
    assertEquals(0, parsed.getVersion()); // only an issuer-and-serial-number recipient
    parsed.setupCipher(TestKeys.key("rsa1"), 0);
    assertArrayEquals(TEXT, parsed.getContent());
  }

  @Test
  void kekRecipientWithDateAndOtherKeyAttribute() throws Exception {
    // A 16-byte AES key, to match the 128-bit AES key wrap named below.
    SecretKey kek = new SecretKeySpec(new byte[16], "AES");
    KEKIdentifier kekId = new KEKIdentifier("kek-1".getBytes(StandardCharsets.US_ASCII));
    // The date and the other key attribute are optional KEKIdentifier fields; they must survive
    // encoding so the identifier read back still matches kekId at setupCipher.
    kekId.setDate(new Date(1700000000000L));
    kekId.setOtherKeyAttribute(new OtherKeyAttribute(new ObjectID("1.2.3.4.5"), new UTF8String("label")));
    byte[] encoding = envelope(new KEKRecipientInfo(kekId, CMSAlgorithmID.cms_aes128_wrap, kek));

    EnvelopedData parsed = parse(encoding);
    // A KEK recipient info is version 4, and that makes the message version 2.
    assertEquals(4, parsed.getRecipientInfos()[0].getVersion());
    assertEquals(2, parsed.getVersion());
    // The recipient is found by comparing kekId with the identifier read back.
    parsed.setupCipher(kek, kekId);
    assertArrayEquals(TEXT, parsed.getContent());
  }

  @Test
  void passwordRecipientWithPwriKekAndAesWrapAndWrongPassword() throws Exception {
    char[] password = "correct horse".toCharArray();
    PBEParameterSpec spec = new PBEParameterSpec("saltsalt".getBytes(StandardCharsets.US_ASCII), 1000);
    // The PWRI-KEK wrap and the AES-128 key wrap are both tried, with the same password and PBKDF2
    // parameters.
    for (AlgorithmID kekAlg : new AlgorithmID[] {CMSAlgorithmID.pwri_kek, CMSAlgorithmID.cms_aes128_wrap}) {
      byte[] encoding = envelope(new PasswordRecipientInfo(password, AlgorithmID.pbkdf2, spec, kekAlg, null));

      EnvelopedData parsed = parse(encoding);
      // A password recipient makes the message version 3.
      assertEquals(3, parsed.getVersion());
      PasswordRecipientInfo recipient = (PasswordRecipientInfo) parsed.getRecipientInfos()[0];
      // A wrong password gives a different KEK, and unwrapping with it is reported as
      // CMSException.
      assertThrows(CMSException.class, () -> recipient.decryptKey("wrong".toCharArray()));
      parsed.setupCipher(recipient.decryptKey(password));
      assertArrayEquals(TEXT, parsed.getContent());
    }
    // AES-256 wrap: the KEK is the 32 bytes the wrap names, as another reader derives them
    PasswordRecipientInfo aes256 = (PasswordRecipientInfo) parse(envelope(new PasswordRecipientInfo(password,
        AlgorithmID.pbkdf2, spec, CMSAlgorithmID.cms_aes256_wrap, null))).getRecipientInfos()[0];
    // For the independent check, PBKDF2 with HMAC-SHA1, the salt and 1000 iterations give a
    // 256-bit key; the JCA AESWrap cipher unwraps the encrypted key with it, and the result must
    // equal what decryptKey returns.
    Cipher unwrap = Cipher.getInstance("AESWrap");
    unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new PBEKeySpec(password, spec.getSalt(), 1000, 256)).getEncoded(), "AES"));
    assertArrayEquals(aes256.decryptKey(password).getEncoded(),
        unwrap.unwrap(aes256.getEncryptedKey(), "AES", Cipher.SECRET_KEY).getEncoded());
    // made by OpenSSL (AES-256-CBC, password "secret"): PBKDF2 names no key length, so PWRI-KEK's
    // inner AES-256 sets it
    EnvelopedData parsed = parse(java.util.Base64.getDecoder().decode("MIHYBgkqhkiG9w0BBwOggcowgccCAQMxgYOjgYAC"
        + "AQCgGwYJKoZIhvcNAQUMMA4ECIbuAHgC7KsEAgIIADAsBgsqhkiG9w0BCRADCTAdBglghkgBZQMEASoEEKH7dxKBfHla/yx5Gl1"
        + "4jJgEMF+oP4LqMeXbH2hvpmNWcHHk0Mp0PTaLPXDLtEjqALKneaDcFKhJBtO+iG/Mamda7DA8BgkqhkiG9w0BBwEwHQYJYIZIAWU"
        + "DBAEqBBAhNKvGDwsxhAvfkDFCTdUNgBCsJe3OiVgNNrQ/emnxpVC9"));
    parsed.setupCipher(((PasswordRecipientInfo) parsed.getRecipientInfos()[0]).decryptKey("secret".toCharArray()));
    assertArrayEquals("pwri".getBytes(StandardCharsets.US_ASCII), parsed.getContent());
  }

  @Test
  void fromReadyParts() throws Exception {
    EncryptedContentInfo eci = new EncryptedContentInfo(ObjectID.cms_data, TEXT);
    // setupCipher given only an algorithm returns the generated content-encryption key, which is
    // then handed to the recipient info by hand.
    SecretKey cek = eci.setupCipher(CMSAlgorithmID.aes128_CBC);
    KeyTransRecipientInfo recipient = new KeyTransRecipientInfo(TestKeys.cert("rsa2"), AlgorithmID.rsaEncryption);
    // The key is encrypted for rsa2 before the EnvelopedData is assembled from the recipient info
    // and the EncryptedContentInfo.
    recipient.encryptKey(cek);
    byte[] encoding = new EnvelopedData(new RecipientInfo[] {recipient}, eci).getEncoded();

    EnvelopedData parsed = parse(encoding);
    // rsa2 is the only recipient, at index 0.
    parsed.setupCipher(TestKeys.key("rsa2"), 0);
    assertArrayEquals(TEXT, parsed.getContent());
  }

  @Test
  void certificatesAndCrlsInOriginatorInfo() throws Exception {
    X509Certificate ca = TestKeys.cert("ca");
    X509Certificate rsa1 = TestKeys.cert("rsa1");
    CertificateSet certs = new CertificateSet();
    // The set holds two X.509 certificates and one certificate of another format, identified by
    // its OID.
    certs.addCertificates(new java.security.cert.Certificate[] {ca, rsa1,
        new OtherCertificate(new ObjectID("1.2.3.4.6"), new UTF8String("other certificate"))});
    RevocationInfoChoices crls = new RevocationInfoChoices();
    crls.addRevocationInfo(TestKeys.crl());
    // Besides the CRL, a revocation entry of another format is added, with a two-byte OCTET STRING
    // value.
    crls.addRevocationInfo(new OtherRevocationInfo(new ObjectID("1.2.3.4.7"), new OCTET_STRING(new byte[] {1, 2})));
    EnvelopedData ed = new EnvelopedData(TEXT, CMSAlgorithmID.aes128_CBC);
    ed.setOriginatorInfo(new OriginatorInfo(certs, crls));
    ed.addRecipientInfo(new KeyTransRecipientInfo(rsa1, AlgorithmID.rsaEncryption));

    EnvelopedData parsed = parse(ed.getEncoded());
    assertEquals(4, parsed.getVersion()); // other certificate / revocation info formats
    OriginatorInfo info = parsed.getOriginatorInfo();
    // A certificate is looked up by subject key identifier or by issuer and serial number; rsa2 is
    // not in the set, so its lookup gives null.
    assertEquals(rsa1, info.getCertificate(new SubjectKeyID(rsa1)));
    assertEquals(ca, info.getCertificate(new IssuerAndSerialNumber(ca)));
    assertNull(info.getCertificate(new IssuerAndSerialNumber(TestKeys.cert("rsa2"))));
    assertEquals(new ObjectID("1.2.3.4.6"), info.getCertificateSet().getOtherCertificates()[0].getOtherCertFormat());
    // CRLs are looked up by issuer name: the CRL is found under the CA's name, and none is found
    // under rsa1's.
    assertNotNull(info.getRevocationInfoChoices().getX509CRL((Name) ca.getSubjectDN()));
    assertNull(info.getRevocationInfoChoices().getX509CRL((Name) rsa1.getSubjectDN()));
    assertEquals(new ObjectID("1.2.3.4.7"),
        info.getRevocationInfoChoices().getOtherRevocationInfos()[0].getOtherRevInfoFormat());
    // The originator info does not affect decryption: rsa1 still decrypts at index 0.
    parsed.setupCipher(TestKeys.key("rsa1"), 0);
    assertArrayEquals(TEXT, parsed.getContent());
  }

  @Test
  void certificateIdentifiersIdentifyTheirCertificateOnly() throws Exception {
    X509Certificate rsa1 = TestKeys.cert("rsa1");
    X509Certificate rsa2 = TestKeys.cert("rsa2");
    // Both identifier forms made from rsa1 must match rsa1 and reject rsa2.
    for (CertificateIdentifier id : new CertificateIdentifier[] {new IssuerAndSerialNumber(rsa1), new SubjectKeyID(rsa1)}) {
      assertTrue(id.identifiesCert(rsa1));
      assertFalse(id.identifiesCert(rsa2));
    }
    assertTrue(new IssuerAndSerialNumber(rsa1).isIssuerOf(rsa2)); // the same issuer
  }
}
