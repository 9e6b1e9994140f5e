package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * Implementation of {@link OutputStreamHashEngine} to generate hashes on OutputStreams.
 */
class OutputStreamHashImpl implements OutputStreamHashEngine {
   /** The wrapped OutputStream. */
   private OutputStream os;
   
   /** The wrapped MessageDigest. */
   private MessageDigest messageDigest;
   
   /** The wrapping DigestOutputStream. */
   private DigestOutputStream dos;
   
   /**
    * The DigestOutputStream is created lazily; only bytes written through it are hashed.
    */
   public OutputStreamHashImpl(OutputStream os, MessageDigest messageDigest) {
      this.os = os;
      this.messageDigest = messageDigest;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] getHash() {
      // digest() resets the MessageDigest, so repeat calls do not return the same hash.
      return messageDigest.digest();
   }

   /**
    * {@inheritDoc}
    */
   public OutputStream getOutputStream() {
      // One wrapper is kept so all writes feed the same running digest.
      if (dos == null) {
         dos = new DigestOutputStream(os, messageDigest);
      }
      return dos;
   }

}
