// Stand-in for outside code that can't be had: algorithm identifiers (RFC 5280 AlgorithmIdentifier)
// with their readable and JCE names, written on plain Java; parameters go through the JCE.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.util.Hashtable;

/**
 * An algorithm identifier: OID plus optional parameters. Equal by OID. Each constant knows its
 * readable name and its JCE implementation name; a decoded one finds both by its OID.
 */
public class AlgorithmID implements Cloneable {

  /** Instances registered by JCE name (subclasses add theirs). */
  protected static Hashtable algorithms = new Hashtable();

  /** Known instances by OID, for naming decoded ones. */
  private static final Hashtable<ObjectID, AlgorithmID> byOid = new Hashtable<ObjectID, AlgorithmID>();
  private static boolean extensionsLoaded;

  // digests
  public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2", "MD2", "MD2");
  public static final AlgorithmID md4 = new AlgorithmID("1.2.840.113549.2.4", "MD4", "MD4");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA1", "SHA1");
  /** Another name for SHA-1 (same OID). */
  public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA");
  public static final AlgorithmID sha224 =
      new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA224");
  public static final AlgorithmID sha256 =
      new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA256", "SHA256");
  public static final AlgorithmID sha384 =
      new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA384", "SHA384");
  public static final AlgorithmID sha512 =
      new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA512", "SHA512");
  public static final AlgorithmID ripeMd128 = new AlgorithmID("1.3.36.3.2.2", "RipeMd128", "RIPEMD128");
  public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "RipeMd160", "RIPEMD160");
  public static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "Whirlpool", "Whirlpool");

  // signatures and asymmetric encryption
  public static final AlgorithmID rsaEncryption =
      new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
  public static final AlgorithmID rsaesOAEP =
      new AlgorithmID("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSA/ECB/OAEPPadding");
  static { // RSAES-OAEP-params (RFC 4055) with all defaults, SHA-1 and MGF1 with SHA-1: an empty SEQUENCE
    rsaesOAEP.parameter = new SEQUENCE();
  }
  public static final AlgorithmID rsassaPss =
      new AlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");
  public static final AlgorithmID dsaWithSHA =
      new AlgorithmID("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA", false);
  public static final AlgorithmID dsaWithSHA224 =
      new AlgorithmID("2.16.840.1.101.3.4.3.1", "dsaWithSHA224", "SHA224withDSA", false);
  public static final AlgorithmID dsaWithSHA256 =
      new AlgorithmID("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256withDSA", false);
  public static final AlgorithmID ecdsa_With_SHA1 =
      new AlgorithmID("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA", false);

  // MACs, key derivation, symmetric ciphers and key wrap
  public static final AlgorithmID hMAC_SHA256 =
      new AlgorithmID("1.2.840.113549.2.9", "HMAC-SHA256", "HmacSHA256", false);
  public static final AlgorithmID pbkdf2 =
      new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2WithHmacSHA1");
  public static final AlgorithmID cms_3DES_wrap =
      new AlgorithmID("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrapDESede");
  public static final AlgorithmID cms_rc2_wrap =
      new AlgorithmID("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2WrapRC2");
  public static final AlgorithmID cms_idea_wrap =
      new AlgorithmID("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrapIDEA");
  public static final AlgorithmID cms_cast5_wrap =
      new AlgorithmID("1.2.840.113533.7.66.15", "CMSCAST128wrap", "CAST128WrapCAST128");

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String name;
  private String implementationName;
  private boolean hasParameters = true;
  private boolean absentParametersAsNull = true;

  /** Creates an empty AlgorithmID (to be decoded). */
  public AlgorithmID() {
  }

  /** Decodes an AlgorithmID. */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Decodes the next AlgorithmID from the stream. */
  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /** Creates an AlgorithmID without parameters for the given OID. */
  public AlgorithmID(ObjectID algorithm) {
    this(algorithm, null);
  }

  /** Creates an AlgorithmID with the given OID and parameters. */
  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
  }

  /** Creates an AlgorithmID from the dotted OID and a readable name. */
  public AlgorithmID(String oid, String name) {
    this(oid, name, null, true);
  }

  /** Creates an AlgorithmID from the dotted OID, a readable name and the JCE name. */
  public AlgorithmID(String oid, String name, String implementationName) {
    this(oid, name, implementationName, true);
  }

  /**
   * Creates an AlgorithmID from the dotted OID, a readable name and the JCE name.
   *
   * @param hasParameters false if absent parameters are left out rather than written as NULL
   */
  public AlgorithmID(String oid, String name, String implementationName, boolean hasParameters) {
    this.algorithm = new ObjectID(oid, name);
    this.name = name;
    this.implementationName = implementationName;
    this.hasParameters = hasParameters;
    byOid.putIfAbsent(algorithm, this);
  }

  private AlgorithmID known() {
    AlgorithmID k = byOid.get(algorithm);
    if (k == null && !extensionsLoaded) {
      // the library's own extension set registers further OIDs when loaded
      extensionsLoaded = true;
      try {
        Class.forName("iaik.cms.CMSAlgorithmID");
      } catch (Throwable ex) {
        // not present
      }
      k = byOid.get(algorithm);
    }
    return k;
  }

  /** Decodes an AlgorithmIdentifier SEQUENCE { OID, parameters OPTIONAL }. */
  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("Invalid AlgorithmIdentifier: " + obj.getAsnType());
    }
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() == 2 ? obj.getComponentAt(1) : null;
    name = null;
    implementationName = null;
    hasParameters = parameter != null;
    absentParametersAsNull = true;
  }

  /** Returns the AlgorithmIdentifier SEQUENCE (absent parameters as NULL where that applies). */
  public ASN1Object toASN1Object() {
    return toASN1Object(hasParameters && absentParametersAsNull);
  }

  /**
   * Returns the AlgorithmIdentifier SEQUENCE.
   *
   * @param encodeAbsentParametersAsNull whether absent parameters are written as NULL
   */
  public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    } else if (encodeAbsentParametersAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  /** Sets whether absent parameters are written as NULL by toASN1Object(). */
  public void encodeAbsentParametersAsNull(boolean asNull) {
    absentParametersAsNull = asNull;
  }

  /** Returns the OID. */
  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /** Returns the parameters (an ASN.1 NULL if so encoded), or null if absent. */
  public ASN1Object getParameter() {
    return parameter;
  }

  /** Sets the parameters (null: absent). */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /** Sets the parameters from their JCE form. */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = params == null ? null : DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException ex) {
      throw new IllegalArgumentException("Cannot encode parameters: " + ex.getMessage(), ex);
    }
  }

  /** Returns the readable name (the OID's dotted form if unknown). */
  public String getName() {
    if (name != null) {
      return name;
    }
    AlgorithmID k = known();
    return (k != null && k.name != null) ? k.name : algorithm.getName();
  }

  /** Returns the JCE name, or null if unknown. */
  public String getRawImplementationName() {
    if (implementationName != null) {
      return implementationName;
    }
    AlgorithmID k = known();
    return k != null ? k.implementationName : null;
  }

  /** Returns the JCE name, falling back to the readable name. */
  public String getImplementationName() {
    String impl = getRawImplementationName();
    return impl != null ? impl : getName();
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex);
    }
  }

  public boolean equals(Object o) {
    return (o instanceof AlgorithmID) && algorithm != null
        && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  public String toString() {
    return getName();
  }
}
