package iaik.cms;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Always compresses; the written data is deflated before reaching the wrapped stream.
 */
class OutputStreamCompressImpl implements OutputStreamCompressEngine {

   private OutputStream os;
   
   /**
    * Constructor. Creates compression filter around the given OutputStream.
    * 
    * @param os
    *           The OutputStream to compress data to.
    * @param bufferSize
    *           The buffer size to use.
    */
   public OutputStreamCompressImpl(OutputStream os, int bufferSize) {
      // With a null stream getOutputStream returns null.
      if (os != null) {
         if (bufferSize <= 0) {
            this.os = new DeflaterOutputStream(os, new Deflater());
         }
         else {
            this.os = new DeflaterOutputStream(os, new Deflater(), bufferSize);
         }
      }
   }
   
   /**
    * {@inheritDoc}
    */
   public OutputStream getOutputStream() {
      return os;
   }
}
