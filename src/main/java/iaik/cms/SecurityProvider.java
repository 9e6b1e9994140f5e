package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3211WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * Provider of every cryptographic operation the library needs: ciphers and their engines, key
 * generation, key transport, key wrap, key agreement, password key derivation, digests, MACs,
 * signatures and compression. The default instance, returned by {@link #getSecurityProvider()},
 * hands the work on to the installed JCE providers.
 */
public class SecurityProvider {

  /**
   * The default provider used wherever none was set on an object.
   */
  private static SecurityProvider securityProvider_ = new SecurityProvider();

  /**
   * Creates a SecurityProvider.
   */
  public SecurityProvider() {
  }

  /**
   * Returns the default SecurityProvider.
   *
   * @return the default SecurityProvider
   */
  public static SecurityProvider getSecurityProvider() {
    // One shared instance, created when the class loads.
    return securityProvider_;
  }

  // ---- ciphers, engines, digests, MACs, compression, random ----

  /** The random source, created on first use. */
  private SecureRandom random_;

  /**
   * Returns the JCE transformation for the given algorithm. Key sizes the JCE does not put in
   * cipher names are dropped ("AES192/CBC/PKCS5Padding" becomes "AES/CBC/PKCS5Padding").
   */
  static String getTransformation(AlgorithmID alg) throws NoSuchAlgorithmException {
    String name = alg.getImplementationName();
    if (name == null) {
      throw new NoSuchAlgorithmException("No implementation known for " + alg);
    }
    // The pattern is anchored at the start and needs the following "/". So "AES256/GCM/NoPadding"
    // becomes "AES/GCM/NoPadding", while a bare "AES256" with no mode stays as it is.
    return name.replaceFirst("^(AES|Camellia)(128|192|256)/", "$1/");
  }

  /**
   * Returns the JCE name of the key or parameters of the given algorithm (the cipher name
   * without mode and padding).
   */
  static String getBaseName(AlgorithmID alg) throws NoSuchAlgorithmException {
    // "AES/CBC/PKCS5Padding" gives "AES"; a name without "/" is returned whole.
    return getTransformation(alg).split("/")[0];
  }

  /**
   * Returns a Cipher for the given algorithm, initialized with the given key and parameters.
   * When encrypting, the parameters the cipher uses (e.g. a generated IV) are written into the
   * given AlgorithmID, so that they are encoded with it.
   *
   * @param alg the cipher algorithm
   * @param mode the cipher mode (Cipher.ENCRYPT_MODE, ...)
   * @param key the key
   * @param params the parameters, or null to have them generated (encryption)
   * @return the initialized Cipher
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public Cipher getCipher(AlgorithmID alg, int mode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Cipher cipher = createCipher(alg);
    // Without parameters, the cipher chooses its own (such as a random IV) from this provider's
    // random source.
    if (params == null) {
      cipher.init(mode, key, getSecureRandom());
    } else {
      cipher.init(mode, key, params, getSecureRandom());
    }
    // Only encryption writes parameters back; for decryption the AlgorithmID keeps what was
    // received.
    return storeParameters(alg, mode, cipher);
  }

  /**
   * Like {@link #getCipher(AlgorithmID, int, Key, AlgorithmParameters)}, with the parameters
   * given as specification (or null).
   */
  public Cipher getCipher(AlgorithmID alg, int mode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Cipher cipher = createCipher(alg);
    cipher.init(mode, key, params, getSecureRandom());
    return storeParameters(alg, mode, cipher);
  }

  /** Gets an uninitialized Cipher through the library's cipher factory. */
  private Cipher createCipher(AlgorithmID alg) throws NoSuchAlgorithmException {
    try {
      return u.createInstance().getCipher(getTransformation(alg), null);
    } catch (GeneralSecurityException ex) {
      // Any lookup failure is reported as NoSuchAlgorithmException, keeping only its message.
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  /** Writes the parameters of an encrypting cipher into the AlgorithmID. */
  private static Cipher storeParameters(AlgorithmID alg, int mode, Cipher cipher) {
    // A cipher that uses no parameters returns null here, and the AlgorithmID is then left
    // unchanged.
    if (mode == Cipher.ENCRYPT_MODE && cipher.getParameters() != null) {
      alg.setAlgorithmParameters(cipher.getParameters());
    }
    return cipher;
  }

  /**
   * Returns a byte array cipher engine initialized for the given algorithm, mode, key and
   * parameters.
   *
   * @param alg the cipher algorithm
   * @param mode the cipher mode
   * @param key the key
   * @param params the parameters, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initEngine(new ByteArrayCipherImpl(), alg, mode, key, params);
  }

  /**
   * Like {@link #getByteArrayCipherEngine(AlgorithmID, int, Key, AlgorithmParameters)}, with
   * the parameters given as specification (or null).
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initEngine(new ByteArrayCipherImpl(), alg, mode, key, params);
  }

  /**
   * Returns a stream cipher engine initialized for the given algorithm, mode, key and
   * parameters.
   *
   * @param alg the cipher algorithm
   * @param mode the cipher mode
   * @param key the key
   * @param params the parameters, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initEngine(new InputStreamCipherImpl(), alg, mode, key, params);
  }

  /**
   * Like {@link #getInputStreamCipherEngine(AlgorithmID, int, Key, AlgorithmParameters)}, with
   * the parameters given as specification (or null).
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initEngine(new InputStreamCipherImpl(), alg, mode, key, params);
  }

  /**
   * Gives the engine this provider and initializes its cipher with the given key and parameters
   * (AlgorithmParameters or AlgorithmParameterSpec, or null).
   */
  private <E extends AbstractCipherEngine> E initEngine(E engine, AlgorithmID alg, int mode,
      Key key, Object params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // Set before initCipher, so the engine already holds this provider while its cipher is
    // initialized.
    engine.setSecurityProvider(this);
    // A null params is not an AlgorithmParameterSpec, so null takes the AlgorithmParameters
    // branch.
    if (params instanceof AlgorithmParameterSpec) {
      engine.initCipher(alg, mode, key, (AlgorithmParameterSpec) params);
    } else {
      engine.initCipher(alg, mode, key, (AlgorithmParameters) params);
    }
    return engine;
  }

  /**
   * Generates a secret key for the given algorithm.
   *
   * @param alg the algorithm the key is for
   * @param keyLength the key length in bits, or -1 for the algorithm's default (the size in
   *        the algorithm's name, e.g. 256 for AES256, else 128 for AES)
   * @return the new key
   * @exception NoSuchAlgorithmException if no key can be generated for the algorithm
   */
  public SecretKey generateKey(AlgorithmID alg, int keyLength) throws NoSuchAlgorithmException {
    String name = alg.getImplementationName();
    if (name == null) {
      throw new NoSuchAlgorithmException("No implementation known for " + alg);
    }
    name = name.split("/")[0];
    // Examples: "AES256/CBC/PKCS5Padding" gives "AES" with 256 bits, and "AES/GCM/NoPadding" gives
    // "AES" with 128. A positive keyLength overrides the size in the name.
    Matcher m = Pattern.compile("^(AES|Camellia)(128|192|256)?$").matcher(name);
    if (m.matches()) {
      name = m.group(1);
      if (keyLength <= 0) {
        keyLength = (m.group(2) == null) ? 128 : Integer.parseInt(m.group(2));
      }
    }
    KeyGenerator generator = KeyGenerator.getInstance(name);
    // Algorithms other than AES and Camellia given keyLength <= 0 get the generator's own default
    // size.
    if (keyLength > 0) {
      generator.init(keyLength, getSecureRandom());
    } else {
      generator.init(getSecureRandom());
    }
    return generator.generateKey();
  }

  /**
   * Returns the parameters encoded in the given AlgorithmID; those of GCM and CCM come from the
   * provider of the auth cipher engines.
   *
   * @param alg the algorithm
   * @return the parameters, or null if the AlgorithmID has none
   * @exception Exception if the parameters cannot be decoded
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID alg) throws Exception {
    ASN1Object param = alg.getParameter();
    // An absent or NULL parameter yields null, which callers must handle.
    if (param == null || param.isA(ASN.NULL)) {
      return null;
    }
    String[] name = getTransformation(alg).split("/");
    // "AES/GCM/NoPadding" takes the "GCM" parameters of the auth cipher provider, because its
    // engines expect that form. Everything else takes the parameters of the base name, such as
    // "AES".
    AlgorithmParameters params = (name.length > 1 && name[1].matches("GCM|CCM"))
        ? AlgorithmParameters.getInstance(name[1], AUTH_CIPHER_PROVIDER)
        : AlgorithmParameters.getInstance(name[0]);
    // AlgorithmParameters.init takes the DER encoding, so the decoded parameter is encoded again.
    params.init(DerCoder.encode(param));
    return params;
  }

  /**
   * Returns an uninitialized AlgorithmParameters object for the given algorithm name.
   *
   * @param algorithm the JCE name of the algorithm
   * @return the AlgorithmParameters object
   * @exception Exception if the algorithm is not supported
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithm) throws Exception {
    return AlgorithmParameters.getInstance(algorithm);
  }

  /**
   * Returns the parameters encoded in the given AlgorithmID as parameter specification.
   *
   * @param alg the algorithm
   * @return the parameter specification, or null if the AlgorithmID has no parameters
   * @exception Exception if the parameters cannot be decoded
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID alg) throws Exception {
    AlgorithmParameters params = getAlgorithmParameters(alg);
    if (params == null) {
      return null;
    }
    // Tried in this order, and the first specification the parameters convert to is returned. If
    // none fits, InvalidParameterSpecException is thrown.
    Class[] specs = { IvParameterSpec.class, GCMParameterSpec.class, RC2ParameterSpec.class };
    for (int i = 0; i < specs.length; i++) {
      try {
        return params.getParameterSpec(specs[i]);
      } catch (InvalidParameterSpecException ex) {
        // try the next one
      }
    }
    throw new InvalidParameterSpecException("Unsupported parameters: " + alg);
  }

  /**
   * Returns the size of the given key in bits: the modulus size for RSA, the size of the prime
   * p for DSA and DH, the field size for EC, and the length of the encoding for secret keys.
   *
   * @param key the key
   * @return the key size in bits, or -1 if it cannot be determined
   */
  public int getKeyLength(Key key) {
    // Examples: a 2048-bit RSA modulus gives 2048, a P-256 key gives 256, and a 16-byte AES key
    // gives 128. A key with no encoding gives -1.
    if (key instanceof RSAKey) {
      return ((RSAKey) key).getModulus().bitLength();
    } else if (key instanceof DSAKey) {
      return ((DSAKey) key).getParams().getP().bitLength();
    } else if (key instanceof ECKey) {
      return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
    } else if (key instanceof DHKey) {
      return ((DHKey) key).getParams().getP().bitLength();
    }
    byte[] encoded = key.getEncoded();
    return (encoded == null) ? -1 : encoded.length * 8;
  }

  /**
   * Returns a MessageDigest for the given digest algorithm.
   *
   * @param alg the digest algorithm
   * @return the MessageDigest
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  MessageDigest getMessageDigest(AlgorithmID alg) throws NoSuchAlgorithmException {
    try {
      // If the name lookup fails for any reason, including a null name, the OID is tried.
      return MessageDigest.getInstance(alg.getImplementationName());
    } catch (Exception ex) {
      // the JCE also knows the digests by their OIDs
      return MessageDigest.getInstance(alg.getAlgorithm().getID());
    }
  }

  /**
   * Calculates the hash of the given data.
   *
   * @param alg the digest algorithm
   * @param data the data to hash
   * @return the hash value
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] getHash(AlgorithmID alg, byte[] data) throws NoSuchAlgorithmException {
    return getMessageDigest(alg).digest(data);
  }

  /**
   * Returns a hash engine that hashes all data written through it to the given stream.
   *
   * @param alg the digest algorithm
   * @param out the stream to write to
   * @return the hash engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID alg, OutputStream out)
      throws NoSuchAlgorithmException {
    return new OutputStreamHashImpl(out, getMessageDigest(alg));
  }

  /** Returns a Mac for the given algorithm, initialized with the given key and parameters. */
  private Mac getMac(AlgorithmID alg, SecretKey key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Mac mac;
    try {
      mac = Mac.getInstance(alg.getImplementationName());
    } catch (Exception ex) {
      // Same fallback to the OID as for digests.
      mac = Mac.getInstance(alg.getAlgorithm().getID());
    }
    mac.init(key, params);
    return mac;
  }

  /**
   * Calculates the MAC of the given data.
   *
   * @param alg the MAC algorithm
   * @param key the MAC key
   * @param params the MAC parameters, or null
   * @param data the data
   * @return the MAC value
   * @exception Exception if the MAC cannot be calculated
   */
  public byte[] calculateMac(AlgorithmID alg, SecretKey key, AlgorithmParameterSpec params,
      byte[] data) throws Exception {
    return getMac(alg, key, params).doFinal(data);
  }

  /**
   * Returns a MAC engine that MACs all data written through it to the given stream.
   *
   * @param alg the MAC algorithm
   * @param key the MAC key
   * @param params the MAC parameters, or null
   * @param out the stream to write to
   * @return the MAC engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public OutputStreamMacEngine getOutputStreamMacEngine(AlgorithmID alg, SecretKey key,
      AlgorithmParameterSpec params, OutputStream out)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return new OutputStreamMacImpl(out, getMac(alg, key, params));
  }

  /** Checks that the given algorithm is the supported compression algorithm (zlib). */
  private static void checkCompressionAlgorithm(AlgorithmID alg) throws NoSuchAlgorithmException {
    // Only zlib is accepted; anything else is rejected before any stream is created.
    if (!CMSAlgorithmID.zlib_compress.equals(alg)) {
      throw new NoSuchAlgorithmException("Compression algorithm not supported: " + alg);
    }
  }

  /**
   * Compresses or decompresses the given data.
   *
   * @param alg the compression algorithm (zlib)
   * @param data the data
   * @param mode 0 to compress, 1 to decompress
   * @return the (de)compressed data
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception IOException if the data cannot be (de)compressed
   */
  public byte[] compress(AlgorithmID alg, byte[] data, int mode)
      throws NoSuchAlgorithmException, IOException {
    // Both directions go through the input-stream engine; -1 selects its default buffer size.
    InputStream in = getInputStreamCompressEngine(alg, new ByteArrayInputStream(data), mode, -1)
        .getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Utils.copyStream(in, out, null);
    return out.toByteArray();
  }

  /**
   * Returns an engine that (de)compresses the data read from the given stream.
   *
   * @param alg the compression algorithm (zlib)
   * @param in the stream to read from
   * @param mode 0 to compress, 1 to decompress
   * @param blockSize the buffer size; a non-positive value selects the default
   * @return the compress engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(AlgorithmID alg, InputStream in,
      int mode, int blockSize) throws NoSuchAlgorithmException {
    checkCompressionAlgorithm(alg);
    return new InputStreamCompressImpl(in, mode, blockSize);
  }

  /**
   * Returns an engine that compresses the data written through it to the given stream.
   *
   * @param alg the compression algorithm (zlib)
   * @param out the stream to write to
   * @param blockSize the buffer size; a non-positive value selects the default
   * @return the compress engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public OutputStreamCompressEngine getOutputStreamCompressEngine(AlgorithmID alg,
      OutputStream out, int blockSize) throws NoSuchAlgorithmException {
    checkCompressionAlgorithm(alg);
    return new OutputStreamCompressImpl(out, blockSize);
  }

  /**
   * Returns the random source of this provider.
   *
   * @return the SecureRandom
   */
  public synchronized SecureRandom getSecureRandom() {
    // Created lazily. The method is synchronized, so concurrent first calls share one instance.
    if (random_ == null) {
      random_ = new SecureRandom();
    }
    return random_;
  }

  // ---- key transport, key wrap, key derivation ----

  /**
   * Encrypts the content-encryption key with the recipient's public key (key transport):
   * rsaEncryption (PKCS#1 v1.5) or RSAES-OAEP (with the default parameters: SHA-1, MGF1 with
   * SHA-1).
   *
   * @param cek the content-encryption key
   * @param keyEncAlg the key transport algorithm
   * @param recipientKey the recipient's public key
   * @return the encrypted key
   * @exception Exception if the key cannot be encrypted
   */
  public byte[] encryptKey(SecretKey cek, AlgorithmID keyEncAlg, PublicKey recipientKey) throws Exception {
    Cipher cipher = getKeyTransportCipher(keyEncAlg);
    cipher.init(Cipher.ENCRYPT_MODE, recipientKey, getSecureRandom());
    return cipher.doFinal(cek.getEncoded());
  }

  /**
   * Decrypts a content-encryption key encrypted by {@link #encryptKey(SecretKey, AlgorithmID, PublicKey)}.
   *
   * @param encryptedKey the encrypted key
   * @param keyEncAlg the key transport algorithm
   * @param recipientKey the recipient's private key
   * @param cekAlgName the (JCA) name of the content-encryption algorithm
   * @return the content-encryption key
   * @exception Exception if the key cannot be decrypted
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncAlg, PrivateKey recipientKey,
                              String cekAlgName) throws Exception {
    Cipher cipher = getKeyTransportCipher(keyEncAlg);
    // Decryption needs no random source, so none is passed.
    cipher.init(Cipher.DECRYPT_MODE, recipientKey);
    return toSecretKey(cipher.doFinal(encryptedKey), cekAlgName);
  }

  /** The RSA cipher of the key transport algorithm ("RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPPadding"). */
  private static Cipher getKeyTransportCipher(AlgorithmID keyEncAlg) throws Exception {
    // The raw implementation name is used as the transformation, such as "RSA/ECB/OAEPPadding".
    return Cipher.getInstance(keyEncAlg.getRawImplementationName());
  }

  /**
   * Wraps the content-encryption key with the key-encryption key: AES key wrap (RFC 3394) or
   * PWRI-KEK (RFC 3211). For PWRI-KEK the parameters of the algorithm name the inner cipher
   * (AES-CBC; AES-128-CBC if absent); a missing IV is generated and written into them.
   *
   * @param cek the content-encryption key
   * @param keyWrapAlg the key wrap algorithm
   * @param kek the key-encryption key
   * @param params not used
   * @return the wrapped key
   * @exception Exception if the key cannot be wrapped
   */
  public byte[] wrapKey(SecretKey cek, AlgorithmID keyWrapAlg, Key kek, AlgorithmParameters params)
      throws Exception {
    // PWRI-KEK is not done through a JCA cipher but through pwriKek.
    if (keyWrapAlg.equals(CMSAlgorithmID.pwri_kek)) {
      return pwriKek(true, cek.getEncoded(), keyWrapAlg, kek);
    }
    Cipher cipher = getKeyWrapCipher(keyWrapAlg, Cipher.WRAP_MODE, kek);
    return cipher.wrap(cek);
  }

  /**
   * Unwraps a content-encryption key wrapped by
   * {@link #wrapKey(SecretKey, AlgorithmID, Key, AlgorithmParameters)}.
   *
   * @param wrappedKey the wrapped key
   * @param keyWrapAlg the key wrap algorithm
   * @param kek the key-encryption key
   * @param params not used
   * @param cekAlgName the (JCA) name of the content-encryption algorithm
   * @return the content-encryption key
   * @exception Exception if the key cannot be unwrapped
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID keyWrapAlg, Key kek, AlgorithmParameters params,
                             String cekAlgName) throws Exception {
    if (keyWrapAlg.equals(CMSAlgorithmID.pwri_kek)) {
      return toSecretKey(pwriKek(false, wrappedKey, keyWrapAlg, kek), cekAlgName);
    }
    Cipher cipher = getKeyWrapCipher(keyWrapAlg, Cipher.UNWRAP_MODE, kek);
    return toSecretKey(cipher.unwrap(wrappedKey, "RAW", Cipher.SECRET_KEY).getEncoded(), cekAlgName);
  }

  /** The JCA key wrap cipher ("AESWrap" for "AESWrapAES", "AES256WrapAES256", ...) initialised with the KEK. */
  private Cipher getKeyWrapCipher(AlgorithmID keyWrapAlg, int mode, Key kek) throws Exception {
    String name = keyWrapAlg.getRawImplementationName();
    // "AES256WrapAES256" gives "AES256", then "AES", so the cipher is "AESWrap". A name without
    // "Wrap" makes substring throw.
    String keyAlg = name.substring(0, name.indexOf("Wrap")).replaceAll("[0-9]+$", "");
    Cipher cipher = Cipher.getInstance(keyAlg + "Wrap");
    // The KEK is cut to the size in the wrap name. For example, a 32-byte PBKDF2 output used with
    // "AESWrapAES" keeps its first 16 bytes.
    cipher.init(mode, new SecretKeySpec(kekBytes(kek, keyWrapAlg), keyAlg), getSecureRandom());
    return cipher;
  }

  /** RFC 3211 key wrap with AES-CBC, handed on to BouncyCastle's RFC3211WrapEngine. */
  private byte[] pwriKek(boolean wrap, byte[] in, AlgorithmID keyWrapAlg, Key kek) throws Exception {
    ASN1Object innerParam = keyWrapAlg.getParameter();
    // The default is cloned because setParameter is called on inner below, and the shared constant
    // must not change.
    AlgorithmID inner = (innerParam instanceof SEQUENCE) ? new AlgorithmID(innerParam)
        : (AlgorithmID) CMSAlgorithmID.aes128_CBC.clone();
    if (!(inner.getParameter() instanceof OCTET_STRING)) {
      // encrypting without an IV: generate one and record it in the algorithm
      byte[] iv = new byte[16];
      getSecureRandom().nextBytes(iv);
      inner.setParameter(new OCTET_STRING(iv));
      // Writing the inner algorithm back means the caller's AlgorithmID carries the generated IV
      // when it is encoded.
      keyWrapAlg.setParameter(inner.toASN1Object());
    }
    // The key bytes are cut to the key size named by the inner cipher.
    CipherParameters cp = new ParametersWithIV(new KeyParameter(kekBytes(kek, inner)),
        (byte[]) inner.getParameter().getValue());
    RFC3211WrapEngine engine = new RFC3211WrapEngine(new AESEngine());
    if (wrap) {
      // RFC 3211 pads the wrapped key with random bytes, so wrapping needs a random source;
      // unwrapping does not.
      engine.init(true, new ParametersWithRandom(cp, getSecureRandom()));
      return engine.wrap(in, 0, in.length);
    }
    engine.init(false, cp);
    return engine.unwrap(in, 0, in.length);
  }

  /**
   * The KEK bytes an AES or Camellia cipher takes: as many as the key size in its name (128 bits if
   * none); a KEK derived by PBKDF2 without a named key length is longer (see deriveKey).
   */
  private static byte[] kekBytes(Key kek, AlgorithmID alg) {
    byte[] key = kek.getEncoded();
    Matcher m = Pattern.compile("^(AES|Camellia)(128|192|256)?")
        .matcher(String.valueOf(alg.getRawImplementationName()));
    // With no AES/Camellia prefix the whole key is used. "AES" gives 16 bytes and "AES192" gives
    // 24. A shorter key is returned whole, not padded.
    int size = !m.find() ? key.length : (m.group(2) == null) ? 16 : Integer.parseInt(m.group(2)) / 8;
    return java.util.Arrays.copyOf(key, Math.min(size, key.length));
  }

  /** A secret key of the given bytes, named by the JCA key algorithm of the given cipher name. */
  private static SecretKey toSecretKey(byte[] key, String cekAlgName) {
    // A null name gives "RAW". "AES256/CBC/PKCS5Padding" gives "AES256", which becomes "AES"; the
    // regex must match the whole string.
    String name = (cekAlgName == null) ? "RAW" : cekAlgName.split("/")[0];
    return new SecretKeySpec(key, name.replaceFirst("^(AES|Camellia)(128|192|256)$", "$1"));
  }

  /**
   * Derives a key-encryption key from a password with PBKDF2 (RFC 2898, with HMAC-SHA1). Given a
   * PBEParameterSpec (salt, iteration count), the PBKDF2 parameters (without key length) are
   * written into the algorithm; with null parameters they are read from the algorithm. If they
   * name no key length, the KEK algorithm sets it (PKCS #5): 32 bytes are derived, of which the
   * key wrap takes as many as it needs (PBKDF2 output of a shorter length is their start).
   *
   * @param password the password
   * @param keyDerivationAlgorithm the PBKDF2 algorithm
   * @param params a PBEParameterSpec, or null
   * @return the derived key
   * @exception NoSuchAlgorithmException if PBKDF2 is not available
   * @exception InvalidAlgorithmParameterException if the parameters are missing or invalid
   */
  public Key deriveKey(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (params instanceof PBEParameterSpec) {
      PBEParameterSpec spec = (PBEParameterSpec) params;
      // Only salt and iteration count are written, so the PBKDF2 default PRF applies. Any
      // parameters already in the algorithm are replaced.
      SEQUENCE pbkdf2Params = new SEQUENCE();
      pbkdf2Params.addComponent(new OCTET_STRING(spec.getSalt()));
      pbkdf2Params.addComponent(new INTEGER(spec.getIterationCount()));
      keyDerivationAlgorithm.setParameter(pbkdf2Params);
    } else if (params != null) {
      // Any specification other than PBEParameterSpec is rejected before anything is derived.
      throw new InvalidAlgorithmParameterException("PBEParameterSpec expected!");
    }
    try {
      ASN1Object p = keyDerivationAlgorithm.getParameter();
      // With null params, the parameters must already be in the algorithm. If they are missing or
      // malformed, the failure is reported as InvalidAlgorithmParameterException by the catch
      // below.
      byte[] salt = (byte[]) p.getComponentAt(0).getValue();
      int iterations = ((BigInteger) p.getComponentAt(1).getValue()).intValue();
      int keyLength = 32;
      // The third component may be the key length or the PRF AlgorithmIdentifier, so it counts
      // only if it is an INTEGER. The length is in octets.
      if (p.countComponents() > 2 && p.getComponentAt(2) instanceof INTEGER) {
        keyLength = ((BigInteger) p.getComponentAt(2).getValue()).intValue();
      }
      SecretKeyFactory factory = SecretKeyFactory.getInstance(keyDerivationAlgorithm.getRawImplementationName());
      // PBEKeySpec takes the length in bits, so 32 bytes is a request for 256.
      byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, iterations, keyLength * 8)).getEncoded();
      return new SecretKeySpec(key, "RAW");
    } catch (NoSuchAlgorithmException ex) {
      // Rethrown as is, so it is not wrapped by the catch below.
      throw ex;
    } catch (Exception ex) {
      throw new InvalidAlgorithmParameterException("Invalid PBKDF2 parameters: " + ex);
    }
  }

  // ---- key agreement ----

  /**
   * Generates an (ephemeral) key agreement key pair on the domain parameters of the other party's
   * EC public key.
   *
   * @param keyAgreeAlgorithm the key agreement algorithm
   * @param otherKey the public key of the other party
   * @return the new key pair
   * @exception Exception if the key pair cannot be generated
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreeAlgorithm, PublicKey otherKey)
      throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(otherKey.getAlgorithm());
    // The other key must be an EC key; the new pair is generated on its curve.
    generator.initialize(((ECKey) otherKey).getParams(), getSecureRandom());
    return generator.generateKeyPair();
  }

  /**
   * Checks that the given EC keys have the same domain parameters (curve).
   *
   * @param privateKey the own private key
   * @param publicKey the public key of the other party
   * @exception Exception if the domain parameters differ
   */
  public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey) throws Exception {
    ECParameterSpec mine = ((ECKey) privateKey).getParams();
    ECParameterSpec other = ((ECKey) publicKey).getParams();
    // ECParameterSpec has no equals of its own, so the curve, generator, order and cofactor are
    // compared one by one.
    if (!mine.getCurve().equals(other.getCurve()) || !mine.getGenerator().equals(other.getGenerator())
        || !mine.getOrder().equals(other.getOrder()) || mine.getCofactor() != other.getCofactor()) {
      throw new InvalidKeyException("Keys have different domain parameters!");
    }
  }

  /**
   * Agrees a key-encryption key (RFC 5753): ECDH of the two keys, then the X9.63 key derivation
   * with the hash of the key agreement scheme over the shared secret and the DER encoded
   * ECC-CMS-SharedInfo {keyInfo the key wrap algorithm, [0] ukm OPTIONAL, [2] key length in bits}.
   *
   * @param keyAgreeAlgorithm the key agreement scheme (dhSinglePass_stdDH_sha*kdf_scheme)
   * @param myKey the own private key
   * @param otherKey the public key of the other party
   * @param keyWrapAlgorithm the key wrap algorithm the derived key is for
   * @param keyLength the length of the derived key in bits
   * @param ukm the user keying material, or null
   * @param kekName the algorithm name of the returned key
   * @return the key-encryption key
   * @exception Exception if the key cannot be agreed
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreeAlgorithm, PrivateKey myKey,
      PublicKey otherKey, AlgorithmID keyWrapAlgorithm, int keyLength, byte[] ukm, String kekName)
      throws Exception {
    if (!(otherKey instanceof ECKey)) {
      // an originator key without curve (see decodePublicKey) is on the curve of the own key
      SEQUENCE spki = new SEQUENCE();
      // Component 1 of the PKCS#8 encoding is the private key's AlgorithmIdentifier, which holds
      // the curve. Component 1 of the other key's SubjectPublicKeyInfo is its public point.
      spki.addComponent(DerCoder.decode(myKey.getEncoded()).getComponentAt(1));
      spki.addComponent(DerCoder.decode(otherKey.getEncoded()).getComponentAt(1));
      otherKey = decodePublicKey(DerCoder.encode(spki));
    }
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(myKey);
    // There is a single phase, so it is the last one.
    agreement.doPhase(otherKey, true);
    byte[] secret = agreement.generateSecret();
    // keyInfo is the wrap AlgorithmIdentifier as written in (or read from) the message
    SEQUENCE sharedInfo = new SEQUENCE();
    sharedInfo.addComponent(keyWrapAlgorithm.toASN1Object());
    // An empty ukm is treated as absent, and [0] is left out.
    if (ukm != null && ukm.length > 0) {
      sharedInfo.addComponent(new CON_SPEC(0, new OCTET_STRING(ukm)));
    }
    // The key length in bits as 4 bytes big-endian; for example, 128 gives 00 00 00 80.
    byte[] suppPubInfo = ByteBuffer.allocate(4).putInt(keyLength).array();
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(suppPubInfo)));
    byte[] info = DerCoder.encode(sharedInfo);
    // Any scheme other than the SHA-256 and SHA-384 ones uses SHA-1.
    MessageDigest digest = MessageDigest.getInstance(
        keyAgreeAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme) ? "SHA-256"
        : keyAgreeAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme) ? "SHA-384"
        : "SHA-1");
    // X9.63: the key is Hash(secret || counter || sharedInfo) for counter 1, 2, ... concatenated
    byte[] kek = new byte[keyLength / 8];
    // Example: a 256-bit KEK with SHA-1 takes the full 20-byte first block and 12 bytes of the
    // second; with SHA-256 one block is enough.
    for (int counter = 1, off = 0; off < kek.length; counter++) {
      digest.update(secret);
      digest.update(ByteBuffer.allocate(4).putInt(counter).array());
      // digest() resets the digest, so each round starts fresh. On the last round off may pass the
      // length, which ends the loop.
      byte[] block = digest.digest(info);
      System.arraycopy(block, 0, kek, off, Math.min(block.length, kek.length - off));
      off += block.length;
    }
    return new SecretKeySpec(kek, kekName);
  }

  /**
   * Rebuilds an EC public key from its encoding (a SubjectPublicKeyInfo, as in an
   * OriginatorPublicKey). An originator key may leave out the curve (RFC 5753: parameters absent
   * or NULL); it is then kept as encoded, and completed with the curve of the recipient's key by
   * {@link #createSharedKeyEncryptionKey createSharedKeyEncryptionKey}.
   *
   * @param encodedKey the DER encoded key
   * @return the public key
   * @exception Exception if the key cannot be decoded
   */
  public PublicKey decodePublicKey(byte[] encodedKey) throws Exception {
    ASN1Object algorithm = DerCoder.decode(encodedKey).getComponentAt(0);
    if (algorithm.countComponents() == 1 || algorithm.getComponentAt(1).isA(ASN.NULL)) {
      return new PublicKey() {
        public String getAlgorithm() { return "EC"; }
        public String getFormat() { return "X.509"; }
        // A clone, so callers cannot change the captured encoding.
        public byte[] getEncoded() { return encodedKey.clone(); }
      };
    }
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedKey));
  }

  // ---- authenticated encryption engines ----

  /**
   * The JCE provider "IAIK", whose AES GCM and CCM ciphers keep the MAC apart from the ciphertext,
   * in their parameters, where the auth cipher engines look for it (ByteArrayAuthCipherImpl). It
   * is used without being installed.
   */
  private static final java.security.Provider AUTH_CIPHER_PROVIDER =
      new iaik.security.provider.IAIK();

  /**
   * Returns a byte array engine for authenticated encryption (AES-GCM, AES-CCM).
   *
   * @param alg the cipher algorithm; when encrypting, the parameters used (the nonce) are
   *        written into it
   * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key the content encryption key
   * @param params the parameters, or null to have them generated (encryption)
   * @param aad the additional authenticated data, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameters params, byte[] aad)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initAuthEngine(new ByteArrayAuthCipherImpl(), alg, mode, key, params, aad);
  }

  /**
   * Returns a byte array engine for authenticated encryption (AES-GCM, AES-CCM).
   *
   * @param alg the cipher algorithm; when encrypting, the parameters used (the nonce) are
   *        written into it
   * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key the content encryption key
   * @param params the parameters (for decryption a GCMParameterSpec or CCMCMSParameterSpec of
   *        package iaik.security.cipher, which may carry the MAC), or null to have them generated
   * @param aad the additional authenticated data, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameterSpec params, byte[] aad)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initAuthEngine(new ByteArrayAuthCipherImpl(), alg, mode, key, params, aad);
  }

  /**
   * Returns a stream engine for authenticated encryption (AES-GCM, AES-CCM).
   *
   * @param alg the cipher algorithm; when encrypting, the parameters used are written into it
   * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key the content encryption key
   * @param params the parameters, or null to have them generated (encryption)
   * @param aad the additional authenticated data, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(AlgorithmID alg, int mode,
      Key key, AlgorithmParameters params, byte[] aad)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initAuthEngine(new InputStreamAuthCipherImpl(), alg, mode, key, params, aad);
  }

  /**
   * Returns a stream engine for authenticated encryption (AES-GCM, AES-CCM).
   *
   * @param alg the cipher algorithm; when encrypting, the parameters used are written into it
   * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key the content encryption key
   * @param params the parameters, or null to have them generated (encryption)
   * @param aad the additional authenticated data, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(AlgorithmID alg, int mode,
      Key key, AlgorithmParameterSpec params, byte[] aad)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initAuthEngine(new InputStreamAuthCipherImpl(), alg, mode, key, params, aad);
  }

  /**
   * Returns an engine for authenticated encryption whose cipher the caller drives itself.
   *
   * @param alg the cipher algorithm; when encrypting, the parameters used are written into it
   * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
   * @param key the content encryption key
   * @param params the parameters, or null to have them generated (encryption)
   * @param aad the additional authenticated data, or null
   * @return the initialized engine
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public AuthCipherEngine getAuthCipherEngine(AlgorithmID alg, int mode, Key key,
      AlgorithmParameterSpec params, byte[] aad)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return initAuthEngine(new ByteArrayAuthCipherImpl(), alg, mode, key, params, aad);
  }

  /**
   * Gives the engine a cipher of the auth cipher provider, initialized with the given key and
   * parameters (AlgorithmParameters or AlgorithmParameterSpec), and hands it the AAD.
   */
  private <E extends AbstractCipherEngine & MacAADEngine> E initAuthEngine(E engine,
      AlgorithmID alg, int mode, Key key, Object params, byte[] aad)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      // The implementation name is passed unchanged, without the key-size stripping of
      // getTransformation.
      engine.cipher = Cipher.getInstance(alg.getImplementationName(), AUTH_CIPHER_PROVIDER);
    } catch (GeneralSecurityException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
    // A null params takes the AlgorithmParameterSpec branch.
    if (params instanceof AlgorithmParameters) {
      engine.cipher.init(mode, key, (AlgorithmParameters) params, getSecureRandom());
    } else {
      engine.cipher.init(mode, key, (AlgorithmParameterSpec) params, getSecureRandom());
    }
    engine.setSecurityProvider(this);
    // Called after init, so the nonce the cipher generated when encrypting is written into the
    // AlgorithmID.
    storeParameters(alg, mode, engine.cipher);
    engine.setAdditionalAuthData(aad);
    return engine;
  }

  // ---- signatures ----

  /**
   * Mode for {@link #getSignature(String, int, Key) getSignature}: initialized for signing.
   */
  public static final int SIGNATURE_SIGN = 1;

  /**
   * Mode for {@link #getSignature(String, int, Key) getSignature}: initialized for verifying.
   */
  public static final int SIGNATURE_VERIFY = 2;

  /**
   * BouncyCastle, for the engines for a hash the JDK lacks: RSASSA-PSS, and DSA with hashes
   * other than SHA-1.
   */
  private static final java.security.Provider HASH_SIGNATURE_PROVIDER =
      new org.bouncycastle.jce.provider.BouncyCastleProvider();

  /**
   * Returns a Signature engine, initialized for signing with a private key or for verifying with
   * a public key as the mode asks.
   *
   * @param algorithm the JCE name of the signature algorithm, e.g. "SHA256withDSA"
   * @param mode SIGNATURE_SIGN, SIGNATURE_VERIFY, or 0 to only create the engine
   * @param key the private (sign) or public (verify) key; not used for mode 0
   * @return the Signature engine
   * @exception Exception if the algorithm is not available or the key does not fit
   */
  public Signature getSignature(String algorithm, int mode, Key key) throws Exception {
    // Only exactly "NONEwithRSASSA-PSS" and "NONEwithDSA" come from BouncyCastle. Every other
    // name, such as "SHA256withDSA", comes from the installed providers.
    Signature signature = algorithm.matches("NONEwith(RSASSA-PSS|DSA)")
        ? Signature.getInstance(algorithm, HASH_SIGNATURE_PROVIDER) : Signature.getInstance(algorithm);
    // Mode 0, or any other value, leaves the engine uninitialized. A key of the wrong kind fails
    // at the cast.
    if (mode == SIGNATURE_SIGN) {
      signature.initSign((PrivateKey) key);
    } else if (mode == SIGNATURE_VERIFY) {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * Returns the engine for a CMS signature, fed with the data: the DER encoded signed attributes,
   * or the content digest (fromHash). The scheme follows the key (RSA PKCS#1 v1.5, DSA, ECDSA),
   * RSASSA-PSS also the signature algorithm; the hash is the digest algorithm. An engine for a
   * hash ("NONEwith...") takes the hash as it is.
   */
  private Signature getSignature(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, Key key,
      boolean fromHash, int mode, byte[] data) throws Exception {
    // Locale.US keeps the uppercasing independent of the default locale.
    String keyAlgorithm = key.getAlgorithm().toUpperCase(Locale.US);
    Signature signature;
    // PSS is chosen either by the signature algorithm or by an RSASSA-PSS key.
    if (signatureAlgorithm.equals(AlgorithmID.rsassaPss) || keyAlgorithm.equals("RSASSA-PSS")) {
      signature = getSignature(fromHash ? "NONEwithRSASSA-PSS" : "RSASSA-PSS", mode, key);
      signature.setParameter(getPssParameters(signatureAlgorithm, digestAlgorithm));
    } else {
      // "SHA-256" becomes "SHA256", giving "SHA256withRSA". From a hash the name becomes
      // "NONEwithRSA" or "NONEwithECDSA".
      String hash = fromHash ? "NONE" : digestAlgorithm.getImplementationName().replace("SHA-", "SHA");
      // Key algorithms "EC" and "ECDSA" both map to ECDSA; any other key algorithm is used as it
      // stands.
      signature = getSignature(hash + "with" + (keyAlgorithm.startsWith("EC") ? "ECDSA" : keyAlgorithm), mode, key);
    }
    // The data is fed in here, so callers only call sign or verify.
    signature.update(toHashInput(signature, digestAlgorithm, data));
    return signature;
  }

  /**
   * Returns the PSS parameters of the signature algorithm. If it has none, they are made from
   * the digest algorithm (MGF1 with the same hash, a salt as long as the hash) and set on it, so
   * that they are encoded.
   */
  private PSSParameterSpec getPssParameters(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm)
      throws Exception {
    AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
    ASN1Object encoded = signatureAlgorithm.getParameter();
    if (encoded == null || encoded.isA(ASN.NULL)) {
      // "SHA256" becomes "SHA-256", and names already in that form stay as they are. The salt is
      // as long as the hash (32 bytes for SHA-256), and the trailer field is 1.
      String hash = digestAlgorithm.getImplementationName().replaceFirst("^SHA(\\d+)$", "SHA-$1");
      params.init(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash),
          getMessageDigest(digestAlgorithm).getDigestLength(), 1));
      // Stored in the signature algorithm, so the chosen parameters are encoded with it.
      signatureAlgorithm.setParameter(DerCoder.decode(params.getEncoded()));
    } else {
      params.init(DerCoder.encode(encoded));
    }
    return params.getParameterSpec(PSSParameterSpec.class);
  }

  /**
   * Returns the data as the engine takes it: a hash for RSA PKCS#1 v1.5 wrapped in a DigestInfo
   * (with NULL parameters), anything else as it is.
   */
  private static byte[] toHashInput(Signature signature, AlgorithmID digestAlgorithm, byte[] data) {
    // NONEwithRSA signs its input as given, so the hash must first be wrapped in a DigestInfo,
    // SEQUENCE {AlgorithmIdentifier, OCTET STRING}.
    if (!signature.getAlgorithm().equals("NONEwithRSA")) {
      return data;
    }
    SEQUENCE algorithm = new SEQUENCE();
    algorithm.addComponent(digestAlgorithm.getAlgorithm());
    algorithm.addComponent(new NULL());
    SEQUENCE digestInfo = new SEQUENCE();
    digestInfo.addComponent(algorithm);
    digestInfo.addComponent(new OCTET_STRING(data));
    return DerCoder.encode(digestInfo);
  }

  /**
   * Signs a content digest (a signer without signed attributes).
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the algorithm the digest was made with
   * @param privateKey the signer's private key
   * @param digest the digest
   * @return the signature value
   * @exception Exception if signing fails
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PrivateKey privateKey, byte[] digest) throws Exception {
    return getSignature(signatureAlgorithm, digestAlgorithm, privateKey, true, SIGNATURE_SIGN, digest).sign();
  }

  /**
   * Signs the DER encoding of signed attributes, hashing them with the digest algorithm.
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the digest algorithm
   * @param privateKey the signer's private key
   * @param encodedAttributes the DER encoded SET of signed attributes
   * @return the signature value
   * @exception Exception if signing fails
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] encodedAttributes) throws Exception {
    return getSignature(signatureAlgorithm, digestAlgorithm, privateKey, false, SIGNATURE_SIGN, encodedAttributes)
        .sign();
  }

  /**
   * Verifies a signature over a content digest (a signer without signed attributes).
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the algorithm the digest was made with
   * @param publicKey the signer's public key
   * @param digest the digest
   * @param signatureValue the signature value
   * @return whether the signature is valid
   * @exception CMSSignatureException if the signature cannot be checked
   */
  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PublicKey publicKey, byte[] digest, byte[] signatureValue) throws CMSSignatureException {
    try {
      return getSignature(signatureAlgorithm, digestAlgorithm, publicKey, true, SIGNATURE_VERIFY, digest)
          .verify(signatureValue);
    } catch (Exception ex) {
      // Every failure, including an unsupported algorithm, becomes CMSSignatureException. A false
      // return means the signature was checked and does not match.
      throw new CMSSignatureException(ex);
    }
  }

  /**
   * Verifies a signature over the DER encoding of signed attributes.
   *
   * @param signatureAlgorithm the signature algorithm
   * @param digestAlgorithm the digest algorithm
   * @param publicKey the signer's public key
   * @param encodedAttributes the DER encoded SET of signed attributes
   * @param signatureValue the signature value
   * @return whether the signature is valid
   * @exception CMSSignatureException if the signature cannot be checked
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] encodedAttributes, byte[] signatureValue)
      throws CMSSignatureException {
    try {
      return getSignature(signatureAlgorithm, digestAlgorithm, publicKey, false, SIGNATURE_VERIFY, encodedAttributes)
          .verify(signatureValue);
    } catch (Exception ex) {
      throw new CMSSignatureException(ex);
    }
  }

}
