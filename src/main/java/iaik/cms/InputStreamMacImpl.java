package iaik.cms;

import iaik.utils.MacInputStream;

import java.io.InputStream;

import javax.crypto.Mac;

/**
 * Implementation of {@link InputStreamMacEngine} to generate MACs on {@link InputStream}s.
 */
class InputStreamMacImpl implements InputStreamMacEngine {
   /** The wrapped InputStream. */
   private InputStream is;

   /** The wrapped Mac. */
   private Mac mac;

   /** The wrapping MacInputStream. */
   private MacInputStream mis;

   /**
    * Convenience constructor to create object to perform MAC operations
    * simultaneously with stream reading operations.
    *
    * @param in
    *           the InputStream to read from and pass the data through the MAC
    *           object.
    * @param mac
    *           the initialized MAC object (algorithm and key)
    */
   public InputStreamMacImpl(InputStream in, Mac mac) {
      // The Mac must already be initialized; the MacInputStream is built lazily in getInputStream.
      this.is = in;
      this.mac = mac;
   }

   /**
    * {@inheritDoc}
    */
   public InputStream getInputStream() {
      if (mis == null) {
         mis = new MacInputStream(is, mac);
      }
      return mis;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] getMac() {
      // doFinal resets the Mac, so calling this twice does not return the same value.
      return mac.doFinal();
   }

}
