// Stand-in for outside code that can't be had: byte array comparison.
// Written on plain Java (hands on to nothing else).
package iaik.utils;

import java.security.MessageDigest;

/**
 * Crypto helpers.
 */
public class CryptoUtils {

  private CryptoUtils() {
  }

  /** Tells whether both arrays hold the same bytes (true for two nulls). */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    return MessageDigest.isEqual(a, b);
  }
}
