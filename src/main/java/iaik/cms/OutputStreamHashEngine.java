package iaik.cms;

import java.io.OutputStream;

/**
 * Calculates a hash over the data written to an OutputStream.
 */
public interface OutputStreamHashEngine {

  /**
   * Returns the stream to write the data to; everything written is hashed.
   *
   * @return the hashing stream
   */
  public OutputStream getOutputStream();

  /**
   * Returns the hash of the data written so far.
   *
   * @return the hash value
   */
  public byte[] getHash();

}
