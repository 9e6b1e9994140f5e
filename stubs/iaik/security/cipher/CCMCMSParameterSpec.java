// Stand-in for outside code that can't be had: AES-CCM parameters (RFC 5084) with the MAC kept
// apart from the ciphertext; used by the cipher in this package, which hands the work on to the
// BouncyCastle AES/CCM implementation.
package iaik.security.cipher;

/**
 * AES-CCM parameters: nonce, MAC length and (once known) the MAC.
 */
public class CCMCMSParameterSpec extends AuthParameterSpec {

  /**
   * Parameters for encryption: the MAC is not known yet.
   *
   * @param nonce the nonce
   * @param macLength the MAC length in bytes
   */
  public CCMCMSParameterSpec(byte[] nonce, int macLength) {
    super(nonce, macLength, null);
  }

  /**
   * Parameters for decryption, with the MAC to check.
   *
   * @param nonce the nonce
   * @param mac the MAC
   */
  public CCMCMSParameterSpec(byte[] nonce, byte[] mac) {
    super(nonce, mac.length, mac);
  }
}
