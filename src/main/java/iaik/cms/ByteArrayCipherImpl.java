/*
 * Runs a whole byte array through the initialized cipher in a single doFinal call.
 */
package iaik.cms;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * CipherEngine to perform all cipher operation on byte arrays.
 * 
 *
 */
class ByteArrayCipherImpl extends AbstractCipherEngine implements
      ByteArrayCipherEngine {

   /**
    * Constructor.
    */
   public ByteArrayCipherImpl() {}

   /**
    * {@inheritDoc}
    */
   public byte[] cipher(byte[] data) throws CMSCryptoException {

      // initCipher from the base class must run first; an uninitialized engine fails with an
      // unchecked exception rather than CMSCryptoException.
      if (cipher == null) {
         throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
      }

      try {
         return cipher.doFinal(data);
      }
      catch (BadPaddingException ex) {
         // Checked JCE failures are rethrown as CMSCryptoException carrying only the original
         // message.
         throw new CMSCryptoException("Padding error during cipher operation: " + ex.getMessage());
      }
      catch (IllegalBlockSizeException ex) {
         throw new CMSCryptoException("Illegal block size: " + ex.getMessage());
      }
   }
}
