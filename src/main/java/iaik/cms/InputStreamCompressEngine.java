package iaik.cms;

import java.io.InputStream;

/**
 * Compresses or decompresses the data read from an InputStream.
 */
public interface InputStreamCompressEngine {

  /**
   * Returns the stream supplying the (de)compressed data.
   *
   * @return the (de)compressing stream
   */
  public InputStream getInputStream();

}
