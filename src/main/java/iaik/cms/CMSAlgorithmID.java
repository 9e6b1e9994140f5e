/*
 * Extends AlgorithmID with CMS algorithm identifiers held as static constants: key wrap, CBC,
 * AEAD, compression, key agreement, signature and digest algorithms. Each constant is built when
 * the class initializes, and the three-string constructor also registers it by Java name in the
 * inherited algorithms table. The constructors that take a boolean do not register their
 * constants. decode keeps identifiers decoded without parameters in that form.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

public class CMSAlgorithmID extends AlgorithmID {

  // Key wrap algorithms
  public static CMSAlgorithmID pwri_kek = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");

  // CBC algorithms
  public static CMSAlgorithmID aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2",
      "AES128-CBC", "AES/CBC/PKCS5Padding");
  public static CMSAlgorithmID aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22",
      "AES192-CBC", "AES192/CBC/PKCS5Padding");
  public static CMSAlgorithmID aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42",
      "AES256-CBC", "AES256/CBC/PKCS5Padding");

  // AES key wrap algorithms
  public static CMSAlgorithmID cms_aes128_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.5",
      "CMS-AES128-Wrap", "AESWrapAES");
  public static CMSAlgorithmID cms_aes192_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.25",
      "CMS-AES192-Wrap", "AES192WrapAES192");
  public static CMSAlgorithmID cms_aes256_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.45",
      "CMS-AES256-Wrap", "AES256WrapAES256");

  // Camellia key wrap algorithms
  public static CMSAlgorithmID cms_camellia128_wrap = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.2",
      "CMS-Camellia128-Wrap", "CamelliaWrapCamellia", false);
  public static CMSAlgorithmID cms_camellia192_wrap = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.3",
      "CMS-Camellia192-Wrap", "Camellia192WrapCamellia192", false);
  public static CMSAlgorithmID cms_camellia256_wrap = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.4",
      "CMS-Camellia256-Wrap", "Camellia256WrapCamellia256", false);

  // COMPRESS
  public static CMSAlgorithmID zlib_compress = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.8",
      "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  // HMAC key wrap with 3DES
  public static CMSAlgorithmID cms_HMACwith3DES_wrap = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.11",
      "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC", true);

  // HMAC key wrap with AES
  public static CMSAlgorithmID cms_HMACwithAES_wrap = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.12",
      "CMS-HMACwithAES-Wrap", "AESWrapHMAC", true);

  // RSASSA-PSS
  public static CMSAlgorithmID rsassaPss = new CMSAlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS",
      "RSASSA-PSS");

  // ECDH single pass key agreement schemes
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.2",
      "STD-ECDH", "ECDH");

  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID(
      "1.3.133.16.840.63.0.3", "COFACTOR-ECDH", "ECDHwithCofactor");

  public static CMSAlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new CMSAlgorithmID("1.3.132.1.11.1",
      "STD-ECDH", "ECDH");

  public static CMSAlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new CMSAlgorithmID("1.3.132.1.11.2",
      "STD-ECDH", "ECDH");

  // SHA224 algorithm
  public static CMSAlgorithmID sha224 = new CMSAlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA224");

  /**
   * Plain package-private AlgorithmID objects, not CMSAlgorithmID, so they bypass this class's
   * registration.
   */
  final static AlgorithmID ripeMd256 = new AlgorithmID("1.3.36.3.2.3", "RipeMd256", "RIPEMD256");

  final static AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "Whirlpool", "Whirlpool");

  // ECDSA signature
  public static CMSAlgorithmID ecdsa_With_SHA1 = new CMSAlgorithmID("1.2.840.10045.4.1", "ecdsaWithSHA1",
      "SHA1withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA224 = new CMSAlgorithmID("1.2.840.10045.4.3.1",
      "ecdsaWithSHA224", "SHA224withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA256 = new CMSAlgorithmID("1.2.840.10045.4.3.2",
      "ecdsaWithSHA256", "SHA256withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA384 = new CMSAlgorithmID("1.2.840.10045.4.3.3",
      "ecdsaWithSHA384", "SHA384withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA512 = new CMSAlgorithmID("1.2.840.10045.4.3.4",
      "ecdsaWithSHA512", "SHA512withECDSA", false);


  public static CMSAlgorithmID ecdsa_plain_With_SHA1 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.1", 
      "ecdsaPlainWithSHA1", "SHA1withECDSAPlain", false);
  public static CMSAlgorithmID ecdsa_plain_With_SHA224 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.2", 
      "ecdsaPlainWithSHA224", "SHA224withECDSAPlain", false);
  public static CMSAlgorithmID ecdsa_plain_With_SHA256 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.3", 
      "ecdsaPlainWithSHA256", "SHA256withECDSAPlain", false);
  public static CMSAlgorithmID ecdsa_plain_With_SHA384 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.4", 
      "ecdsaPlainWithSHA384", "SHA384withECDSAPlain", false);
  public static CMSAlgorithmID ecdsa_plain_With_SHA512 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.5", 
      "ecdsaPlainWithSHA512", "SHA512withECDSAPlain", false);
  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.6", 
      "ecdsaPlainWithRIPEMD160", "RIPEMD160withECDSAPlain", false);

  //AEAD algorithms
  public static CMSAlgorithmID aes128_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.7", "AES128-CCM",
      "AES/CCM/NoPadding");
  public static CMSAlgorithmID aes192_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.27", "AES192-CCM",
      "AES192/CCM/NoPadding");
  public static CMSAlgorithmID aes256_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.47", "AES256-CCM",
      "AES256/CCM/NoPadding");
  public static CMSAlgorithmID aes128_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.6", "AES128-GCM",
      "AES/GCM/NoPadding");
  public static CMSAlgorithmID aes192_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.26", "AES192-GCM",
      "AES192/GCM/NoPadding");
  public static CMSAlgorithmID aes256_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.46", "AES256-GCM",
      "AES256/GCM/NoPadding");
  
  public CMSAlgorithmID() {
    super();
  }

  public CMSAlgorithmID(ASN1Object seq) throws CodingException {
    super(seq);
  }

  public CMSAlgorithmID(ObjectID algorithm_id) {
    super(algorithm_id);
  }

  public CMSAlgorithmID(ObjectID algorithm_id, ASN1Object parameter) {
    super(algorithm_id, parameter);
  }

  public CMSAlgorithmID(String algorithm_id_str, String name) {
    super(algorithm_id_str, name);
  }

  /**
   * The only constructor that adds the new identifier to the algorithms table, keyed by javaName;
   * the other constructors only delegate.
   */
  public CMSAlgorithmID(String algorithm_id_str, String name, String javaName) {
    super(algorithm_id_str, name, javaName);
    algorithms.put(javaName, this);
  }

  public CMSAlgorithmID(String algorithm_id_str, String name, String javaName, boolean hasParameters) {
    super(algorithm_id_str, name, javaName, hasParameters);
  }

  /**
   * Decodes this AlgorithmID from an ASN1Sequence object.
   * 
   * @param seq
   *          the ASN1Sequence that is used to decode this AlgorithmID.
   * @exception iaik.asn1.CodingException
   *              if this object cannot be decoded completely.
   */
  public void decode(ASN1Object seq) throws CodingException {
    super.decode(seq);
    // When the decoded sequence carried no parameter, the superclass's absent-parameters-as-NULL
    // setting is switched off for this identifier.
    if (getParameter() == null) {
      encodeAbsentParametersAsNull(false);
    }
  } // decode

}
