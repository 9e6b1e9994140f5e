// Stand-in for outside code that can't be had: a JCA provider named "IAIK" that offers AES in GCM
// and CCM mode with the MAC kept apart from the ciphertext, and their parameters; the work is
// handed on to iaik.security.cipher.AuthCipher / AuthParameters (and from there to the JDK and
// BouncyCastle).
package iaik.security.provider;

/**
 * The provider "IAIK": Cipher AES/GCM/NoPadding, AES192/GCM/NoPadding, AES256/GCM/NoPadding and
 * the same for CCM; AlgorithmParameters GCM and CCM.
 */
public final class IAIK extends java.security.Provider {

  private static final long serialVersionUID = 1L;

  /** Creates the provider; installing it is up to the caller. */
  public IAIK() {
    super("IAIK", "1.0", "AES-GCM and AES-CCM with the MAC kept apart");
    // Unlike the IAIK provider, this registers only GCM and CCM.
    for (String aes : new String[] {"AES", "AES192", "AES256"}) {
      put("Cipher." + aes + "/GCM/NoPadding", "iaik.security.cipher.AuthCipher$GCM");
      put("Cipher." + aes + "/CCM/NoPadding", "iaik.security.cipher.AuthCipher$CCM");
    }
    put("AlgorithmParameters.GCM", "iaik.security.cipher.AuthParameters$GCM");
    put("AlgorithmParameters.CCM", "iaik.security.cipher.AuthParameters$CCM");
  }
}
