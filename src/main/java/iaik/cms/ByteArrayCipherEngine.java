package iaik.cms;

/**
 * Cipher engine that processes whole byte arrays.
 */
public interface ByteArrayCipherEngine extends CipherEngine {

  /**
   * En- or decrypts the given data in one step.
   *
   * @param data the data to process
   * @return the processed data
   * @exception CMSCryptoException if the cipher operation fails
   */
  public byte[] cipher(byte[] data) throws CMSCryptoException;

}
