// Stand-in for outside code that can't be had: RSASSA-PSS parameters (PKCS #1 RSASSA-PSS-params)
// built from the JDK's PSSParameterSpec; the hash algorithm is handed on to
// iaik.asn1.structures.AlgorithmID.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Locale;

/**
 * RSASSA-PSS parameters; only the hash algorithm is kept.
 */
public class RSAPssParameterSpec implements AlgorithmParameterSpec {

  private final AlgorithmID hashAlgorithm;

  /**
   * Converts the JDK's PSS parameters.
   *
   * @param spec the JDK parameters
   * @throws IllegalArgumentException if a hash algorithm is not supported
   */
  public RSAPssParameterSpec(PSSParameterSpec spec) {
    // Salt length and MGF are dropped here; the IAIK class keeps them.
    hashAlgorithm = hash(spec.getDigestAlgorithm());
  }

  /** Maps a JDK digest name to (a copy of) the AlgorithmID constant. */
  private static AlgorithmID hash(String name) {
    AlgorithmID id;
    switch (name.toUpperCase(Locale.ROOT).replace("-", "")) {
      case "SHA1": id = AlgorithmID.sha1; break;
      case "SHA224": id = AlgorithmID.sha224; break;
      case "SHA256": id = AlgorithmID.sha256; break;
      case "SHA384": id = AlgorithmID.sha384; break;
      case "SHA512": id = AlgorithmID.sha512; break;
      default: throw new IllegalArgumentException("Unsupported PSS hash algorithm: " + name);
    }
    return (AlgorithmID) id.clone();
  }

  /** Returns the hash algorithm. */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }
}
