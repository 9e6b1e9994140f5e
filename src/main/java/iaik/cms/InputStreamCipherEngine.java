package iaik.cms;

import java.io.InputStream;

/**
 * Cipher engine that en- or decrypts the data read from an InputStream.
 */
public interface InputStreamCipherEngine extends CipherEngine {

  /**
   * Wraps the given stream so that the data read from it is processed by the cipher.
   *
   * @param in the stream to read from
   * @param bufferSize the buffer size; a non-positive value selects the default
   * @return the stream supplying the processed data
   */
  public InputStream cipher(InputStream in, int bufferSize);

}
