// Stand-in for outside code that can't be had: AlgorithmParameters "GCM" and "CCM" whose encoding
// is the RFC 5084 GCMParameters / CCMParameters; the DER work is handed on to iaik.asn1.
package iaik.security.cipher;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * SEQUENCE { aes-nonce OCTET STRING, aes-ICVlen INTEGER DEFAULT 12 }, plus the MAC once known
 * (the MAC is not part of the encoding).
 */
public class AuthParameters extends AlgorithmParametersSpi {

  /** The default MAC length of RFC 5084. */
  static final int DEFAULT_MAC_LENGTH = 12;

  private final boolean ccm;
  private byte[] nonce;
  private int macLength = DEFAULT_MAC_LENGTH;
  private byte[] mac;

  AuthParameters(boolean ccm) {
    this.ccm = ccm;
  }

  /** The "GCM" parameters. */
  public static final class GCM extends AuthParameters {
    /** Creates GCM parameters. */
    public GCM() {
      super(false);
    }
  }

  /** The "CCM" parameters. */
  public static final class CCM extends AuthParameters {
    /** Creates CCM parameters. */
    public CCM() {
      super(true);
    }
  }

  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    if (!(spec instanceof AuthParameterSpec)) {
      throw new InvalidParameterSpecException("GCMParameterSpec or CCMCMSParameterSpec expected");
    }
    AuthParameterSpec s = (AuthParameterSpec) spec;
    nonce = s.getNonce();
    macLength = s.getMacLength();
    mac = s.getMac();
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object seq = DerCoder.decode(params);
      nonce = (byte[]) seq.getComponentAt(0).getValue();
      macLength = (seq.countComponents() > 1)
          ? ((BigInteger) seq.getComponentAt(1).getValue()).intValue() : DEFAULT_MAC_LENGTH;
    } catch (CodingException | RuntimeException ex) {
      throw new IOException("Invalid " + (ccm ? "CCM" : "GCM") + " parameters: " + ex);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
      throws InvalidParameterSpecException {
    AuthParameterSpec spec = AuthParameterSpec.create(ccm, nonce, macLength, mac);
    if (!paramSpec.isInstance(spec)) {
      throw new InvalidParameterSpecException("Cannot give " + paramSpec.getName());
    }
    return paramSpec.cast(spec);
  }

  protected byte[] engineGetEncoded() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new OCTET_STRING(nonce));
    if (macLength != DEFAULT_MAC_LENGTH) {
      seq.addComponent(new INTEGER(macLength));
    }
    return DerCoder.encode(seq);
  }

  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return (ccm ? "CCM" : "GCM") + " parameters: nonce length " + nonce.length + ", MAC length " + macLength;
  }
}
