// Stand-in for outside code that can't be had: the ASN.1 encoder/decoder, written on plain Java.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Encodes ASN1Objects (DER, except where a value asks for indefinite length or chunked OCTET
 * STRING segments) and decodes BER.
 */
public class DerCoder {

  private DerCoder() {
  }

  /** Returns the encoding of the given object. */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encodeTo(obj, out);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return out.toByteArray();
  }

  /**
   * Writes the encoding of the given object to the stream. Constructed values marked indefinite
   * are streamed with indefinite length; an OCTET STRING with a block size is written as
   * constructed, indefinite-length segments pulled lazily from its stream.
   */
  public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
    write(obj, out, -1, -1, false);
  }

  /** Decodes the next element from the stream (from the current level of a DerInputStream). */
  public static ASN1Object decode(InputStream in) throws CodingException, IOException {
    DerInputStream d = (in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in);
    return d.readObject();
  }

  /** Decodes an encoded element. */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return decode(new ByteArrayInputStream(encoding));
    } catch (IOException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  private static void write(ASN1Object o, OutputStream out, int cls, int tag, boolean indef)
      throws IOException {
    ASN type = o.getAsnType();
    if (cls < 0) {
      cls = type.getTagClass();
      tag = type.getTag();
    }
    indef |= o.indefiniteLength;
    Vector<ASN1Object> parts = null;
    if (o instanceof CON_SPEC) {
      CON_SPEC cs = (CON_SPEC) o;
      if (cs.decodedParts() != null) {
        parts = cs.decodedParts();
      } else if (cs.encodeContent() == null) {
        if (cs.isImplicitlyTagged()) {
          write(cs.value(), out, cls, tag, indef);
          return;
        }
        parts = new Vector<ASN1Object>();
        parts.addElement(cs.value());
      }
    } else if (o instanceof OCTET_STRING && o.isConstructed()) {
      OCTET_STRING os = (OCTET_STRING) o;
      writeIdentifier(out, cls, true, tag);
      out.write(0x80);
      byte[] buf = new byte[os.getBlockSize()];
      int[] pos = new int[1];
      int n;
      while ((n = os.nextSegment(buf, pos)) != -1) {
        out.write(0x04);
        writeLength(out, n);
        out.write(buf, 0, n);
      }
      out.write(0);
      out.write(0);
      return;
    } else {
      parts = o.parts();
    }
    if (parts == null) {
      byte[] c = o.encodeContent();
      writeIdentifier(out, cls, false, tag);
      writeLength(out, c.length);
      out.write(c);
      return;
    }
    writeIdentifier(out, cls, true, tag);
    if (indef) {
      out.write(0x80);
      for (ASN1Object p : parts) {
        write(p, out, -1, -1, false);
      }
      out.write(0);
      out.write(0);
      return;
    }
    byte[][] enc = new byte[parts.size()][];
    int total = 0;
    for (int i = 0; i < enc.length; i++) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      write(parts.elementAt(i), b, -1, -1, false);
      enc[i] = b.toByteArray();
      total += enc[i].length;
    }
    if (o instanceof SET && ((SET) o).sortEncodings) {
      Arrays.sort(enc, Arrays::compareUnsigned);
    }
    writeLength(out, total);
    for (byte[] e : enc) {
      out.write(e);
    }
  }

  static void writeIdentifier(OutputStream out, int cls, boolean constructed, int tag) {
    try {
      int first = cls | (constructed ? 0x20 : 0);
      if (tag < 31) {
        out.write(first | tag);
        return;
      }
      out.write(first | 0x1F);
      int groups = (32 - Integer.numberOfLeadingZeros(tag) + 6) / 7;
      for (int g = groups - 1; g >= 0; g--) {
        out.write(((tag >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private static void writeLength(OutputStream out, int len) throws IOException {
    if (len < 0x80) {
      out.write(len);
      return;
    }
    int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
    out.write(0x80 | n);
    for (int i = n - 1; i >= 0; i--) {
      out.write(len >>> (8 * i));
    }
  }

  /** Creates the primitive value of the given universal type from its content octets. */
  static ASN1Object createPrimitive(ASN type, byte[] content) throws CodingException {
    return createPrimitive(type.getTagClass(), type.getTag(), content);
  }

  static ASN1Object createPrimitive(int cls, int tag, byte[] c) throws CodingException {
    if (cls == ASN.CONTEXT_SPECIFIC) {
      return new CON_SPEC(tag, null, c);
    }
    if (cls != ASN.UNIVERSAL) {
      return new UNKNOWN(new ASN(tag, "[" + tag + "]", cls), c, null);
    }
    switch (tag) {
      case 2:
        return new INTEGER(c);
      case 4:
        return new OCTET_STRING(c);
      case 5:
        return new NULL();
      case 6:
        return new ObjectID(c);
      case 12:
        return new UTF8String(c);
      case 23:
        return new UTCTime(c);
      case 24:
        return new GeneralizedTime(c);
      default:
        return new UNKNOWN(new ASN(tag, "UNIVERSAL " + tag), c, null);
    }
  }

  static ASN1Object createConstructed(int cls, int tag, Vector<ASN1Object> parts)
      throws CodingException {
    if (cls == ASN.CONTEXT_SPECIFIC) {
      return new CON_SPEC(tag, parts, null);
    }
    if (cls == ASN.UNIVERSAL) {
      if (tag == 16 || tag == 17) {
        ConstructedType t = tag == 16 ? new SEQUENCE() : new SET();
        if (tag == 17) {
          ((SET) t).sortEncodings = false;
        }
        t.components = parts;
        return t;
      }
      if (tag == 4) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ASN1Object p : parts) {
          if (!(p instanceof OCTET_STRING)) {
            throw new CodingException("Segment of constructed OCTET STRING is " + p.getAsnType());
          }
          byte[] v = (byte[]) p.getValue();
          out.write(v, 0, v.length);
        }
        return new OCTET_STRING(out.toByteArray());
      }
    }
    return new UNKNOWN(new ASN(tag, cls == ASN.UNIVERSAL ? "UNIVERSAL " + tag : "[" + tag + "]", cls),
        null, parts);
  }
}
