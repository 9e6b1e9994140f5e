package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Internal factory class to generate ciphers.
 * 
 *
 */
class u {
   
   /**
    * Class instantiated by createInstance; set once in the static initializer.
    */
   private static Class implClass;
   
   static {
      try {
         // Lexical string comparison on the java.version property, not a numeric version check.
         if (((String)System.getProperties().get("java.version")).
             compareTo("1.3") >= 0) {
            // IaikJCECipher is chosen only when the IAIK provider version is at least 3.17;
            // otherwise this class serves.
            if (!(Utils.getIaikProviderVersion() < 3.17)) {
               implClass = Class.forName("iaik.cms.IaikJCECipher");
            }
            else {
               implClass = u.class;
            }
         }
         else {
            implClass = u.class;
         }
      } catch (Throwable ex) {
         // Any failure during selection, including a missing IAIK provider, falls back to this
         // class itself.
         implClass = u.class;
      }
   }
   
   public u() { }
   
   static u createInstance() {
      u factory = null;
      try {
         // If instantiation fails for any reason a plain instance of this class is returned, so
         // the result is never null.
         factory = (u)implClass.newInstance();
      }
      catch(Throwable ex) {
         factory = new u();
      }
      return factory;
   }
   
   /**
    * Gets a Cipher instance. This is NOT an implementation of JCE's 
    * Cipher.getInstance() method!
    * 
    * If no provider is given, the cipher is obtained using the transformation
    * alone; otherwise it is obtained from the given provider.
    * 
    * @param transformation
    *           The transformation for which to obtain the cipher
    * @param provider  The specific provider to use. May be <code>null</code>.
    * 
    * @return The Cipher.
    * 
    * @throws NoSuchAlgorithmException
    * @throws NoSuchPaddingException
    * @throws NoSuchProviderException
    */
   public Cipher getCipher(String transformation, String provider) 
      throws NoSuchPaddingException, NoSuchAlgorithmException, 
      NoSuchProviderException {
      
      // With a null provider name, JCE picks the first installed provider supporting the
      // transformation.
      return (provider == null)? 
            Cipher.getInstance(transformation) :
            Cipher.getInstance(transformation, provider);
   }
}
