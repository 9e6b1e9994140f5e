// Stand-in for outside code that can't be had: an attribute certificate (RFC 5755, or the
// obsolete version 1 form) kept as its DER encoding; signature checks are handed on to
// java.security.Signature, ASN.1 decoding to iaik.asn1.DerCoder.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * An attribute certificate: SEQUENCE { acinfo, signatureAlgorithm, signatureValue BIT STRING }.
 */
public class AttributeCertificate extends Certificate {

  private static final long serialVersionUID = 1L;

  /** The DER encoding. */
  private final byte[] encoded;
  /** Content bounds of the top-level SEQUENCE, the acinfo and the signature algorithm. */
  private final int[] top, acinfo, sigAlg;

  /**
   * Reads one DER encoded attribute certificate from the stream.
   *
   * @param in the stream to read from
   * @throws IOException if reading fails
   * @throws CertificateException if the certificate cannot be parsed
   */
  public AttributeCertificate(InputStream in) throws IOException, CertificateException {
    this(readElement(in));
  }

  /**
   * Parses a DER encoded attribute certificate.
   *
   * @param encoded the encoding
   * @throws CertificateException if the certificate cannot be parsed
   */
  public AttributeCertificate(byte[] encoded) throws CertificateException {
    super("X.509AttributeCertificate");
    this.encoded = encoded;
    try {
      top = bounds(encoded, 0);
      acinfo = bounds(encoded, top[0]);
      sigAlg = bounds(encoded, acinfo[1]);
      bounds(encoded, sigAlg[1]);
    } catch (RuntimeException ex) {
      throw new CertificateException("Invalid attribute certificate encoding");
    }
    if (encoded[0] != 0x30) {
      throw new CertificateException("Attribute certificate is no SEQUENCE");
    }
  }

  /** Returns {contentStart, contentEnd} of the DER element at off (single-byte tags). */
  private static int[] bounds(byte[] b, int off) {
    int len = b[off + 1] & 0xff, start = off + 2;
    if (len > 0x80) {
      int n = len & 0x7f;
      len = 0;
      for (int i = 0; i < n; i++) {
        len = (len << 8) | (b[start++] & 0xff);
      }
    } else if (len == 0x80) {
      throw new IllegalArgumentException("indefinite length");
    }
    if (len < 0 || start + len > b.length) {
      throw new IllegalArgumentException("bad length");
    }
    return new int[] { start, start + len };
  }

  /** Reads one definite-length DER element (tag, length and contents) from the stream. */
  private static byte[] readElement(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(readByte(in));
    int len = readByte(in);
    out.write(len);
    if (len > 0x80) {
      int n = len & 0x7f;
      len = 0;
      for (int i = 0; i < n; i++) {
        int b = readByte(in);
        out.write(b);
        len = (len << 8) | b;
      }
    } else if (len == 0x80) {
      throw new IOException("Indefinite length attribute certificates are not supported");
    }
    byte[] content = in.readNBytes(len);
    if (content.length != len) {
      throw new EOFException();
    }
    out.write(content);
    return out.toByteArray();
  }

  private static int readByte(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException();
    }
    return b;
  }

  /**
   * Returns the version: 2 when the acinfo starts with version INTEGER v2 (1), 1 for the obsolete
   * form without a version (or v1 = 0).
   *
   * @return 1 or 2
   */
  public int getVersion() {
    if (encoded[acinfo[0]] != 0x02) {
      return 1;
    }
    int[] v = bounds(encoded, acinfo[0]);
    return new BigInteger(Arrays.copyOfRange(encoded, v[0], v[1])).intValue() + 1;
  }

  /**
   * Returns the certificate as ASN.1 object.
   *
   * @return the decoded encoding
   * @throws CodingException if the encoding cannot be decoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() {
    return encoded.clone();
  }

  /** Returns the OID of the signature algorithm in dotted form. */
  private String getSigAlgOID() {
    int[] oid = bounds(encoded, sigAlg[0]);
    StringBuilder sb = new StringBuilder();
    long v = 0;
    for (int i = oid[0]; i < oid[1]; i++) {
      v = (v << 7) | (encoded[i] & 0x7f);
      if ((encoded[i] & 0x80) == 0) {
        if (sb.length() == 0) {
          long first = Math.min(v / 40, 2);
          sb.append(first).append('.').append(v - 40 * first);
        } else {
          sb.append('.').append(v);
        }
        v = 0;
      }
    }
    return sb.toString();
  }

  /**
   * Verifies the signature over the acinfo with the given key.
   *
   * @param key the issuer's public key
   */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, Signature.getInstance(getSigAlgOID()));
  }

  /**
   * Verifies the signature over the acinfo with the given key, using the given provider.
   *
   * @param key the issuer's public key
   * @param sigProvider the name of the signature provider
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, Signature.getInstance(getSigAlgOID(), sigProvider));
  }

  private void verify(PublicKey key, Signature signature) throws InvalidKeyException, SignatureException {
    int[] sig = bounds(encoded, sigAlg[1]);
    signature.initVerify(key);
    int start = top[0];
    signature.update(encoded, start, acinfo[1] - start);
    // skip the unused-bits octet of the BIT STRING
    if (!signature.verify(Arrays.copyOfRange(encoded, sig[0] + 1, sig[1]))) {
      throw new SignatureException("Attribute certificate signature does not verify");
    }
  }

  /** Attribute certificates carry no public key: returns null. */
  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return "Attribute certificate v" + getVersion() + " (" + encoded.length + " bytes, signature "
        + getSigAlgOID() + ")";
  }
}
