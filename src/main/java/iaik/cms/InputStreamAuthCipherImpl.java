package iaik.cms;

/**
 * CipherEngine to perform authenticated cipher operations on InputStreams.
 *
 */
class InputStreamAuthCipherImpl extends InputStreamCipherImpl
   implements InputStreamAuthCipherEngine {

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
    * {@inheritDoc}
    * @throws CMSCryptoException if the MAC cannot be retrieved.
    */
   public byte[] getMac() throws CMSCryptoException {
      // Shares the IAIK GCM/CCM extraction logic, so non-IAIK or other modes return null.
      return ByteArrayAuthCipherImpl.extractMac(cipher);
   }

   /**
    * {@inheritDoc}
    */
   public void setAdditionalAuthData(byte[] additionalAuthData) {
      this.additionalAuthData = additionalAuthData;
      if (cipher != null && additionalAuthData != null) cipher.updateAAD(additionalAuthData);
   }

   /**
    * {@inheritDoc} The received MAC follows the ciphertext, where the cipher looks for it when its
    * parameters carry none, so it is set once the ciphertext has been read and before its end.
    */
   public void setMac(byte[] mac) {
      this.mac = mac;
      if (cipher != null && mac != null) cipher.update(mac);
   }
}
