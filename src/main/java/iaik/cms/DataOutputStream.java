package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides an {@link OutputStream} that can be used to store an
 * indefinite number of bytes inside an OCTET STRING. The octet strings
 * header does not have to know the bytes length in advance. The header
 * is written on the first write, flush or close.
 */
public class DataOutputStream extends OutputStream {

  /**
   * The target stream to write to.
   */
  private OutputStream out;


  /**
   * Has the encoded content header been written.
   */
  private boolean headerWritten;


  /**
   * Should out be closed when this DataOutputStream is closed.
   */
  private boolean closeOut;


  /**
   * If this stream should be contained within a CON_SPEC, this field is >= 0
   * and specifies the tag number of that CON_SPEC, otherwise its value is -1.
   */
  private int conSpecTag;

  /**
   * If true, the CON_SPEC directly holds the octet string chunks and only one
   * end of contents is written on close.
   */
  private boolean shortEndOfContents;

  /**
   * Constructs a DataOutputStream with the given underlying output stream. The
   * underlying stream will be closed together with this one.
   *
   * @param out The target stream to write to.
   */
  public DataOutputStream(OutputStream out) {
    // -1 means no context-specific wrapper; only the constructed OCTET STRING header is written.
    this(out, true, -1, false);
  }


  /**
   * Constructs a DataOutputStream with the given underlying output stream.
   *
   * @param out The target stream to write to.
   * @param closeOut If true, out will be closed, when this DataOutputStream is closed.
   */
  public DataOutputStream(OutputStream out, boolean closeOut) {
    this(out, closeOut, -1, false);
  }


  /**
   * Constructs a DataOutputStream with the given underlying output stream.
   *
   * @param out The target stream to write to.
   * @param closeOut If true, out will be closed, when this DataOutputStream is closed.
   * @param conSpecTag If the output of this stream is contained within
   *                      a CON_SPEC, this field has to contain the tag number of that
   *                      CON_SPEC. Otherwise, it has to be -1.
   * @param shortEndOfContents If true, only one end of contents is written on close.
   */
  DataOutputStream(OutputStream out, boolean closeOut, int conSpecTag,
                   boolean shortEndOfContents) {
    this.out = out;
    this.closeOut = closeOut;
    this.conSpecTag = conSpecTag;
    this.shortEndOfContents = shortEndOfContents;
  }


  /**
   * Writes the header if not done yet, terminates the encoding with end of
   * contents octets and (if set so) closes the target stream.
   *
   * @exception IOException If an I/O error occurs.
   */
  public void close() throws IOException {
    // Writing the header first makes close on a stream with no data still produce a valid, empty
    // constructed OCTET STRING.
    writeHeader();
    // end of contents of the octet string
    out.write(new byte[2]);
    // if contained within a CON_SPEC, also
    // write out the end of contents of the CON_SPEC
    if ((conSpecTag >= 0) && (!shortEndOfContents)) {
      // With the full form there are two open indefinite lengths, the [n] and the inner OCTET
      // STRING, so two end-of-contents pairs are needed.
      out.write(new byte[2]);
    }
    if (closeOut)
      out.close();
  }


  /**
   * Internal method that writes the header for the outer content of this stream.
   *
   * @exception IOException If an I/O error occurs.
   */
  private void writeHeader() throws IOException {

    if (!headerWritten) {
      headerWritten = true;

      int identifierOctet = 0;
      if (conSpecTag < 0) {
        // -1 designates no CON_SPEC
        identifierOctet = -1;
      } else {

        // Tag numbers 0 to 30 fit into the low five bits of the identifier octet; 31 and above
        // need the high tag number form.
        if (conSpecTag <= 30) {
          // tag number fits into the identifier octet
          identifierOctet |= conSpecTag;
        } else {
          // high tag number form: set the low 5 bits to 1 and
          // write the tag number as additional octets
          identifierOctet |= 0x1F;
        }

        // constructed context specific class
        identifierOctet |= 0xA0;
      }

      // without CON_SPEC write a constructed octet string of indefinite length,
      // otherwise write the CON_SPEC header first
      if (identifierOctet == -1) {
        // 0x24 is a constructed OCTET STRING and 0x80 is indefinite length, so the chunks can
        // follow without a known total.
        out.write(new byte[] {(byte)0x24,
                              (byte)0x80});
      } else {

        int tagNumber = conSpecTag;
        if (tagNumber > 30) {
          // high tag number form
          out.write(identifierOctet);
          // Base-128 tag number, most significant group first, with the continuation bit set on
          // all but the last octet; for 200 this writes 0x81 0x48. Five octets hold any
          // non-negative int.
          byte encodedTag[] = new byte[5];
          int i = encodedTag.length;
          while (tagNumber != 0) {
            encodedTag[--i] = (byte)((tagNumber & 0x7F) | 0x80);
            tagNumber >>>= 7;
          }
          encodedTag[encodedTag.length - 1] &= 0x7F;
          out.write(encodedTag, i, encodedTag.length - i);
        } else
            out.write(identifierOctet);

        if (shortEndOfContents) {
          // Short form: the [n] wraps the chunks directly, so close writes only one
          // end-of-contents.
          out.write(new byte[] { (byte)0x80 });
        } else {

          out.write(new byte[] {(byte)0x80, // indefinite length for the content of the CON_SPEC
                                (byte)0x24, // next token now is another octet string
                                (byte)0x80  // with indefinite length
                                });
        }
      }
    }
  }


  /**
   * Writes the header if not done yet and flushes the target stream.
   *
   * @exception IOException If an I/O error occurs.
   */
  public void flush() throws IOException {
    writeHeader();
    out.flush();
  }


  /**
   * Writes a single byte. Calls {@link #write(byte[], int, int) write(block, 0, 1)}.
   *
   * @param b The byte to write.
   * @exception IOException If an I/O error occurs.
   */
  public void write(int b) throws IOException {
    write(new byte[] {(byte)(b & 0xFF)}, 0, 1);
  }


  /**
   * Calls {@link #write(byte[], int, int) write(block, 0, block.length)}.
   *
   * @param block The block to write.
   * @exception IOException If an I/O error occurs.
   */
  public void write(byte block[]) throws IOException {
    write(block, 0, block.length);
  }


  /**
   * Writes one block of data as an OCTET STRING.
   *
   * @param block The block to write.
   * @param offset The offset in the block where the data should start.
   * @param length The number of bytes of data to write.
   * @exception IOException If an error occurs.
   */
  public void write(byte block[], int offset, int length) throws IOException {

    writeHeader();
    // Empty writes produce no chunk, because a zero-length primitive chunk would add nothing.
    if (length > 0) {
      out.write(0x04); // OCTET STRING token
      // now write the length to out
      if (length < 0 || length > 127) {
        byte[] encodedLen = new byte[5];
        int j = 1;
        for (int i = 3; i>=0; i--) {
          byte b = (byte)(length >>> (i * 8));
          if (b != 0 || j != 1)
            encodedLen[j ++] = b;
        }
        encodedLen[0] = (byte)(0x80 | (j - 1));
        out.write(encodedLen, 0, j);
      } else
        out.write((byte)length);
      out.write(block, offset, length);
    }
  }

}
