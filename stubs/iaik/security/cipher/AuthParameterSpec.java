// Stand-in for outside code that can't be had: the common part of the GCM and CCM parameter specs
// (nonce, MAC length, MAC); it hands nothing on.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of an authenticated AES mode whose MAC is kept apart from the ciphertext.
 */
public abstract class AuthParameterSpec implements AlgorithmParameterSpec {

  private final byte[] nonce;
  private final int macLength;
  private final byte[] mac;

  AuthParameterSpec(byte[] nonce, int macLength, byte[] mac) {
    this.nonce = nonce;
    this.macLength = macLength;
    this.mac = mac;
  }

  /** Creates the GCM or CCM spec; the MAC may be null (not yet known). */
  static AuthParameterSpec create(boolean ccm, byte[] nonce, int macLength, byte[] mac) {
    if (ccm) {
      return (mac != null) ? new CCMCMSParameterSpec(nonce, mac) : new CCMCMSParameterSpec(nonce, macLength);
    }
    return (mac != null) ? new GCMParameterSpec(nonce, mac) : new GCMParameterSpec(nonce, macLength);
  }

  /** Returns the nonce (IV). */
  public byte[] getNonce() {
    return nonce;
  }

  /** Returns the MAC length in bytes. */
  public int getMacLength() {
    return macLength;
  }

  /** Returns the MAC, or null when it is not known (yet). */
  public byte[] getMac() {
    return mac;
  }
}
