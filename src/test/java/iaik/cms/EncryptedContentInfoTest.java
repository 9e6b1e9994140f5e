/*
 * Encrypts the 5000-byte text with AES-CBC in an EncryptedContentInfo and in an
 * EncryptedContentInfoStream, then reads each encoding with both classes and the key that its own
 * setupCipher returned. A second test checks that a different AES key and a key of another
 * algorithm are refused, with different exceptions.
 */
package iaik.cms;

import static iaik.cms.DataTest.in;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EncryptedContentInfoTest {

  static final byte[] TEXT = CompressedDataTest.text();

  @ParameterizedTest
  @ValueSource(ints = { 128, 256 })
  void encryptsUnderGeneratedKeyAndDecrypts(int keySize) throws Exception {
    AlgorithmID alg = keySize == 128 ? CMSAlgorithmID.aes128_CBC : CMSAlgorithmID.aes256_CBC;
    EncryptedContentInfo info = new EncryptedContentInfo(ObjectID.cms_data, TEXT);
    // setupCipher given only an algorithm generates the content-encryption key and returns it, so
    // the test keeps it for decryption.
    SecretKey key = info.setupCipher(alg);
    // 128 bits give a 16-byte key, and 256 bits a 32-byte key.
    assertEquals(keySize / 8, key.getEncoded().length);
    byte[] definite = info.getEncoded();

    EncryptedContentInfoStream stream = new EncryptedContentInfoStream(ObjectID.cms_data, in(TEXT));
    // The stream generates its own key, so each encoding is decrypted with the key of the object
    // that made it.
    SecretKey streamKey = stream.setupCipher(alg);
    ByteArrayOutputStream indefinite = new ByteArrayOutputStream();
    stream.writeTo(indefinite);

    // each encoding is read by both classes
    EncryptedContentInfo parsed = new EncryptedContentInfo(in(definite));
    parsed.setupCipher(key);
    assertArrayEquals(TEXT, parsed.getContent());
    parsed = new EncryptedContentInfo(in(indefinite.toByteArray()));
    parsed.setupCipher(streamKey);
    assertArrayEquals(TEXT, parsed.getContent());
    EncryptedContentInfoStream parsedStream = new EncryptedContentInfoStream(in(definite));
    parsedStream.setupCipher(key);
    assertArrayEquals(TEXT, parsedStream.getInputStream().readAllBytes());
    parsedStream = new EncryptedContentInfoStream(in(indefinite.toByteArray()));
    parsedStream.setupCipher(streamKey);
    assertArrayEquals(TEXT, parsedStream.getInputStream().readAllBytes());
  }

  @Test
  void wrongKeyFails() throws Exception {
    EncryptedContentInfo info = new EncryptedContentInfo(ObjectID.cms_data, TEXT);
    byte[] k = new byte[16];
    // Here key and IV are given rather than generated.
    info.setupCipher(CMSAlgorithmID.aes128_CBC, new SecretKeySpec(k, "AES"),
        new IvParameterSpec(new byte[16]));
    byte[] encoded = info.getEncoded();

    // The encoding is already made, so changing k now only alters the key handed to the parsed
    // copy.
    Arrays.fill(k, (byte) 1);
    EncryptedContentInfo parsed = new EncryptedContentInfo(in(encoded));
    // A different key of the right algorithm is reported as CMSException.
    assertThrows(CMSException.class, () -> parsed.setupCipher(new SecretKeySpec(k, "AES")));
    EncryptedContentInfo other = new EncryptedContentInfo(in(encoded));
    // A DESede key for AES content is rejected as InvalidKeyException instead.
    assertThrows(InvalidKeyException.class,
        () -> other.setupCipher(new SecretKeySpec(new byte[24], "DESede")));
  }
}
