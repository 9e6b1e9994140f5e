package iaik.cms;

import javax.crypto.Cipher;

/**
 * Interface for symmetric ciphers supporting authenticated encryption modes.
 *
 */
public interface AuthCipherEngine extends CipherEngine, MacAADEngine {

  /**
   * Return the actual cipher instance for this engine.
   *
   * @return the cipher instance.
   */
  public Cipher getCipher();

}
