package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

public class CompressedDataOutputStream extends OutputStream {

  private static boolean debugMode;
  private int version = 0;
  private AlgorithmID compressionAlgorithm;
  private OutputStreamCompressEngine compressEngine;
  /**
   * Content type of payload.
   */
  private ObjectID contentType;
  /**
   * Output to write data.
   */
  private OutputStream outputStream;
  /**
   * Stream the content data is written through.
   */
  private OutputStream dataOutputStream;
  /**
   * If not null this provider is used to return necessary security relevant
   * instance.
   */
  private SecurityProvider securityProvider;
  /**
   * True if header has already been written.
   */
  private boolean headerWritten;

  /**
   * Nothing in this class changes this flag, so close always closes the underlying stream.
   */
  private boolean passThroughClose = true;

  private boolean closed;

  static {
    // The flag starts false and is ANDed here, so it stays false whatever DebugCMS reports.
    debugMode = DebugCMS.getDebugMode() && debugMode;

  }

  private CompressedDataOutputStream() {
  }

  /**
   * Creates new compressed data output stream.
   * 
   * @param cType
   *          The content type of the payload.
   * @param output
   *          The output stream to write the CompressedData to.
   * @param compressionAlgorithm
   *          The algorithm to use for compression.
   */
  public CompressedDataOutputStream(final ObjectID cType,
      OutputStream output, AlgorithmID compressionAlgorithm) {
    this();
    if (cType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    contentType = cType;
    outputStream = output;
    // Content bytes are written through this wrapper; the header and end-of-contents bytes go
    // straight to output.
    this.dataOutputStream = new DataOutputStream(output, false);
    // The algorithm is cloned so later changes by the caller do not alter this stream.
    this.compressionAlgorithm = (AlgorithmID) compressionAlgorithm.clone();
  }

  /**
   * Creates new compressed data output stream.
   * 
   * @param output
   *          The output stream to write the CompressedData to.
   * @param compressionAlgorithm
   *          The algorithm to use for compression.
   */
  public CompressedDataOutputStream(OutputStream output,
      AlgorithmID compressionAlgorithm) {
    this(ObjectID.cms_data, output, compressionAlgorithm);
  }

  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Close this stream.
   * 
   * @exception IOException
   *              If an I/O error occured.
   */
  public void close() throws IOException {
    // A second close does nothing rather than writing the end-of-contents bytes again.
    if (closed) {
      return;
    }
    closed = true;
    // Writing the header here means closing a stream with nothing written still yields a complete
    // structure, with the engine set up for blocks of -1.
    writeHeader(-1);
    // Closing the engine stream first lets the compressor emit its remaining output before the
    // end-of-contents bytes follow it.
    dataOutputStream.close();
    // we need to write out 6 null bytes for the 3 End-of-Contents.
    outputStream.write(new byte[2]);
    // Three pairs of two zero bytes close the three indefinite-length encodings opened by
    // writeHeader: the [0] tag, the inner SEQUENCE and the outer SEQUENCE.
    outputStream.write(new byte[2]);
    outputStream.write(new byte[2]);
    if (passThroughClose) {
      outputStream.close();
    }
  }

  private void writeHeader(int blockSize) throws IOException {
    // The engine is created lazily, and its block size comes from whichever call arrives first:
    // 4096 from flush, the array length from write, or -1 from close.
    if (compressEngine == null) {
      // compress engine not initialized yet -> init now.
      try {
        initCompressEngine(blockSize);
      } catch (NoSuchAlgorithmException e) {
        throw new IOException("Compressin algorithm not supported: "
            + e.toString());
      }
    }
    // The header goes out once, before any compressed byte, so that engine output always follows
    // the opening tags.
    if (!headerWritten) {
      /*
       * write out SEQUENCE { version, algorithm, SEQUENCE { oid, [0] { ... } } }
       */
      outputStream.write(new byte[] { (byte) 0x30, (byte) 0x80 }); // Sequence,
      // indefinite
      // length.
      outputStream.write(DerCoder.encode(new INTEGER(version)));
      outputStream.write(DerCoder.encode(compressionAlgorithm
          .toASN1Object()));

      outputStream.write(new byte[] { (byte) 0x30, (byte) 0x80 }); // Sequence,
      // indefinite
      // length.
      outputStream.write(DerCoder.encode(contentType));
      outputStream.write(new byte[] { (byte) 0xa0, (byte) 0x80 }); // Context
      // tagged,
      // indefinite
      // length.
      headerWritten = true;
    }
  }

  /**
   * Flush this stream.
   * 
   * @exception IOException
   *              If an I/O error occured.
   */
  public void flush() throws IOException {
    checkNotClosed();
    writeHeader(4096);
    dataOutputStream.flush();
  }

  /**
   * Get the provider currently used to get security relevant implementations
   * from.
   * 
   * @return The security provider or null if the current default security
   *         provider is used.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * @return The version for this compressed data.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Set the provider used to get security relevant implementations from.
   * 
   * @param provider
   *          provider The security provider or null if the current default
   *          security provider should be used.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
  }

  private void initCompressEngine(int blockSize) throws NoSuchAlgorithmException {
    if (compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (outputStream == null) {
      throw new NullPointerException("Output data stream not set!");
    }
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    compressEngine = provider.getOutputStreamCompressEngine(compressionAlgorithm,
        dataOutputStream,  blockSize);
    // From here on the content goes through the compressor, which wraps the raw DataOutputStream.
    dataOutputStream = compressEngine.getOutputStream();

  }

  /**
   * Return a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Return a string representation of this object.
   * 
   * @param digested
   *          Not used.
   * @return A string representation of this object.
   */
  public String toString(final boolean digested) {
    StringBuffer strbuf = new StringBuffer();
    strbuf.append("Version: " + version + "\n");
    strbuf.append("compressionAlgorithm: " + compressionAlgorithm.getName() + "\n"
        );

    strbuf.append("EncapsulatedContentInfo: {\n");
    Utils.printIndented("ContentType: " + contentType.getName()
        + ", content included", true, strbuf);
    strbuf.append("\n}\n");

    return strbuf.toString();
  }

  /**
   * Write a single byte to this stream.
   * 
   * @param charToWrite
   *          The byte to write.
   * @exception IOException
   *              If an I/O error occured.
   */
  public void write(int charToWrite) throws IOException {
    checkNotClosed();
    // Only the low eight bits of the int are kept, as OutputStream requires.
    write(new byte[] { (byte) (charToWrite & 0xFF) }, 0, 1);
  }

  /**
   * Write the given bytes to this stream.
   * 
   * @param dataToWrite
   *          The data to write.
   * @exception IOException
   *              If an I/O error occured.
   */
  public void write(byte[] dataToWrite) throws IOException {
    write(dataToWrite, 0, dataToWrite.length);
  }

  /**
   * Write len bytes from the given byte array starting at off to this stream.
   * 
   * @param dataToWrite
   *          The data to write.
   * @param off
   *          The offset from which to start writing.
   * @param len
   *          The amount of data to write.
   * @exception IOException
   *              If an I/O error occured.
   */
  public void write(byte[] dataToWrite, int off, int len) throws IOException {
    if (dataToWrite == null) {
      throw new NullPointerException("May not write null data.");
    }
    checkNotClosed();
    // The block size passed is the whole array length, not len, so a large array with a small len
    // still sizes the engine by the array.
    writeHeader(dataToWrite.length);
    dataOutputStream.write(dataToWrite, off, len);
  }
}
