// Stand-in for outside code that can't be had: a streaming BER/DER reader, written on plain Java.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Reads ASN.1 elements one at a time from a stream (BER: definite and indefinite lengths).
 * <p>
 * A DerInputStream reads one level: the stream given to the constructor (ending at its end), or
 * the content of a constructed element handed out by readSequence, readSet or
 * readContextSpecific(), which ends at the element's definite length or its end-of-contents
 * octets. nextTag() gives the tag number of the next element at this level, or -1 at the end of
 * the level; at an indefinite level, seeing the end consumes the end-of-contents octets. Reading
 * the next element at a level first skips what is left unread of the sub-stream handed out
 * before. read() gives the raw octets of this level.
 */
public class DerInputStream extends InputStream {

  private static final long INDEFINITE = -1;
  private static final long UNBOUNDED = -2;

  /** The shared source with its read position. */
  private static final class Source {
    final InputStream in;
    long pos;

    Source(InputStream in) {
      this.in = in;
    }

    int read() throws IOException {
      int b = in.read();
      if (b != -1) {
        pos++;
      }
      return b;
    }

    int read(byte[] b, int off, int len) throws IOException {
      int n = in.read(b, off, len);
      if (n > 0) {
        pos += n;
      }
      return n;
    }

    int readOrFail() throws IOException {
      int b = read();
      if (b == -1) {
        throw new IOException("Unexpected end of ASN.1 data");
      }
      return b;
    }
  }

  /** The identifier and length octets of an element. */
  private static final class Header {
    int cls;
    boolean constructed;
    int tag;
    long length; // -1: indefinite
    byte[] lengthOctets;
    byte[] raw;

    boolean isEOC() {
      return cls == 0 && !constructed && tag == 0 && length == 0;
    }

    byte[] raw() {
      if (raw == null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DerCoder.writeIdentifier(out, cls, constructed, tag);
        out.write(lengthOctets, 0, lengthOctets.length);
        raw = out.toByteArray();
      }
      return raw;
    }
  }

  private final Source src;
  private final long end;
  private boolean ended;
  private Header pending;
  private InputStream child;
  // raw reading through read(): header octets being served, and the walk of an indefinite level
  private byte[] rawBuf;
  private int rawPos;
  private long opaqueLeft;
  private int rawDepth;

  /** Reads elements from the given stream. */
  public DerInputStream(InputStream in) {
    src = new Source(in);
    end = UNBOUNDED;
  }

  private DerInputStream(Source src, long end) {
    this.src = src;
    this.end = end;
  }

  private Header readHeader() throws IOException {
    int b = src.read();
    if (b == -1) {
      return null;
    }
    Header h = new Header();
    h.cls = b & 0xC0;
    h.constructed = (b & 0x20) != 0;
    h.tag = b & 0x1F;
    if (h.tag == 0x1F) {
      int t = 0;
      do {
        b = src.readOrFail();
        t = (t << 7) | (b & 0x7F);
      } while ((b & 0x80) != 0);
      h.tag = t;
    }
    int l = src.readOrFail();
    if (l < 0x80) {
      h.length = l;
      h.lengthOctets = new byte[] { (byte) l };
    } else if (l == 0x80) {
      h.length = -1;
      h.lengthOctets = new byte[] { (byte) l };
    } else {
      int n = l & 0x7F;
      if (n > 8) {
        throw new IOException("ASN.1 length too long");
      }
      h.lengthOctets = new byte[n + 1];
      h.lengthOctets[0] = (byte) l;
      long len = 0;
      for (int i = 1; i <= n; i++) {
        int x = src.readOrFail();
        h.lengthOctets[i] = (byte) x;
        len = (len << 8) | x;
      }
      h.length = len;
    }
    if (h.length < 0 && !h.constructed) {
      throw new IOException("Indefinite length on primitive element");
    }
    return h;
  }

  /** Skips what is left of the sub-stream handed out last. */
  private void finishChild() throws IOException {
    if (child != null) {
      InputStream c = child;
      child = null;
      if (c instanceof DerInputStream) {
        ((DerInputStream) c).skipToEnd();
      } else {
        byte[] buf = new byte[4096];
        while (c.read(buf, 0, buf.length) != -1) {
        }
      }
    }
  }

  private void skipToEnd() throws IOException {
    finishChild();
    if (ended) {
      return;
    }
    if (end >= 0) {
      pending = null;
      skipBytes(end - src.pos);
      ended = true;
      return;
    }
    while (!atEnd()) {
      Header h = take();
      if (h.length >= 0) {
        skipBytes(h.length);
      } else {
        openChild(h).skipToEnd();
        child = null;
      }
    }
  }

  private void skipBytes(long n) throws IOException {
    byte[] buf = new byte[4096];
    while (n > 0) {
      int r = src.read(buf, 0, (int) Math.min(buf.length, n));
      if (r == -1) {
        throw new IOException("Unexpected end of ASN.1 data");
      }
      n -= r;
    }
  }

  /**
   * Tells whether this level has ended, peeking at the next header otherwise. At an indefinite
   * level the end-of-contents octets are consumed.
   */
  private boolean atEnd() throws IOException {
    finishChild();
    if (ended) {
      return true;
    }
    if (pending == null) {
      if (end >= 0 && src.pos >= end) {
        ended = true;
        return true;
      }
      pending = readHeader();
      if (pending == null) {
        if (end != UNBOUNDED) {
          throw new IOException("Unexpected end of ASN.1 data");
        }
        ended = true;
        return true;
      }
    }
    if (pending.isEOC()) {
      if (end == INDEFINITE) {
        pending = null;
        ended = true;
      }
      return true;
    }
    return false;
  }

  private Header take() throws IOException {
    if (atEnd()) {
      throw new IOException("No more ASN.1 elements at this level");
    }
    Header h = pending;
    pending = null;
    return h;
  }

  private Header take(int tag, String what) throws IOException {
    Header h = take();
    if (h.cls != 0 || h.tag != tag) {
      throw new IOException(what + " expected, found tag " + h.tag + " of class " + h.cls);
    }
    return h;
  }

  private DerInputStream openChild(Header h) throws IOException {
    if (!h.constructed) {
      throw new IOException("Constructed element expected, found primitive tag " + h.tag);
    }
    DerInputStream c = new DerInputStream(src, h.length < 0 ? INDEFINITE : src.pos + h.length);
    child = c;
    return c;
  }

  private byte[] readContent(Header h) throws IOException {
    if (h.length > Integer.MAX_VALUE - 16) {
      throw new IOException("ASN.1 element too long");
    }
    byte[] b = new byte[(int) h.length];
    int off = 0;
    while (off < b.length) {
      int n = src.read(b, off, b.length - off);
      if (n == -1) {
        throw new IOException("Unexpected end of ASN.1 data");
      }
      off += n;
    }
    return b;
  }

  /**
   * Returns the tag number of the next element at this level (universal, or the [n] of a
   * context-specific one: see nextIsContextSpecific), or -1 at the end of this level.
   */
  public int nextTag() throws IOException {
    return atEnd() ? -1 : pending.tag;
  }

  /** Tells whether the next element at this level is context-specific. */
  public boolean nextIsContextSpecific() throws IOException {
    return !atEnd() && pending.cls == ASN.CONTEXT_SPECIFIC;
  }

  /** Reads the header of a SEQUENCE and returns a stream over its content. */
  public DerInputStream readSequence() throws IOException {
    return openChild(take(16, "SEQUENCE"));
  }

  /** Reads the header of a SET and returns a stream over its content. */
  public DerInputStream readSet() throws IOException {
    return openChild(take(17, "SET"));
  }

  /** Reads the header of an EXPLICIT [n] and returns a stream over its content. */
  public DerInputStream readContextSpecific() throws IOException {
    Header h = take();
    if (h.cls != ASN.CONTEXT_SPECIFIC) {
      throw new IOException("Context-specific element expected, found tag " + h.tag);
    }
    return openChild(h);
  }

  /**
   * Takes the next element, an IMPLICIT [n], as being of the given universal type, so the next
   * read at this level sees it as that type. Returns n.
   */
  public int readContextSpecific(int underlyingTag) throws IOException {
    if (atEnd() || pending.cls != ASN.CONTEXT_SPECIFIC) {
      throw new IOException("Context-specific element expected");
    }
    int n = pending.tag;
    pending.cls = 0;
    pending.tag = underlyingTag;
    pending.raw = null;
    return n;
  }

  /** Reads an OBJECT IDENTIFIER. */
  public ObjectID readObjectID() throws IOException {
    try {
      return new ObjectID(readContent(take(6, "OBJECT IDENTIFIER")));
    } catch (CodingException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /** Reads an INTEGER. */
  public BigInteger readInteger() throws IOException {
    byte[] c = readContent(take(2, "INTEGER"));
    if (c.length == 0) {
      throw new IOException("Empty INTEGER");
    }
    return new BigInteger(c);
  }

  /** Reads a whole OCTET STRING (joining the segments of a constructed one). */
  public byte[] readOctetString() throws IOException {
    InputStream in = readOctetStringStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf, 0, buf.length)) != -1) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Returns a lazy stream over the content octets of the next OCTET STRING (primitive or
   * constructed). Reading at this level goes on after its end (skipping what is left unread).
   */
  public InputStream readOctetStringStream() throws IOException {
    Header h = take(4, "OCTET STRING");
    DerInputStream level;
    if (h.constructed) {
      level = openChild(h);
    } else {
      level = new DerInputStream(src, src.pos + h.length);
    }
    InputStream s = new OctetStream(level, h.constructed);
    child = s;
    return s;
  }

  /**
   * Consumes the end-of-contents octets of this level if they come next. Does nothing when this
   * level has already ended, is exhausted, or is the outermost one.
   */
  public void readEOC() throws IOException {
    if (end != UNBOUNDED) {
      atEnd();
    }
  }

  /** Reads the next whole element at this level. */
  ASN1Object readObject() throws IOException, CodingException {
    Header h = take();
    if (!h.constructed) {
      return DerCoder.createPrimitive(h.cls, h.tag, readContent(h));
    }
    DerInputStream c = openChild(h);
    Vector<ASN1Object> parts = new Vector<ASN1Object>();
    while (!c.atEnd()) {
      parts.addElement(c.readObject());
    }
    child = null;
    ASN1Object o = DerCoder.createConstructed(h.cls, h.tag, parts);
    o.indefiniteLength = h.length < 0;
    return o;
  }

  /** Reads the raw octets of this level. */
  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
  }

  /**
   * Reads the raw octets of this level: up to its definite end, or, at an indefinite level, up to
   * its end-of-contents octets (which are consumed, not returned).
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    finishChild();
    if (rawBuf == null && pending != null && end != INDEFINITE) {
      rawBuf = pending.raw();
      rawPos = 0;
      pending = null;
    }
    if (rawBuf != null) {
      int n = Math.min(len, rawBuf.length - rawPos);
      System.arraycopy(rawBuf, rawPos, b, off, n);
      rawPos += n;
      if (rawPos == rawBuf.length) {
        rawBuf = null;
      }
      return n;
    }
    if (ended) {
      return -1;
    }
    if (end == INDEFINITE) {
      if (opaqueLeft == 0) {
        // at an element boundary: walk the headers to find this level's end-of-contents
        Header h = pending != null ? pending : readHeader();
        pending = null;
        if (h == null) {
          throw new IOException("Unexpected end of ASN.1 data");
        }
        if (h.isEOC()) {
          if (rawDepth == 0) {
            ended = true;
            return -1;
          }
          rawDepth--;
        } else if (h.length < 0) {
          rawDepth++;
        } else {
          opaqueLeft = h.length;
        }
        rawBuf = h.raw();
        rawPos = 0;
        return read(b, off, len);
      }
      int n = src.read(b, off, (int) Math.min(len, opaqueLeft));
      if (n == -1) {
        throw new IOException("Unexpected end of ASN.1 data");
      }
      opaqueLeft -= n;
      return n;
    }
    if (end >= 0) {
      long left = end - src.pos;
      if (left <= 0) {
        ended = true;
        return -1;
      }
      len = (int) Math.min(len, left);
    }
    int n = src.read(b, off, len);
    if (n == -1 && end != UNBOUNDED) {
      throw new IOException("Unexpected end of ASN.1 data");
    }
    return n;
  }

  /** The content octets of an OCTET STRING, read lazily. */
  private static final class OctetStream extends InputStream {
    private final DerInputStream level;
    private final boolean constructed;
    private InputStream segment;
    private boolean done;

    OctetStream(DerInputStream level, boolean constructed) {
      this.level = level;
      this.constructed = constructed;
    }

    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (done) {
        return -1;
      }
      if (len == 0) {
        return 0;
      }
      if (!constructed) {
        int n = level.read(b, off, len);
        done = n == -1;
        return n;
      }
      while (true) {
        if (segment == null) {
          if (level.atEnd()) {
            done = true;
            return -1;
          }
          segment = level.readOctetStringStream();
        }
        int n = segment.read(b, off, len);
        if (n != -1) {
          return n;
        }
        segment = null;
      }
    }
  }
}
