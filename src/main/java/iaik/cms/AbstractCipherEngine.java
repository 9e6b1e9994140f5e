/*
 * Holds a JCE Cipher obtained from a SecurityProvider for the concrete cipher engines, which read
 * the protected cipher field after one of the initCipher overloads has filled it. Both overloads
 * use the provider set through setSecurityProvider, or the library-wide default when none is set,
 * and ask it for a cipher built from the algorithm ID, mode, key and parameters. Until initCipher
 * runs, getCipher and getParameters return null.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * The abstract base class for all ciphers.
 *
 */
abstract class AbstractCipherEngine implements CipherEngine {

   /** The engine's cipher. */
   protected Cipher cipher;

   /** The used security provider. */
   protected SecurityProvider provider;

   /**
    * Constructor. Protected. Not externally instantiable.
    */
   protected AbstractCipherEngine() { }

   /**
    * {@inheritDoc}
    */
   public Cipher getCipher() {
      return cipher;
   }

   /**
    * {@inheritDoc}
    */
   public AlgorithmParameters getParameters() {
      AlgorithmParameters params = null;
      if (cipher != null) {
         // The parameters come from the cipher itself, so for a mode that generates its own IV
         // during encryption init they include that generated value.
         params = cipher.getParameters();
      }
      return params;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * iaik.cms.CipherEngine#initCipher(iaik.asn1.structures.AlgorithmID,
    * int, java.security.Key,
    * java.security.AlgorithmParameters)
    */
   public void initCipher(AlgorithmID algorithmID, int mode, Key key,
         AlgorithmParameters params) throws NoSuchAlgorithmException,
         InvalidKeyException, InvalidAlgorithmParameterException {
      // The default provider goes into a local variable and is not stored, so a provider set later
      // through setSecurityProvider still takes effect on the next init.
      SecurityProvider provider = this.provider;
      if (provider == null) {
         provider = SecurityProvider.getSecurityProvider();
      }
      cipher = provider.getCipher(algorithmID, mode, key, params);
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * iaik.cms.CipherEngine#initCipher(iaik.asn1.structures.AlgorithmID,
    * int, java.security.Key,
    * java.security.spec.AlgorithmParameterSpec)
    */
   public void initCipher(AlgorithmID algorithmID, int mode, Key key,
         AlgorithmParameterSpec params) throws NoSuchAlgorithmException,
         InvalidKeyException, InvalidAlgorithmParameterException {
      // Same provider fallback as the AlgorithmParameters overload; only the parameter type handed
      // to the provider differs.
      SecurityProvider provider = this.provider;
      if (provider == null) {
         provider = SecurityProvider.getSecurityProvider();
      }
      cipher = provider.getCipher(algorithmID, mode, key, params);
   }

   /**
    * {@inheritDoc}
    */
   public void setSecurityProvider(SecurityProvider provider) {
      this.provider = provider;
   }

}
