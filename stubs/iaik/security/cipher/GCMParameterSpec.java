// Stand-in for outside code that can't be had: AES-GCM parameters (RFC 5084) with the MAC kept
// apart from the ciphertext; used by the cipher in this package, which hands the work on to the
// JDK AES/GCM implementation.
package iaik.security.cipher;

/**
 * AES-GCM parameters: nonce, MAC length and (once known) the MAC.
 */
public class GCMParameterSpec extends AuthParameterSpec {

  /**
   * Parameters for encryption: the MAC is not known yet.
   *
   * @param nonce the nonce
   * @param macLength the MAC length in bytes
   */
  public GCMParameterSpec(byte[] nonce, int macLength) {
    super(nonce, macLength, null);
  }

  /**
   * Parameters for decryption, with the MAC to check.
   *
   * @param nonce the nonce
   * @param mac the MAC
   */
  public GCMParameterSpec(byte[] nonce, byte[] mac) {
    super(nonce, mac.length, mac);
  }
}
