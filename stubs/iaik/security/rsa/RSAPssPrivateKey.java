// Stand-in for outside code that can't be had: an RSASSA-PSS private key that hands everything on
// to the JDK "RSASSA-PSS" key it wraps; its PSS parameters are converted to RSAPssParameterSpec.
package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSAPssParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * An RSASSA-PSS private key, optionally restricted to fixed PSS parameters.
 */
public class RSAPssPrivateKey extends RSAPrivateKey {

  private static final long serialVersionUID = 1L;

  /** The key's PSS parameters, null when unrestricted. */
  private final RSAPssParameterSpec params;

  /**
   * Wraps the given JDK RSASSA-PSS key.
   *
   * @param key the JDK key (algorithm "RSASSA-PSS")
   * @throws IllegalArgumentException if the key's hash algorithm is not supported
   */
  public RSAPssPrivateKey(java.security.interfaces.RSAPrivateKey key) {
    super(key);
    AlgorithmParameterSpec spec = key.getParams();
    params = (spec instanceof PSSParameterSpec) ? new RSAPssParameterSpec((PSSParameterSpec) spec) : null;
  }

  /**
   * Returns the key's PSS parameters.
   *
   * @return an RSAPssParameterSpec, or null when the key is not restricted
   */
  public AlgorithmParameterSpec getParams() {
    return params;
  }
}
