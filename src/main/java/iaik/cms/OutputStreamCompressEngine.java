package iaik.cms;

import java.io.OutputStream;

/**
 * Compresses the data written to an OutputStream.
 */
public interface OutputStreamCompressEngine {

  /**
   * Returns the stream to write the data to be compressed to.
   *
   * @return the compressing stream
   */
  public OutputStream getOutputStream();

}
