/*
 * Checks CMS EnvelopedData whose content-encryption key reaches recipients through ECDH key
 * agreement. Each test builds a KeyAgreeRecipientInfo, wraps it in an AES-128-CBC EnvelopedData
 * with encode, parses the bytes again and decrypts with a recipient's key and certificate. The
 * cases are ephemeral-static agreement for two recipients, a static originator found through
 * OriginatorInfo, and user keying material. The last test recomputes the key-encryption key with
 * BouncyCastle's ECDH and KDF2 over ECC-CMS-SharedInfo and compares the bytes.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.DerCoder;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * EnvelopedData with key agreement (ECDH) recipients.
 */
class KeyAgreeRecipientInfoTest {

  private static final byte[] DATA = "key agreement content".getBytes(StandardCharsets.UTF_8);
  private static final CMSAlgorithmID SCHEME = CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme;

  /** Encrypts DATA for the recipients of kari; the originator certificate, if given, goes in OriginatorInfo. */
  private static byte[] encode(KeyAgreeRecipientInfo kari, X509Certificate originatorCert) throws Exception {
    // Content encryption is AES-128-CBC, while the recipients' key-encryption key comes from the
    // agreement scheme and the AES wrap given to the KeyAgreeRecipientInfo.
    EnvelopedData ed = new EnvelopedData(DATA, CMSAlgorithmID.aes128_CBC);
    ed.setRecipientInfos(new RecipientInfo[] {kari});
    if (originatorCert != null) {
      CertificateSet certs = new CertificateSet();
      certs.addCertificate(originatorCert);
      ed.setOriginatorInfo(new OriginatorInfo(certs, null));
    }
    return ed.getEncoded();
  }

  private static EnvelopedData parse(byte[] encoded) throws Exception {
    return new EnvelopedData(new ByteArrayInputStream(encoded));
  }

  private static byte[] decrypt(EnvelopedData ed, String keyAlias, String certAlias) throws Exception {
    // The certificate selects the matching recipient entry and the private key runs the agreement,
    // so both must belong to the same recipient for the unwrap to succeed.
    ed.setupCipher(TestKeys.key(keyAlias), TestKeys.cert(certAlias));
    return ed.getContent();
  }

  @Test
  void twoRecipientsEphemeralStatic() throws Exception {
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(SCHEME, CMSAlgorithmID.cms_aes128_wrap, 128);
    kari.addRecipient(TestKeys.cert("ec1"), KeyIdentifier.ISSUER_AND_SERIALNUMBER);
    kari.addRecipient(TestKeys.cert("ec2"), KeyIdentifier.RECIPIENT_KEY_IDENTIFIER);
    // After ec1 and ec2, which are both P-256, a P-384 recipient is refused with
    // InvalidKeyException, because all recipients of one KeyAgreeRecipientInfo share one
    // originator key.
    assertThrows(InvalidKeyException.class,
        () -> kari.addRecipient(TestKeys.cert("ec384"), KeyIdentifier.ISSUER_AND_SERIALNUMBER));
    byte[] encoded = encode(kari, null);
    assertArrayEquals(DATA, decrypt(parse(encoded), "ec1", "ec1"));
    assertArrayEquals(DATA, decrypt(parse(encoded), "ec2", "ec2"));
    // A P-384 key cannot agree with the originator key used for ec1, so decryption fails with a
    // CMSException.
    assertThrows(CMSException.class, () -> decrypt(parse(encoded), "ec384", "ec1"));
    // The ec1 certificate picks ec1's entry, but ec2's key yields another shared secret, so
    // unwrapping the content key fails.
    assertThrows(CMSException.class, () -> decrypt(parse(encoded), "ec2", "ec1"));
  }

  @ParameterizedTest
  @ValueSource(ints = {KeyIdentifier.ISSUER_AND_SERIALNUMBER, KeyIdentifier.SUBJECT_KEY_IDENTIFIER})
  void staticOriginatorFromOriginatorInfo(int originatorIdType) throws Exception {
    // The static ec2 key replaces an ephemeral one, and originatorIdType decides whether the
    // originator is named by issuer and serial number or by subject key identifier.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(TestKeys.cert("ec2"), TestKeys.key("ec2"),
        originatorIdType, SCHEME, CMSAlgorithmID.cms_aes128_wrap, 128, null);
    kari.addRecipient(TestKeys.cert("ec1"), KeyIdentifier.RECIPIENT_KEY_IDENTIFIER);
    // The originator is given only by an identifier, so its certificate is put in OriginatorInfo,
    // where the recipient finds the public key it needs for the agreement.
    byte[] encoded = encode(kari, TestKeys.cert("ec2"));
    assertArrayEquals(DATA, decrypt(parse(encoded), "ec1", "ec1"));
    // The same message is decrypted again through the streaming class, reading the whole content
    // from its input stream.
    EnvelopedDataStream stream = new EnvelopedDataStream(new ByteArrayInputStream(encoded));
    stream.setupCipher(TestKeys.key("ec1"), TestKeys.cert("ec1"));
    assertArrayEquals(DATA, stream.getInputStream().readAllBytes());
  }

  @Test
  void userKeyingMaterial() throws Exception {
    byte[] ukm = "user keying material".getBytes(StandardCharsets.UTF_8);
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(SCHEME, CMSAlgorithmID.cms_aes128_wrap, 128);
    kari.setUKM(ukm);
    kari.addRecipient(TestKeys.cert("ec1"), KeyIdentifier.ISSUER_AND_SERIALNUMBER);
    byte[] encoded = encode(kari, null);
    EnvelopedData ed = parse(encoded);
    // The parsed recipient info returns the UKM exactly as it was set before encoding.
    assertArrayEquals(ukm, ((KeyAgreeRecipientInfo) ed.getRecipientInfos()[0]).getUKM());
    assertArrayEquals(DATA, decrypt(ed, "ec1", "ec1"));
    // the ukm enters the key derivation: another one gives another key-encryption key
    EnvelopedData other = parse(encoded);
    ((KeyAgreeRecipientInfo) other.getRecipientInfos()[0]).setUKM(new byte[] {1});
    // With the UKM replaced by {1}, the derived key-encryption key differs and unwrapping fails.
    assertThrows(CMSException.class, () -> decrypt(other, "ec1", "ec1"));
  }

  @Test
  void sharedKeyDerivationFollowsRfc5753() throws Exception {
    byte[] ukm = {7, 7, 7};
    // This is the library's own derivation: ec1's private key with ec2's public key, a 128-bit AES
    // wrap key and UKM {7, 7, 7}.
    SecretKey kek = SecurityProvider.getSecurityProvider().createSharedKeyEncryptionKey(SCHEME, TestKeys.key("ec1"),
        TestKeys.cert("ec2").getPublicKey(), CMSAlgorithmID.cms_aes128_wrap, 128, ukm, "AES");
    // the same with BouncyCastle: ECDH, ECC-CMS-SharedInfo (keyInfo: the wrap AlgorithmIdentifier as
    // encoded in the message), X9.63 (= KDF2) with SHA-256
    KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
    ecdh.init(TestKeys.key("ec1"));
    ecdh.doPhase(TestKeys.cert("ec2").getPublicKey(), true);
    byte[] sharedInfo = new DERSequence(new ASN1Encodable[] {
        ASN1Primitive.fromByteArray(DerCoder.encode(CMSAlgorithmID.cms_aes128_wrap.toASN1Object())),
        new DERTaggedObject(true, 0, new DEROctetString(ukm)),
        new DERTaggedObject(true, 2, new DEROctetString(new byte[] {0, 0, 0, (byte) 128}))}).getEncoded();
    KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
    kdf.init(new KDFParameters(ecdh.generateSecret(), sharedInfo));
    // There are 16 bytes because the wrap key is 128 bits.
    byte[] expected = new byte[16];
    kdf.generateBytes(expected, 0, expected.length);
    assertArrayEquals(expected, kek.getEncoded());
    // an originator key without curve (RFC 5753: parameters absent, as OpenSSL writes) is on the recipient's
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(TestKeys.cert("ec2").getPublicKey().getEncoded());
    // This rebuilds ec2's SubjectPublicKeyInfo with the algorithm OID alone and the same key bits.
    byte[] noCurve = new SubjectPublicKeyInfo(new AlgorithmIdentifier(spki.getAlgorithm().getAlgorithm()),
        spki.getPublicKeyData().getBytes()).getEncoded();
    // Matching `expected` shows that OriginatorPublicKey with absent curve parameters still leads
    // to the same shared key.
    assertArrayEquals(expected, SecurityProvider.getSecurityProvider().createSharedKeyEncryptionKey(SCHEME,
        TestKeys.key("ec1"), new OriginatorPublicKey(DerCoder.decode(noCurve), null).getPublicKey(),
        CMSAlgorithmID.cms_aes128_wrap, 128, ukm, "AES").getEncoded());
  }
}
