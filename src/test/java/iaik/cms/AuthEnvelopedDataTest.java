/*
 * Round-trips AuthEnvelopedData under AES-GCM and AES-CCM, in the in-memory form and the streamed
 * form, for an RSA key-transport recipient and a password recipient, each time with a content-type
 * authenticated attribute. Every message is encoded, parsed back and decrypted by both recipients.
 * Then single bytes are flipped in the encrypted content, the mac or the attribute encoding, and
 * decryption must fail with CMSMacException. The streamed reader checks the mac only once the
 * content has been read, so there the failure shows as an IOException.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AuthEnvelopedDataTest {

  private static final byte[] TEXT = "Sealed, and any change is noticed.".getBytes(StandardCharsets.US_ASCII);
  private static final char[] PASSWORD = "correct horse".toCharArray();

  /** An RSA recipient (rsa1) and a password recipient. */
  private static RecipientInfo[] recipients() throws Exception {
    // One salt and iteration count serve every password recipient here; a reader takes them from
    // the parsed recipient info, so only the password is supplied again.
    PBEParameterSpec spec = new PBEParameterSpec("saltsalt".getBytes(StandardCharsets.US_ASCII), 1000);
    // The order is relied on below: index 0 is the RSA recipient passed to setupCipher(key, 0),
    // index 1 the password recipient cast in assertBothRecipientsDecrypt.
    return new RecipientInfo[] {
        new KeyTransRecipientInfo(TestKeys.cert("rsa1"), AlgorithmID.rsaEncryption),
        new PasswordRecipientInfo(PASSWORD, AlgorithmID.pbkdf2, spec, CMSAlgorithmID.cms_aes128_wrap, null)};
  }

  private static Attribute contentTypeAttribute() throws Exception {
    return new Attribute(new CMSContentType(ObjectID.cms_data));
  }

  private static AuthEnvelopedData parse(byte[] encoding) throws Exception {
    return new AuthEnvelopedData(new ByteArrayInputStream(encoding));
  }

  /** Both recipients decrypt the parsed message to TEXT. */
  private static void assertBothRecipientsDecrypt(byte[] encoding) throws Exception {
    AuthEnvelopedData parsed = parse(encoding);
    parsed.setupCipher(TestKeys.key("rsa1"), 0);
    assertArrayEquals(TEXT, parsed.getContent());
    // The message is parsed again, so the password path starts from the encoding alone and not
    // from an object already set up with the RSA key.
    parsed = parse(encoding);
    // decryptKey recovers the content-encryption key from the password, and the one-argument
    // setupCipher takes that key directly.
    parsed.setupCipher(((PasswordRecipientInfo) parsed.getRecipientInfos()[1]).decryptKey(PASSWORD));
    assertArrayEquals(TEXT, parsed.getContent());
  }

  /** With a byte of any of the parts flipped, parsing and decrypting fails. */
  private static void assertTamperingFails(byte[] encoding, byte[]... parts) {
    for (byte[] part : parts) {
      byte[] tampered = AuthenticatedDataTest.flipped(encoding, part);
      // A part missing from the encoding makes flipped return null and the parse fail with another
      // exception, so this assertion also proves that every part was found.
      assertThrows(CMSMacException.class, () -> parse(tampered).setupCipher(TestKeys.key("rsa1"), 0));
    }
  }

  @Test
  void aes128GcmForRsaAndPasswordRecipientsWithAuthenticatedAttributes() throws Exception {
    AuthEnvelopedData aed = new AuthEnvelopedData(TEXT, CMSAlgorithmID.aes128_GCM);
    aed.setRecipientInfos(recipients());
    aed.setAuthenticatedAttributes(new Attribute[] {contentTypeAttribute()});
    byte[] encoding = aed.getEncoded();

    assertBothRecipientsDecrypt(encoding);
    AuthEnvelopedData parsed = parse(encoding);
    // GCM here gives a 12-byte mac, while the stream test below asks for 16.
    assertEquals(12, parsed.getMac().length);
    // This is read before any setupCipher and taken as the encrypted content; flipping its last
    // byte tests that the ciphertext is covered by the mac.
    byte[] ciphertext = parsed.getContent();
    assertTamperingFails(encoding, ciphertext, parsed.getMac(),
        DerCoder.encode(contentTypeAttribute().toASN1Object()));
  }

  @ParameterizedTest
  @ValueSource(strings = {"GCM", "CCM"})
  void aesStreamedWithBlockSize(String mode) throws Exception {
    AlgorithmID alg = mode.equals("GCM") ? CMSAlgorithmID.aes128_GCM : CMSAlgorithmID.aes128_CCM;
    // The final 16 is the mac length in bytes, as the 16-byte mac read back below and the rejected
    // 12-byte cut confirm.
    AuthEnvelopedDataStream aed = new AuthEnvelopedDataStream(ObjectID.cms_data,
        new ByteArrayInputStream(TEXT), alg, 16);
    aed.setRecipientInfos(recipients());
    aed.setAuthenticatedAttributes(new Attribute[] {contentTypeAttribute()});
    aed.setBlockSize(16);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(aed).writeTo(out);
    byte[] encoding = out.toByteArray();
    // Byte 1 is the length octet of the outer ContentInfo SEQUENCE, and 0x80 is the BER
    // indefinite-length form.
    assertEquals((byte) 0x80, encoding[1]);

    assertBothRecipientsDecrypt(encoding);
    assertTamperingFails(encoding, aed.getMac(), DerCoder.encode(contentTypeAttribute().toASN1Object()));
    // the mac cut to 12 bytes is refused: the parameters say 16
    String macHex = HexFormat.of().formatHex(aed.getMac());
    // The mac OCTET STRING, tag 04 with length 0x10 (16), is rewritten with length 0x0c (12) and
    // followed by its first 24 hex digits, which are the first 12 bytes of the mac.
    byte[] cut = HexFormat.of().parseHex(HexFormat.of().formatHex(encoding)
        .replace("0410" + macHex, "040c" + macHex.substring(0, 24)));
    assertThrows(CMSMacException.class, () -> parse(cut).setupCipher(TestKeys.key("rsa1"), 0));

    // created by name from the ContentInfo, decrypted while read: the mac is checked at the end
    AuthEnvelopedDataStream parsed = (AuthEnvelopedDataStream)
        new ContentInfoStream(new ByteArrayInputStream(encoding)).getContent();
    parsed.setupCipher(TestKeys.key("rsa1"), 0);
    assertArrayEquals(TEXT, parsed.getInputStream().readAllBytes());
    assertEquals(16, parsed.getMac().length);
    // The constructor reads the ContentInfo-wrapped encoding directly, as the in-memory parse
    // helper does.
    AuthEnvelopedDataStream tampered = new AuthEnvelopedDataStream(
        new ByteArrayInputStream(AuthenticatedDataTest.flipped(encoding, aed.getMac())));
    tampered.setupCipher(TestKeys.key("rsa1"), 0);
    InputStream content = tampered.getInputStream();
    // The content decrypts, but the flipped mac is found wrong once the end of the stream is
    // reached, so readAllBytes throws.
    assertThrows(IOException.class, () -> content.readAllBytes());
    // the content-encryption key given to the EncryptedContentInfo itself: the mac is checked too
    for (byte[] message : new byte[][] {encoding, AuthenticatedDataTest.flipped(encoding, aed.getMac())}) {
      AuthEnvelopedDataStream byKey = new AuthEnvelopedDataStream(new ByteArrayInputStream(message));
      // decryptKey with the RSA private key recovers recipient 0's AES key; setting it on
      // encryptedContentInfo skips the outer setupCipher.
      byKey.encryptedContentInfo.setupCipher(byKey.getRecipientInfos()[0].decryptKey(TestKeys.key("rsa1"), null, "AES"));
      InputStream read = byKey.getInputStream();
      // The reference comparison tells the untouched encoding from the flipped copy, which flipped
      // always returns as a new array.
      if (message == encoding) {
        assertArrayEquals(TEXT, read.readAllBytes());
      } else {
        assertThrows(IOException.class, () -> read.readAllBytes());
      }
    }
  }
}
