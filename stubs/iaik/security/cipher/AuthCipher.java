// Stand-in for outside code that can't be had: AES in GCM or CCM mode with the MAC kept apart
// from the ciphertext. The cipher work is handed on to the JDK's "AES/GCM/NoPadding" (SunJCE) and
// to BouncyCastle's "AES/CCM/NoPadding" (a private provider instance, not registered globally).
package iaik.security.cipher;

import iaik.security.provider.IAIK;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * On encryption doFinal returns the ciphertext only and the MAC is found in the parameters
 * (getParameters().getParameterSpec(GCMParameterSpec.class).getMac()); on decryption the MAC is
 * taken from the parameters given at init (when they carry none, the input must end with it), and
 * the input is held until doFinal, so that AAD may still be given after it.
 */
public class AuthCipher extends CipherSpi {

  private static final Provider BC = new BouncyCastleProvider();
  private static final Provider SELF = new IAIK();

  private final boolean ccm;
  private Cipher cipher;
  private boolean encrypt;
  private byte[] nonce;
  private int macLength;
  private byte[] mac;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  AuthCipher(boolean ccm) {
    this.ccm = ccm;
  }

  /** AES in GCM mode. */
  public static final class GCM extends AuthCipher {
    /** Creates the cipher. */
    public GCM() {
      super(false);
    }
  }

  /** AES in CCM mode. */
  public static final class CCM extends AuthCipher {
    /** Creates the cipher. */
    public CCM() {
      super(true);
    }
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equalsIgnoreCase(ccm ? "CCM" : "GCM")) {
      throw new NoSuchAlgorithmException("Unsupported mode: " + mode);
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase("NoPadding")) {
      throw new NoSuchPaddingException("Unsupported padding: " + padding);
    }
  }

  protected int engineGetBlockSize() {
    return 16;
  }

  protected byte[] engineGetIV() {
    return (nonce == null) ? null : nonce.clone();
  }

  protected int engineGetOutputSize(int inputLen) {
    return encrypt ? cipher.getOutputSize(inputLen) - macLength
        : cipher.getOutputSize(buffer.size() + inputLen + (mac == null ? 0 : macLength));
  }

  protected AlgorithmParameters engineGetParameters() {
    if (nonce == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(ccm ? "CCM" : "GCM", SELF);
      params.init(AuthParameterSpec.create(ccm, nonce, macLength, mac));
      return params;
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      engineInit(opmode, key, (params == null) ? null : params.getParameterSpec(AuthParameterSpec.class), random);
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException(ex.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    encrypt = (opmode == Cipher.ENCRYPT_MODE);
    mac = null;
    buffer.reset();
    if (params instanceof AuthParameterSpec) {
      AuthParameterSpec spec = (AuthParameterSpec) params;
      nonce = spec.getNonce();
      macLength = spec.getMacLength();
      if (!encrypt) {
        mac = spec.getMac();
      }
    } else if (params == null && encrypt) {
      nonce = new byte[12];
      (random != null ? random : new SecureRandom()).nextBytes(nonce);
      macLength = AuthParameters.DEFAULT_MAC_LENGTH;
    } else {
      throw new InvalidAlgorithmParameterException("GCMParameterSpec or CCMCMSParameterSpec expected");
    }
    try {
      cipher = ccm ? Cipher.getInstance("AES/CCM/NoPadding", BC) : Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex);
    }
    cipher.init(opmode, key, new javax.crypto.spec.GCMParameterSpec(macLength * 8, nonce), random);
  }

  protected void engineUpdateAAD(byte[] src, int offset, int len) {
    cipher.updateAAD(src, offset, len);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    if (encrypt) {
      return cipher.update(input, inputOffset, inputLen);
    }
    buffer.write(input, inputOffset, inputLen);
    return new byte[0];
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    if (encrypt) {
      return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }
    buffer.write(input, inputOffset, inputLen);
    return 0;
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    // the inner cipher gets the buffered input, then (on decryption) the MAC given at init
    if (inputLen > 0) {
      buffer.write(input, inputOffset, inputLen);
    }
    if (!encrypt && mac != null) {
      buffer.write(mac, 0, mac.length);
    }
    byte[] data = buffer.toByteArray();
    buffer.reset();
    byte[] out = cipher.doFinal(data);
    if (encrypt) {
      int n = out.length - macLength;
      mac = Arrays.copyOfRange(out, n, out.length);
      out = Arrays.copyOf(out, n);
    }
    return out;
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    byte[] out = engineDoFinal(input, inputOffset, inputLen);
    if (output.length - outputOffset < out.length) {
      throw new ShortBufferException("Output buffer too short");
    }
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }
}
