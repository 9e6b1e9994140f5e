package iaik.cms;

import java.io.OutputStream;

/**
 * Calculates a MAC over the data written to an OutputStream.
 */
public interface OutputStreamMacEngine {

  /**
   * Returns the stream to write the data to; everything written is MACed.
   *
   * @return the MACing stream
   */
  public OutputStream getOutputStream();

  /**
   * Returns the MAC of the data written so far.
   *
   * @return the MAC value
   */
  public byte[] getMac();

}
