package iaik.cms;

import java.io.InputStream;

/**
 * Calculates a hash over the data read from an InputStream.
 */
public interface InputStreamHashEngine {

  /**
   * Returns the stream to read the data from; everything read is hashed.
   *
   * @return the hashing stream
   */
  public InputStream getInputStream();

  /**
   * Returns the hash of the data read so far.
   *
   * @return the hash value
   */
  public byte[] getHash();

}
