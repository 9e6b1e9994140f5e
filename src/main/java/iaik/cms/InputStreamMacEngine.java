package iaik.cms;

import java.io.InputStream;

/**
 * Calculates a MAC over the data read from an InputStream.
 */
public interface InputStreamMacEngine {

  /**
   * Returns the stream to read the data from; everything read is MACed.
   *
   * @return the MACing stream
   */
  public InputStream getInputStream();

  /**
   * Returns the MAC of the data read so far.
   *
   * @return the MAC value
   */
  public byte[] getMac();

}
