import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.EnvelopedData;
import iaik.cms.KeyTransRecipientInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Envelopes a text for the recipient rsa1 of the shipped test key store (/test.p12), encodes it,
 * parses the encoding and decrypts it with rsa1's private key.
 */
public class EnvelopedDataExample {

  public static void main(String[] args) throws Exception {
    char[] password = "password".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // If the resource is missing the stream is null, and KeyStore.load(null, password) then gives
    // an empty store, so the lookups below fail with a NullPointerException instead of an
    // IOException.
    try (InputStream in = EnvelopedDataExample.class.getResourceAsStream("/test.p12")) {
      keyStore.load(in, password);
    }
    X509Certificate cert = new X509Certificate(keyStore.getCertificate("rsa1").getEncoded());
    PrivateKey key = (PrivateKey) keyStore.getKey("rsa1", password);

    // sender: encrypt the text with AES and the AES key with the recipient's RSA public key
    byte[] text = "Hello, enveloped world!".getBytes(StandardCharsets.UTF_8);
    EnvelopedData envelopedData = new EnvelopedData(text, CMSAlgorithmID.aes128_CBC);
    envelopedData.addRecipientInfo(new KeyTransRecipientInfo(cert, AlgorithmID.rsaEncryption));
    byte[] encoding = envelopedData.getEncoded();
    System.out.println("EnvelopedData: " + encoding.length + " bytes");

    // recipient: parse, recover the AES key with the private key, decrypt
    EnvelopedData received = new EnvelopedData(new ByteArrayInputStream(encoding));
    // The private key must belong to the certificate the recipient info was built from on the
    // sender side.
    received.setupCipher(key, cert);
    System.out.println("Decrypted: " + new String(received.getContent(), StandardCharsets.UTF_8));
  }
}
