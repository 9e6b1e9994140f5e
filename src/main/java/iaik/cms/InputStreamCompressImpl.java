package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Wraps an InputStream in a compressing or decompressing filter chosen by mode.
 */
class InputStreamCompressImpl implements InputStreamCompressEngine {
   
   private InputStream is;
   
   /**
    * Constructor returns a (de)compression filter.
    * 
    * @param is
    *           The original {@link InputStream}.
    * @param mode
    *           The compression mode (0 = compress, 1 = decompress).
    * @param bufferSize 
    *           The buffer size to use.
    */
   public InputStreamCompressImpl(InputStream is, int mode, int bufferSize) {
      // With a null stream nothing is wrapped and getInputStream returns null, even for an invalid
      // mode.
      if (is != null) {
         if (mode == 0) {
            this.is = new DeflatingInputStream(is, new Deflater(), bufferSize);
         }
         else if (mode == 1) {
            // Zero or negative buffer sizes use the inflater stream's default size.
            if (bufferSize <= 0) {
               this.is = new InflaterInputStream(is);
            }
            else {
               this.is = new InflaterInputStream(is,new Inflater(), bufferSize);
            }
         }
         else {
            throw new IllegalArgumentException("Invalid compression mode (" + mode + 
                  "). Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
         }
      }
   }
   
   public InputStream getInputStream() {
      return is;
   }
}
