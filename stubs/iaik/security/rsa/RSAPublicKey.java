// Stand-in for outside code that can't be had: an RSA public key that hands everything on to the
// JDK RSA public key it wraps.
package iaik.security.rsa;

import java.math.BigInteger;

/**
 * An RSA public key wrapping a JDK RSA public key.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private static final long serialVersionUID = 1L;

  /** The wrapped JDK key. */
  private final java.security.interfaces.RSAPublicKey key;

  /**
   * Wraps the given JDK key.
   *
   * @param key the JDK RSA public key
   */
  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    this.key = key;
  }

  public BigInteger getModulus() { return key.getModulus(); }
  public BigInteger getPublicExponent() { return key.getPublicExponent(); }
  public String getAlgorithm() { return key.getAlgorithm(); }
  public String getFormat() { return key.getFormat(); }
  public byte[] getEncoded() { return key.getEncoded(); }
}
