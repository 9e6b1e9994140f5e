// Stand-in for outside code that can't be had: a stream feeding what is read into a
// javax.crypto.Mac.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.crypto.Mac;

/**
 * Passes reads on and feeds every byte read into the Mac.
 */
public class MacInputStream extends FilterInputStream {

  private final Mac mac;

  public MacInputStream(InputStream in, Mac mac) {
    super(in);
    this.mac = mac;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b != -1) {
      mac.update((byte) b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      mac.update(b, off, n);
    }
    return n;
  }

  public long skip(long n) throws IOException {
    long done = 0;
    byte[] buf = new byte[4096];
    while (done < n) {
      int r = read(buf, 0, (int) Math.min(buf.length, n - done));
      if (r == -1) {
        break;
      }
      done += r;
    }
    return done;
  }

  public boolean markSupported() {
    return false;
  }
}
