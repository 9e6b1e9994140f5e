package iaik.cms;

import iaik.utils.MacOutputStream;

import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * Implementation of {@link OutputStreamMacEngine} to generate MACs on
 * OutputStreams.
 */
class OutputStreamMacImpl implements OutputStreamMacEngine {
   /** The wrapped OutputStream. */
   private OutputStream os;

   /** The wrapped Mac. */
   private Mac mac;

   /** The wrapping MacOutputStream. */
   private MacOutputStream mos;

   /**
    * Constructor.
    *
    * @param os the OutputStream to write data through to.
    * @param mac the mac object to generate the mac.
    */
   public OutputStreamMacImpl(OutputStream os, Mac mac) {
      // The Mac must already be initialized before data is written through getOutputStream.
      this.os = os;
      this.mac = mac;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] getMac() {
      // doFinal resets the Mac; call it only once after all data is written.
      return mac.doFinal();
   }

   /**
    * {@inheritDoc}
    */
   public OutputStream getOutputStream() {
      if (mos == null) {
         // Built once so every caller writes through the same Mac state.
         mos = new MacOutputStream(os, mac);
      }
      return mos;
   }
}
