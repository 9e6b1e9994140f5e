// Stand-in for outside code that can't be had: a stream running what is read through a
// javax.crypto.Cipher (doFinal at the end).
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * Reads from the underlying stream and returns the data run through the Cipher; the Cipher's
 * doFinal output comes at the end of the stream.
 */
public class CipherInputStream extends InputStream {

  private final InputStream in;
  private final Cipher cipher;
  private final byte[] ibuf;
  private byte[] obuf;
  private int opos;
  private boolean done;

  public CipherInputStream(InputStream in, Cipher cipher) {
    this(in, cipher, 8192);
  }

  /**
   * @param bufferSize size of the read buffer (the default one if 0 or less)
   */
  public CipherInputStream(InputStream in, Cipher cipher, int bufferSize) {
    this.in = in;
    this.cipher = cipher;
    this.ibuf = new byte[bufferSize > 0 ? bufferSize : 8192];
  }

  /** Fills obuf; returns false at the end. */
  private boolean fill() throws IOException {
    while (obuf == null || opos >= obuf.length) {
      if (done) {
        return false;
      }
      int n = in.read(ibuf, 0, ibuf.length);
      try {
        if (n == -1) {
          done = true;
          obuf = cipher.doFinal();
        } else {
          obuf = cipher.update(ibuf, 0, n);
        }
      } catch (GeneralSecurityException ex) {
        throw new IOException(ex.getMessage(), ex);
      }
      opos = 0;
    }
    return true;
  }

  public int read() throws IOException {
    return fill() ? obuf[opos++] & 0xFF : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, obuf.length - opos);
    System.arraycopy(obuf, opos, b, off, n);
    opos += n;
    return n;
  }

  public int available() {
    return obuf == null ? 0 : obuf.length - opos;
  }

  public void close() throws IOException {
    in.close();
  }
}
