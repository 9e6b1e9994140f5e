package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream to write ASN.1 DER encoded content items to.
 * It assumes the following structure (constructed encoding, indefinite length):
 * <pre>
 *  SEQUENCE {
 *    ContentType,
 *    CON_SPEC(0, content) {
 *    }
 *  }
 * </pre>
 */
public class ContentInfoOutputStream extends OutputStream {

  private OutputStream outputStream;
  private boolean headerWritten;
  private ObjectID contentType;
  private boolean passThroughClose = true;
  
  
  private ContentInfoOutputStream() {
  }

  /**
   * Create a ContentInfoOutputStream to write content items of the
   * given content type to the given output stream.
   * 
   * @param contentType the content type of the created stream.
   * @param output the <code>OutputStream</code> to write the
   * encoded data to.
   */
  public ContentInfoOutputStream(ObjectID contentType, OutputStream output) {
    this();
    this.outputStream = output;
    this.contentType = contentType;
  }
  
  /**
   * Close this stream. Writes the header if not yet written and the
   * end-of-contents octets.
   *
   * @exception IOException if an I/O error occured.
   */
  public void close() throws IOException {
    // The header is written even when nothing was written, so an empty stream still closes with
    // complete, matched tags.
    this.writeHeader();
    //write 2 end-of-contents
    byte[] eoc = new byte[2];
    // Two pairs of zero bytes close the [0] tag and the outer SEQUENCE, in that order; both were
    // opened with indefinite length.
    this.outputStream.write(eoc);
    this.outputStream.write(eoc);
    // When this is false, the target stays open after the end-of-contents bytes so more data can
    // follow.
    if (this.passThroughClose) {
      this.outputStream.close();
    }
  }
  
  private void writeHeader() throws IOException {
    // The header comes before the first content byte and is written only once.
    if (!this.headerWritten) {
      //we have to write an indefinite length sequence
      this.outputStream.write(new byte[] {(byte)0x30, (byte)0x80});
      //Write the content type
      this.outputStream.write(DerCoder.encode(this.contentType));
      // write the inner indefinite length context specific tag
      this.outputStream.write(new byte[] {(byte)0xA0, (byte)0x80});
      this.headerWritten = true;
    }
  }
  
  /**
   * Flush this stream.
   *
   * @exception IOException if an I/O error occured.
   */
  public void flush() throws IOException {
    this.writeHeader();
    this.outputStream.flush();
  }
  
  /**
   * The ObjectId of the content type of this stream.
   * 
   * @return the content type of this output stream
   */
  public ObjectID getContentType() {
    return this.contentType;
  }
  
  /**
   * Determine if the close method shall pass through to the target OutputStream. 
   * If true, the close method of the target byte stream will be called after
   * the end-of-contents octets have been written. True is default.
   *
   * @return whether close is passed through.
   */
  public boolean isPassThroughClose() {
    return this.passThroughClose;
  }
  
  
  /**
   * Sets the passThroughClose.
   *
   * @param passThrough a boolean flag stating whether to pass through close methods.
   * @see #isPassThroughClose
   */
  public void setPassThroughClose(boolean passThrough) {
    this.passThroughClose = passThrough;
  }
  /**
   * Overriden method from OutputStream.
   * Returns a String containing the name of the content type.
   * 
   * @return the stream description
   */
  public String toString() {
    return "ContentType: "+this.contentType.getName();
  }


  /**
   * Write one byte.
   * 
   * @param b the byte to be written.
   * @throws IOException if an error occured during data writing.
   */
  public void write(int b) throws IOException {
    // Only the low eight bits of the int are written.
    this.write(new byte[] {(byte)(b & 0XFF) }, 0, 1);
  }
  
  /**
   * Write an array of bytes.
   * @param b the data to be written.
   * @throws IOException if an error occured during data writing.
   */
  public void write(byte[] b) throws IOException {
    this.write(b,0,b.length);
  }

  /**
   * Write an array of bytes, starting at a given offset.
   * @param b the data to be written.
   * @param offset where the to be written data starts in the given array.
   * @param length how many bytes shall be written.
   * @throws IOException if an error occurred during data writing or this stream has not
   * been correctly initialized
   */
  public void write(byte[] b, int offset, int length) throws IOException {
    this.writeHeader();
    // Content bytes are passed through unchanged; they must already be valid encodings that fit
    // inside the [0] tag.
    this.outputStream.write(b, offset, length);
  }
}
