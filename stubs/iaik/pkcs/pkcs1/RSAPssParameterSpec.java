// Stand-in for outside code that can't be had: RSASSA-PSS parameters (PKCS #1 RSASSA-PSS-params)
// built from the JDK's PSSParameterSpec; the identifiers are handed on to
// iaik.asn1.structures.AlgorithmID.
package iaik.pkcs.pkcs1;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Locale;

/**
 * RSASSA-PSS parameters: hash algorithm, mask generation function, salt length and trailer field.
 */
public class RSAPssParameterSpec implements AlgorithmParameterSpec {

  private final AlgorithmID hashAlgorithm;
  private final AlgorithmID maskGenAlgorithm;
  private final int saltLength;
  private final int trailerField;

  /**
   * Converts the JDK's PSS parameters. MGF1 is the only mask generation function (as in the JDK).
   *
   * @param spec the JDK parameters
   * @throws IllegalArgumentException if a hash algorithm is not supported
   */
  public RSAPssParameterSpec(PSSParameterSpec spec) {
    hashAlgorithm = hash(spec.getDigestAlgorithm());
    AlgorithmParameterSpec mgf = spec.getMGFParameters();
    String mgfHash = (mgf instanceof MGF1ParameterSpec)
        ? ((MGF1ParameterSpec) mgf).getDigestAlgorithm() : spec.getDigestAlgorithm();
    maskGenAlgorithm = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.8", "MGF1"),
        hash(mgfHash).toASN1Object());
    saltLength = spec.getSaltLength();
    trailerField = spec.getTrailerField();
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

  /** Returns the mask generation algorithm (MGF1 with its hash algorithm as parameter). */
  public AlgorithmID getMaskGenAlgorithm() {
    return maskGenAlgorithm;
  }

  /** Returns the salt length in bytes. */
  public int getSaltLength() {
    return saltLength;
  }

  /** Returns the trailer field (1 = 0xBC). */
  public int getTrailerField() {
    return trailerField;
  }
}
