package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Symmetric cipher engine for CMS content and key wrapping. initCipher must be called with one of
 * the mode constants (1 to 4) before use, and getParameters returns null until then. The two
 * initCipher overloads differ only in how the initialisation data is given. If that data is null
 * when encrypting, the engine tries to generate it, and the generated parameters can then be read
 * with getParameters. In setSecurityProvider, null selects the default IAIK provider.
 */
public interface CipherEngine { 

  /** 
   * Not initialized for en-/decryption, ie to wrap keys.
   */
  public static final int CIPHER_NONE = 0;  

  /** 
   * To be used to initialize the cipher engine for encryption.
   */
  public static final int CIPHER_ENCRYPT = 1;

  /** 
   * To be used to initialize the cipher engine for decryption.
   */
  public static final int CIPHER_DECRYPT = 2; 

  /** 
   * Use the cipher engine to wrap a key.
   */
  public static final int CIPHER_WRAP = 3;  

  /** 
   * Use the cipher engine to unwrap a key.
   */
  public static final int CIPHER_UNWRAP = 4;

  /**
   * Returns the parameters used to initialize this engine.
   * 
   * @return the parameters used or null if not initialized yet.
   */
  public AlgorithmParameters getParameters ();

  /**
   * Generates or sets the parameters to be used with this object depending on the
   * given mode. The given "encryption algorithm" parameter specifies the algorithm
   * for which the object is to be initialized. The other parameters are optional but 
   * can be used to provide necessary and additional information. 
   * <p>
   * For example, if the engine is intiated with a mode of <tt>CIPHER_ENCRYPT</tt> and 
   * non-null <tt>initialisationData</tt> is given, it is the responsibility of the 
   * caller of this method to provide initialisation data appropriate for the given
   * encryption algorithm. If <tt>null</tt> is given as <tt>initialisationData</tt>, 
   * the object will try to generate data.
   *
   * @param encAlg the AlgorithmID specifying the algorithm to be used for encryption.
   * @param cryptMode the mode (CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP, CIPHER_UNWRAP)
   * @param symmKey the symmetric key used to perform the en-/decryption operation.
   * @param initialisationData the optional initialization data, e.g. the IV in case of CBC mode.
   * If <tt>null</tt> is given, the object will generate the necessary data, if possible
   * @exception NoSuchAlgorithmException if the requested algorithm is not supported.
   * @exception InvalidKeyException if the key is invalid.
   * @exception InvalidAlgorithmParameterException if the given data does not match the algorithm's needs.
   */
  public void initCipher (AlgorithmID encAlg, int cryptMode, Key symmKey, AlgorithmParameters initialisationData) 
    throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException;

  /**
   * Generates or sets the parameters to be used with this object depending on the
   * given mode. The given symmetric algorithm parameter specifies the algorithm
   * for which the object is to be initialized. The other parameters are optional but 
   * can be used to provide necessary and additional information. 
   * <p>
   * For example, if the engine is initiated with a mode of <tt>CIPHER_ENCRYPT</tt> and 
   * non-null <tt>initialisationData</tt> is given, it is the responsibility of the 
   * caller of this method to provide initialisation data appropriate for the given
   * encryption algorithm. If <tt>null</tt> is given as <tt>initialisationData</tt>, 
   * the object will try to generate data.
   *
   * @param encAlg the AlgorithmID specifying the algorithm to be used for encryption.
   * @param cryptMode the mode (CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP, CIPHER_UNWRAP)
   * @param symmKey the symmetric key used to perform the en-/decryption operation.
   * @param initialisationData the optional initialization data, e.g. the IV in case of CBC mode.
   * If <tt>null</tt> is given, the object will generate the necessary data, if possible   
   * @exception NoSuchAlgorithmException if the requested algorithm is not supported.
   * @exception InvalidKeyException if the key is invalid.
   * @exception InvalidAlgorithmParameterException if the given data does not match the algorithm's needs.
   */
  public void initCipher (AlgorithmID encAlg, int cryptMode, Key symmKey, AlgorithmParameterSpec initialisationData) 
    throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException;

  /**
   * Sets the security provider used for cryptographic operations within
   * this cipher engine.
   * 
   * @param securityProvider the new security provider, or null to use the
   * default IAIK provider.
   */
  public void setSecurityProvider (SecurityProvider securityProvider);

}
