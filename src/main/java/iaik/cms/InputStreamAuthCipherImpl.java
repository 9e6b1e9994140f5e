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
   }

   /**
    * {@inheritDoc}
    */
   public void setMac(byte[] mac) {
      this.mac = mac;
   }
}
