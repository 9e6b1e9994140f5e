// Stand-in for outside code that can't be had: small helpers (hex text, streams, vectors, RSA key
// wrapping onto iaik.security.rsa); otherwise plain Java.
package iaik.utils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.security.rsa.RSAPublicKey;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;
import java.util.Vector;

/**
 * Static helpers.
 */
public class Util {

  private Util() {
  }

  /** Returns the bytes as hex text ("0A:1B:..."). */
  public static String toString(byte[] data) {
    return data == null ? "null" : toString(data, 0, data.length);
  }

  /** Returns the given range of the bytes as hex text ("0A:1B:..."), cut at the end of the data. */
  public static String toString(byte[] data, int offset, int length) {
    if (data == null) {
      return "null";
    }
    int end = Math.min(offset + length, data.length);
    StringBuilder sb = new StringBuilder();
    for (int i = offset; i < end; i++) {
      if (i > offset) {
        sb.append(':');
      }
      sb.append(String.format("%02X", data[i] & 0xFF));
    }
    return sb.toString();
  }

  /** Returns a hash code of the bytes' content. */
  public static int calculateHashCode(byte[] data) {
    return Arrays.hashCode(data);
  }

  /** Copies the stream to the output until its end (buffer may be null). */
  public static void copyStream(InputStream in, OutputStream out, byte[] buffer)
      throws IOException {
    if (buffer == null) {
      buffer = new byte[8192];
    }
    int n;
    while ((n = in.read(buffer)) != -1) {
      if (out != null) {
        out.write(buffer, 0, n);
      }
    }
  }

  /** Returns a Vector of the array's elements. */
  public static Vector getVector(Object[] array) {
    Vector v = new Vector();
    if (array != null) {
      v.addAll(Arrays.asList(array));
    }
    return v;
  }

  /** Returns the Vector's elements as Object[]. */
  public static Object[] toArray(Vector vector) {
    return vector.toArray();
  }

  /** Returns the key as RSAPrivateKey (RSAPssPrivateKey for an RSASSA-PSS key). */
  public static RSAPrivateKey getRSAPrivateKey(Key key) throws InvalidKeyException {
    if (key instanceof RSAPrivateKey) {
      return (RSAPrivateKey) key;
    }
    if (key instanceof java.security.interfaces.RSAPrivateKey) {
      java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
      return "RSASSA-PSS".equalsIgnoreCase(k.getAlgorithm()) ? new RSAPssPrivateKey(k)
          : new RSAPrivateKey(k);
    }
    throw new InvalidKeyException("Not an RSA private key: " + key);
  }

  /** Returns the key as RSAPublicKey (RSAPssPublicKey for an RSASSA-PSS key). */
  public static RSAPublicKey getRSAPublicKey(Key key) throws InvalidKeyException {
    if (key instanceof RSAPublicKey) {
      return (RSAPublicKey) key;
    }
    if (key instanceof java.security.interfaces.RSAPublicKey) {
      java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
      return "RSASSA-PSS".equalsIgnoreCase(k.getAlgorithm()) ? new RSAPssPublicKey(k)
          : new RSAPublicKey(k);
    }
    throw new InvalidKeyException("Not an RSA public key: " + key);
  }
}
