package iaik.cms;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Loads the shipped test keys (src/test/resources/test.p12, made by make-keys.sh with keytool).
 * Aliases: ca, rsa1, rsa2 (RSA), ec1, ec2 (EC P-256), ec384 (EC P-384).
 */
public final class TestKeys {

  private static final char[] PASSWORD = "password".toCharArray();
  private static KeyStore keyStore;

  private TestKeys() {
  }

  /**
   * The store is loaded lazily, once, and synchronized for tests that run in parallel.
   */
  private static synchronized KeyStore keyStore() throws Exception {
    if (keyStore == null) {
      keyStore = KeyStore.getInstance("PKCS12");
      // If test.p12 is missing, the stream is null, and KeyStore.load(null, ...) gives an empty
      // store. key then returns null and cert throws NullPointerException.
      try (InputStream in = TestKeys.class.getResourceAsStream("/test.p12")) {
        keyStore.load(in, PASSWORD);
      }
    }
    return keyStore;
  }

  /** The private key of the given alias. */
  public static PrivateKey key(String alias) throws Exception {
    // Each entry's key password is the store password.
    return (PrivateKey) keyStore().getKey(alias, PASSWORD);
  }

  /** The certificate of the given alias. */
  public static X509Certificate cert(String alias) throws Exception {
    // Each call re-parses the DER into a new iaik certificate. Tests compare certificates with
    // equals, never with ==.
    return new X509Certificate(keyStore().getCertificate(alias).getEncoded());
  }

  /** The CRL issued by ca. */
  public static X509CRL crl() throws Exception {
    try (InputStream in = TestKeys.class.getResourceAsStream("/ca.crl")) {
      return new X509CRL(in);
    }
  }
}
