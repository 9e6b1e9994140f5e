/*
 * Wraps an input stream so that data read from it passes through the initialized cipher.
 */
package iaik.cms;

import iaik.utils.CipherInputStream;

import java.io.InputStream;

/**
 * CipherEngine to perform cipher operations on InputStreams.
 *
 */
class InputStreamCipherImpl extends AbstractCipherEngine
   implements InputStreamCipherEngine {

   /**
    * Constructor.
    */
   public InputStreamCipherImpl() { }

   /**
    * {@inheritDoc}
    */
   public InputStream cipher(InputStream in, int bufferSize) {

      // The base class's initCipher must run before the stream is built.
      if (cipher == null) {
         throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
      }
      InputStream cipherInputStream = null;
      // A zero or negative size falls back to the stream's own default buffer size.
      if (bufferSize > 0) {
         cipherInputStream = new CipherInputStream(in, cipher, bufferSize);
      } else {
         cipherInputStream = new CipherInputStream(in, cipher);
      }
      return cipherInputStream;
   }
}
