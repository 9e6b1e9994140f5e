package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * InputStream that compresses the data read from another InputStream.
 */
class DeflatingInputStream extends FilterInputStream {

   /** The Deflater. */
   private Deflater deflater;

   /** The data buffer. */
   private byte[] buffer;

   /** Buffer to read one byte. */
   private byte[] oneByte = new byte[1];

   /** Flag if the stream is closed. */
   private boolean closed;

   /**
    * Constructor creates a compression filter around the given
    * <code>InputStream</code>.
    *
    * @param is
    *           The <code>InputStream</code> to compress.
    * @param deflater
    *           The <code>Deflater</code> used to compress data.
    * @param bufferSize
    *           The internal buffer size.
    */
   public DeflatingInputStream(InputStream is, Deflater deflater, int bufferSize) {
      super(is);

      this.deflater = deflater;
      // Non-positive sizes fall back to a 2048-byte read buffer.
      if (bufferSize > 0) {
         buffer = new byte[bufferSize];
      }
      else {
         buffer = new byte[2048];
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void close() throws IOException {
      // Fields are nulled after closing, so the closed flag must guard every later read or skip.
      closed = true;
      in.close();
      deflater = null;
      buffer = null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int read() throws IOException {
      if (closed) {
         return -1;
      }
      int size = read(oneByte, 0, 1);
      if (size != -1) {
         // Masked to 0..255 so a data byte of 0xFF is not confused with end of stream (-1).
         size = (oneByte[0] & 0xff);
      }
      return size;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (closed) {
         return -1;
      }
      int size = 0;
      if (len > 0) {
         // Loops because deflate may return 0 while it buffers input; it only returns once output
         // is produced or the deflater finishes.
         while (true) {
            if (deflater.finished()) { // No more data left to deflate.
               return -1;
            }
            if (deflater.needsInput()) { // new data to deflate:
               // At end of input finish() is called so the deflater flushes its remaining output
               // and trailer on later iterations.
               if (fill() == -1) {
                  if (deflater.finished()) {
                     return -1;
                  }
                  else {
                     deflater.finish();
                  }
               }
            }
            size = deflater.deflate(b, off, len);
            if (size != 0) {
               break;
            }
         }
      }
      return size;
   }

   /** Fill the buffer with more data from the input. */
   private int fill() throws IOException {
      int size = in.read(buffer, 0, buffer.length);
      // A zero-length read leaves the old input untouched; deflater.needsInput then triggers
      // another fill.
      if (size > 0) {
         deflater.setInput(buffer, 0, size);
      }
      return size;
   }
   
   /**
    * {@inheritDoc}
    * <p>The skip implementation is very expensive for deflating streams, as
    * data needs to be read and compressed to actually skip one byte. This
    * implementation reads in 2kb blocks and throws them away.
    */
   @Override
   public long skip(long n) throws IOException {
      if (closed) {
         return 0;
      }
      
      final int bufferSize = 2048;
      byte[] buffer = new byte[bufferSize];
      long skipped = 0;
      
      while(skipped < n) {
         long remaining = n - skipped;
         // Reads at most 2048 bytes per step; e.g. n = 5000 takes reads of 2048, 2048 and 904.
         int readSize = (remaining < bufferSize)? (int) remaining : bufferSize;
         long actualRead = read(buffer, 0, readSize);
         // Stops early at end of compressed output, so the result can be less than n.
         if (actualRead == -1) {
            break;
         }
         skipped += actualRead;
      }
      
      return skipped;
   }
}
