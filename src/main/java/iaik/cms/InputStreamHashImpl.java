package iaik.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Implementation of {@link InputStreamHashEngine} to generate hashes on 
 * {@link InputStream}s.
 */
class InputStreamHashImpl implements InputStreamHashEngine {
   /** The wrapped InputStream. */
   private InputStream is;
   
   /** The wrapped MessageDigest. */
   private MessageDigest messageDigest;
   
   /** The wrapping DigestInputStream. */
   private DigestInputStream dis;
   
   /**
    * The DigestInputStream is created lazily, so the digest only sees bytes read through
    * getInputStream.
    */
   public InputStreamHashImpl(InputStream is, MessageDigest messageDigest) {
      this.is = is;
      this.messageDigest = messageDigest;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] getHash() {
      // digest() resets the MessageDigest, so a second call returns the hash of data read since
      // the first.
      return messageDigest.digest();
   }

   /**
    * {@inheritDoc}
    */
   public InputStream getInputStream() {
      if (dis == null) {
         // Created once so repeated calls share one stream and one running digest.
         dis = new DigestInputStream(is, messageDigest);
      }
      return dis;
   }
}
