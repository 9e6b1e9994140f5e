// Stand-in for outside code that can't be had: a stream recording what is read through it.
// Written on plain Java (hands on to nothing else).
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads on and records every byte read.
 */
public class TracedInputStream extends FilterInputStream {

  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

  public TracedInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int b = in.read();
    if (b != -1) {
      trace.write(b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      trace.write(b, off, n);
    }
    return n;
  }

  /** Returns the bytes read so far. */
  public byte[] getTracedData() {
    return trace.toByteArray();
  }
}
