package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Empty OutputStream implementation that discards all data written to it.
 *
 */
class NullOutputStream extends OutputStream {

   /*
    * (non-Javadoc)
    * @see java.io.OutputStream#write(int)
    */
   public void write(int oneByte) throws IOException {

   }

   /*
    * (non-Javadoc)
    * @see java.io.OutputStream#write(byte[])
    */
   public void write(byte[] buffer) throws IOException {

   }

   /*
    * (non-Javadoc)
    * @see java.io.OutputStream#write(byte[], int, int)
    */
   public void write(byte[] buffer, int offset, int count) throws IOException {

   }
}
