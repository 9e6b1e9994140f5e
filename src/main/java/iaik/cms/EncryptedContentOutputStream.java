package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Writes an encrypted content info with indefinite-length encoding, encrypting data as it is
 * written.
 */
class EncryptedContentOutputStream extends OutputStream {

   /**
    * Flag to obtain debug information.
    */
   private static boolean debug = false;

   private ObjectID contentType;
   private AlgorithmID contentEncryptionAlgorithm;

   private OutputStream out;     // the destination stream
   private OutputStream dataOut; // an output stream which wraps out for writing the ASN.1 data
   private Cipher cipher;
   private SecurityProvider provider;

   private boolean headerWritten;
   private boolean closeOutput = true;

   /**
    * Must be set before initCipher, which chooses an auth cipher engine only when this is true.
    */
   boolean authenticated;
   private AuthCipherEngine authCipherEngine;

   private byte[] additionalAuthData;

   static {
      // Debug output requires both the global CMS debug mode and this class flag.
      debug = (DebugCMS.getDebugMode()) && debug;
   }

   private EncryptedContentOutputStream() { }

   public EncryptedContentOutputStream(ObjectID contentType, OutputStream out) {

      this();
      this.contentType = contentType;
      this.out = out;
      // The encrypted bytes written to dataOut end up wrapped in ASN.1 on top of out.
      dataOut = new DataOutputStream(out, false, 0, true);
   }

   /*
    * (non-Javadoc)
    * @see java.io.OutputStream#close()
    */
   public void close() throws IOException {

      // Ensures the header is present even if nothing was written before closing.
      writeHeader();

      byte[] remainingEncryptedData;
      try {
         // doFinal flushes remaining buffered ciphertext; for authenticated ciphers it also
         // completes the tag computation.
         remainingEncryptedData = cipher.doFinal();
      } catch (Exception e) {
         throw new IOException(e.toString());
      }
      if (remainingEncryptedData != null && remainingEncryptedData.length > 0) {
         dataOut.write(remainingEncryptedData);
      }
      // dataOut is closed before the end-of-contents octets so its own encoding is terminated
      // first.
      dataOut.close();
      // End-of-contents octets terminating the indefinite-length SEQUENCE opened in writeHeader.
      out.write(new byte[] {0x00, 0x00});

      if (closeOutput) {
         out.close();
      }
   }

   private void writeHeader() throws IOException {
      if (!headerWritten) {
         // SEQUENCE tag with indefinite length, closed by the two zero bytes written in close.
         out.write(new byte[] {0x30, (byte)0x80});
         out.write(DerCoder.encode(contentType));
         // Requires initCipher to have run, otherwise contentEncryptionAlgorithm is null.
         out.write(DerCoder.encode(contentEncryptionAlgorithm.toASN1Object()));
         headerWritten = true;
      }
   }

   /*
    * (non-Javadoc)
    * @see java.io.OutputStream#flush()
    */
   public void flush() throws IOException {
      writeHeader();
      dataOut.flush();
   }

   /**
    * Returns null for plain encryption or when the mac cannot be read; failures are only printed
    * in debug mode.
    */
   byte[] getMac() {
      byte[] mac = null;

      if (authCipherEngine != null) {
         try {
            mac = authCipherEngine.getMac();
         }
         catch (Exception ignore) {
            if (debug) {
               ignore.printStackTrace();
            }
         }
      }

      return mac;
   }

   /**
    * Gets the {@link SecurityProvider} set for this object.
    * @return The set SecurityProvider.
    */
   public SecurityProvider getProvider() {
      return provider;
   }

   /**
    * Set the additional authenticated data for authenticated encryptions.
    * 
    * @param additionalAuthData
    *           The value to set.
    */
   void setAdditionalAuthData(byte[] additionalAuthData) {
      this.additionalAuthData = additionalAuthData;

      // The value is kept so a later initCipher passes it on; an already created engine is updated
      // directly.
      if (authCipherEngine != null && additionalAuthData != null) {
         authCipherEngine.setAdditionalAuthData(additionalAuthData);
      }
   }

   /**
    * Flag to distinguish between authenticated and plain encryption.
    * @param authenticated
    *           The value to set.
    */
   void setAuthenticated(boolean authenticated) {
      this.authenticated = authenticated;
   }

   /**
    * Set if this stream shall close the output stream it is initialized with,
    * when it is closed itself. Default is to close the output stream.
    *
    * @param closeOutput
    *           If set to false, the output stream will not be closed when this
    *           stream is closed, so more data can be added to it.
    */
   public void setCloseOutput(boolean closeOutput) {
      this.closeOutput = closeOutput;
   }

   /**
    * Sets the {@link SecurityProvider} for the ciphers.
    * @param provider
    *           The SecurityProvider to set.
    */
   public void setProvider(SecurityProvider provider) {
      this.provider = provider;
   }

   public SecretKey generateKey(AlgorithmID encryptionAlgorithm, int keyLength) throws NoSuchAlgorithmException {
      try {
         return generateKeyWithSpec(encryptionAlgorithm, keyLength, null);
      }
      catch (InvalidAlgorithmParameterException ex) {
         throw new NoSuchAlgorithmException(ex.toString());
      }
   }

   public SecretKey generateKeyWithSpec(AlgorithmID encryptionAlgorithm, int keyLength, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

      SecurityProvider provider = this.provider;
      if (provider == null) {
         provider = SecurityProvider.getSecurityProvider();
      }
      // The generated key is for the content encryption algorithm and is immediately used to set
      // up the cipher.
      SecretKey secretKey = provider.generateKey(encryptionAlgorithm, keyLength);
      try {
         initCipher(encryptionAlgorithm, secretKey, params);
      }
      catch (InvalidKeyException ex) {
         throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException iapex) {
         throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + iapex.toString());
      }
      return secretKey;
   }
   
   public void initCipher(AlgorithmID encryptionAlgorithm, Key secretKey,
                          AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException,
                                       InvalidAlgorithmParameterException {

      SecurityProvider provider = this.provider;
      if (provider == null) {
         provider = SecurityProvider.getSecurityProvider();
      }
      // work on a copy of the given AlgorithmID
      contentEncryptionAlgorithm = (AlgorithmID)encryptionAlgorithm.clone();
      if (authenticated) {
         // The stored additional authenticated data is passed at creation time.
         authCipherEngine = provider.getAuthCipherEngine(contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, 
                                                         secretKey, params, additionalAuthData);
         cipher = authCipherEngine.getCipher();
      }
      else {
         cipher = provider.getCipher(contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, secretKey, params);
      }
   }

   public String toString() {
      StringBuffer asStr = new StringBuffer();
      asStr.append("ContentType: " + contentType.getName() + "\n");
      asStr.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm + "\n");
      return asStr.toString();
   }

   public void write(int oneByte) throws IOException {
      byte[] b = {(byte) (oneByte & 0xff)};
      write(b, 0, 1);
   }

   public void write(byte[] data) throws IOException {
      write(data, 0, data.length);
   }

   public void write(byte[] data, int off, int len) throws IOException {
      writeHeader();
      // update may return null or empty while the cipher buffers a partial block; nothing is
      // written then.
      byte[] encryptedData = cipher.update(data, off, len);
      if (encryptedData != null && encryptedData.length > 0) {
         dataOut.write(encryptedData);
      }
   }
}
