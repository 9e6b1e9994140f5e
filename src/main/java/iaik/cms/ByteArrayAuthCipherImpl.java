package iaik.cms;

import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;

/**
 * CipherEngine to perform authenticated cipher operations on byte arrays.
 *
 */
class ByteArrayAuthCipherImpl extends ByteArrayCipherImpl implements ByteArrayAuthCipherEngine, AuthCipherEngine {

   /** Additional authenticated data. */
   private byte[] additionalAuthData;

   /** Message authentication code. */
   private byte[] mac;

   /**
    * {@inheritDoc}
    */
   public byte[] getAdditionalAuthData() {
      return additionalAuthData;
   }

   /**
    * Extract the mac from the cipher's algorithm parameters. Note that this method is only
    * implemented for GCM and CCM ciphers of the IAIK JCE. For other ciphers and mechanisms null will be
    * returned.
    *
    * @param cipher
    *           the cipher to get the parameters from.
    * @return the mac value from the algorithm parameters or <code>null</code>.
    * @throws CMSCryptoException if the MAC cannot be retrieved.
    */
   static byte[] extractMac(Cipher cipher) throws CMSCryptoException {
      byte[] mac = null;
      // Only ciphers from the provider named "IAIK" are inspected; any other provider, or a null
      // cipher, yields a null mac.
      if ((cipher != null) && (cipher.getProvider().getName().equals("IAIK"))) {
         AlgorithmParameters params = cipher.getParameters();
         if (params != null) {
            String cipherAlgName = cipher.getAlgorithm();
            // Matching is case-insensitive and by prefix, so "aes/gcm/NoPadding" and "AES256/GCM"
            // both qualify.
            if ((cipherAlgName.toUpperCase().startsWith("AES/GCM")) || 
                (cipherAlgName.toUpperCase().startsWith("AES192/GCM")) ||
                (cipherAlgName.toUpperCase().startsWith("AES256/GCM"))) {
               try {
                  GCMParameterSpec paramSpec =
                     params.getParameterSpec(GCMParameterSpec.class);
                  if (paramSpec != null) {
                     mac = paramSpec.getMac();
                  }
               }
               catch (Exception ex) {
                  // Any failure, including a ClassCastException from the returned spec, is
                  // reported as CMSCryptoException.
                  throw new CMSCryptoException("Cannot get GCM parameters: " + ex.toString());
               }
            }
            else if ((cipherAlgName.toUpperCase().startsWith("AES/CCM")) ||
                     (cipherAlgName.toUpperCase().startsWith("AES192/CCM")) ||
                     (cipherAlgName.toUpperCase().startsWith("AES256/CCM"))) {
               try {
                  CCMCMSParameterSpec ccmParams =
                     params.getParameterSpec(CCMCMSParameterSpec.class);
                  if (ccmParams != null) {
                     mac = ccmParams.getMac();
                  }
               }
               catch (Exception ex) {
                  // The message text says GCM although this branch handles CCM.
                  throw new CMSCryptoException("Cannot get GCM parameters: " + ex.toString());
               }
            }
         }
      }
      return mac;
   }

   /**
    * {@inheritDoc}
    * @throws CMSCryptoException if the MAC cannot be retrieved.
    */
   public byte[] getMac() throws CMSCryptoException {
      // The mac is always read from the cipher's current parameters; the value stored by setMac is
      // not returned here.
      return extractMac(cipher);
   }

   /**
    * {@inheritDoc}
    */
   public void setAdditionalAuthData(byte[] additionalAuthData) {
      this.additionalAuthData = additionalAuthData;
      if (cipher != null && additionalAuthData != null) cipher.updateAAD(additionalAuthData);
   }

   /**
    * {@inheritDoc}
    */
   public void setMac(byte[] mac) {
      this.mac = mac;
   }
}
