package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * Provider specific checks.
 */
public class IaikProvider {

  /**
   * Only static checks are offered, so instances are never created.
   */
  private IaikProvider() {
  }

  /**
   * Checks that the given key can be used with the given content encryption algorithm: the
   * cipher name of the algorithm must begin with the key's algorithm name (e.g. an "AES" key
   * for "AES/CBC/PKCS5Padding"). Keys with the generic name "RAW" and algorithms without a
   * known cipher name are not checked.
   *
   * @param key the key
   * @param algorithm the content encryption algorithm
   * @exception InvalidKeyException if the key does not fit the algorithm
   */
  public static void checkKeyAlgorithm(Key key, AlgorithmID algorithm) throws InvalidKeyException {
    String keyAlg = key.getAlgorithm();
    String cipherAlg = null;
    try {
      // Any failure to find a cipher name, including a runtime exception, leaves cipherAlg null,
      // and the check is skipped.
      cipherAlg = algorithm.getRawImplementationName();
    } catch (Exception ex) {
      // no cipher name known: nothing to check against
    }
    // This is a case-insensitive prefix match. A key named "aes" passes "AES/CBC/PKCS5Padding". A
    // null key algorithm name also skips the check.
    if (keyAlg != null && cipherAlg != null && !keyAlg.equalsIgnoreCase("RAW")
        && !cipherAlg.toUpperCase().startsWith(keyAlg.toUpperCase())) {
      throw new InvalidKeyException("Key algorithm " + keyAlg + " does not fit " + cipherAlg + "!");
    }
  }
}
