// Stand-in for outside code that can't be had: an RSA private key that hands everything on to
// the JDK RSA private key it wraps.
package iaik.security.rsa;

import java.math.BigInteger;

/**
 * An RSA private key wrapping a JDK RSA private key.
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

  private static final long serialVersionUID = 1L;

  /** The wrapped JDK key. */
  private final java.security.interfaces.RSAPrivateKey key;

  /**
   * Wraps the given JDK key.
   *
   * @param key the JDK RSA private key
   */
  public RSAPrivateKey(java.security.interfaces.RSAPrivateKey key) {
    this.key = key;
  }

  public BigInteger getModulus() { return key.getModulus(); }
  public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }
  public String getAlgorithm() { return key.getAlgorithm(); }
  public String getFormat() { return key.getFormat(); }
  public byte[] getEncoded() { return key.getEncoded(); }
}
