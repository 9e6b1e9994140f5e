package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

public class CompressedDataStream implements ContentStream {

  public static final ObjectID contentType = ContentInfoStream.compressedDataOid;

  private static boolean debugMode;

  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected int version_ = 0;

  protected AlgorithmID compressionAlgorithm_;
  private InputStreamCompressEngine inputCompressEngine;

  /**
   * Object identifier identifying the inner encapsulated type.
   */
  protected ObjectID encapContentType_;

  /**
   * Content information which contains the actual payload.
   */
  DerInputStream derStream;

  /**
   * Default block size for streamed coding events.
   */
  protected int blockSize_ = 2048;

  EncapsulatedContentInfoStream encapContentInfo;

  protected InputStream inputStream_;

  int mode = IMPLICIT;

  SecurityProvider securityProvider;

  /**
   * Mode passed to the compress engine; set to 1 when decoding.
   */
  int compressMode = 0;

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  protected CompressedDataStream() {
  }

  /**
   * Creates a new CompressedData with default values.
   * 
   * @param encapContentType
   *          The content type of the to be compressed data.
   * @param input
   *          The input stream to read the to be compressed data.
   * @param compressionAlgorithm
   *          The algorithm used for compression.
   * @param mode
   *          The encapsulation mode: IMPLICIT or EXPLICIT.
   */
  public CompressedDataStream(ObjectID encapContentType, InputStream input,
      AlgorithmID compressionAlgorithm, int mode) {
    this();
    if (encapContentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode
          + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
          + " (explicit)");
    }
    encapContentType_ = encapContentType;
    this.mode = mode;
    inputStream_ = input;
    this.compressionAlgorithm_ = (AlgorithmID) compressionAlgorithm.clone();
  }

  /**
   * Creates a new CompressedData by decoding it from an input stream.
   * 
   * @param input
   *          The input stream to read the data from.
   * @exception IOException
   *              If an I/O error occured.
   * @exception CMSParsingException
   *              If the data to decode is malformed.
   */
  public CompressedDataStream(InputStream input) throws IOException, CMSParsingException {
    this();
    decode(input);
  }

  /**
   * Creates a new CompressedData with default values.
   * 
   * @param input
   *          The input stream to read the to be compressed data.
   * @param compressionAlgorithm
   *          The algorithm used for compression.
   * @param mode
   *          The encapsulation mode: IMPLICIT or EXPLICIT.
   */
  public CompressedDataStream(InputStream input,
      AlgorithmID compressionAlgorithm, int mode) {
    this(ObjectID.cms_data, input, compressionAlgorithm, mode);
  }

  /**
   * Decode CompressedData from the given input.
   * 
   * @param input
   *          The input to decode the data from.
   * @exception IOException
   *              If an I/O error occured.
   * @exception CMSParsingException
   *              If the data to decode is malformed.
   */
  public void decode(InputStream input) throws IOException, CMSParsingException {
    // Mode 1 tells the engine to decompress; streams built for encoding leave it at 0 and
    // compress.
    compressMode = 1;
    if (!(input instanceof DerInputStream)) {
      input = new DerInputStream(input);
    }
    DerInputStream compressedContentInfo = ((DerInputStream) input).readSequence();
    // if the caller passed in an OID (tag 6, OBJECT IDENTIFIER), we will read it first
    if (compressedContentInfo.nextTag() == 6) {
      ObjectID readContentType = compressedContentInfo.readObjectID();
      if (!readContentType.equals(contentType)) {
        throw new CMSParsingException("Content type not CompressedData!");
      }
      // The CompressedData sits inside the [0] explicit tag of the ContentInfo.
      derStream = compressedContentInfo.readContextSpecific().readSequence();
    } else {
      // this is the CompressedData
      derStream = compressedContentInfo;
    }
    version_ = derStream.readInteger().intValue();
    compressionAlgorithm_ = new AlgorithmID(derStream);

    // The version and algorithm must be read before the encapsulated content, since parseContent
    // continues from the same DER position.
    parseContent();
  }

  /**
   * @return The block size used while compressing or decompressing.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * @return The algorithm used for compression
   */
  public AlgorithmID getCompressionAlgorithm() {
    return compressionAlgorithm_;
  }

  /**
   * @return The content type for CompressedData.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * @return The encapsulated content type.
   */
  public ObjectID getEncapsulatedContentType() {
    return encapContentType_;
  }

  /**
   * Get the data as an InputStream that reads through the compress engine.
   * The compress engine is initialized if not done yet.
   * 
   * @return An input stream from which the data may be read.
   * @exception IOException 
   *                  If en error occured.
   * @exception NoSuchAlgorithmException 
   *                  If the algorithm used for compression is not supported.
   */
  public InputStream getInputStream() throws NoSuchAlgorithmException, IOException {
    // The engine wraps inputStream_ once only; calling it again would compress or decompress a
    // second time.
    if (inputCompressEngine == null) {
      initInputCompressEngine();
    }
    return inputStream_;
  }

  /**
   * @return The encapsulation mode. One of IMPLICIT or EXPLICIT.
   */
  public int getMode() {
    return mode;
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
    return version_;
  }

  void parseContent() throws IOException, CMSParsingException {
    encapContentInfo = new EncapsulatedContentInfoStream(derStream);
    encapContentType_ = encapContentInfo.getContentType();
    // Content present in the encoding means implicit mode; without it, the data must be supplied
    // later through setInputStream.
    if (encapContentInfo.hasContent()) {
      this.mode = IMPLICIT;
      inputStream_ = encapContentInfo.getContentInputStream();
    } else {
      this.mode = EXPLICIT;
    }
  }

  /**
   * Set the block size to use for streamed coding operations.
   * 
   * @param blockSize
   *          The block size to use for streamed coding operations.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Set the input stream to read data from.
   * 
   * @param input
   *          The input stream to read data from.
   * @exception IOException 
   *                  If en error occured.
   * @exception NoSuchAlgorithmException 
   *                  If the algorithm used for compression is not supported.
   */
  public void setInputStream(InputStream input) throws NoSuchAlgorithmException, IOException {
    inputStream_ = input;
    // The engine is built every time, so calling this after getInputStream or toASN1Object wraps
    // the stream in a second engine.
    initInputCompressEngine();
  }

  /**
   * Set the provider used to get security relevant implementations from.
   * 
   * @param provider
   *          The security provider or null if the current default security
   *          provider should be used.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
  }

  private void initInputCompressEngine() throws NoSuchAlgorithmException {
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    if (inputStream_ == null) {
      throw new NullPointerException("Input data stream not set!");
    }
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    inputCompressEngine = provider.getInputStreamCompressEngine(compressionAlgorithm_,
        inputStream_, compressMode, blockSize_);
    // inputStream_ is replaced by the engine stream, so every later reader sees processed data.
    inputStream_ = inputCompressEngine.getInputStream();

  }

  /**
   * Get the ASN.1 representation of the CompressedData.
   * 
   * @return The ASN.1 representation of the CompressedData.
   * @exception CMSException
   *              If an error occured while creating the ASN.1 representation.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(this.blockSize_);
  }
  
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or a negative value falls back to the configured block size, 2048 by default.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    // Before encoding, any raw input is routed through the compressor so that the encapsulated
    // content holds compressed bytes; parsed input (compressMode 1) is compressed already.
    if ((inputStream_ != null) && (inputCompressEngine == null) && (compressMode == 0)) {
      try {
        initInputCompressEngine();
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }

    if (mode == IMPLICIT) {
      if (inputStream_ == null) {
        throw new NullPointerException("InputStream not set!");
      }
      encapContentInfo = new EncapsulatedContentInfoStream(inputStream_,
          encapContentType_);
      encapContentInfo.setBlockSize(blockSize);
    } else {
      // In explicit mode an existing content info from decoding is kept; only a missing one is
      // made, holding the type alone.
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfoStream(encapContentType_);
        encapContentInfo.setBlockSize(blockSize);
      }
    }

    // Because blockSize is positive at this point, the SEQUENCE always uses indefinite length.
    ConstructedType compressedData = new SEQUENCE(blockSize > 0);
    compressedData.addComponent(new INTEGER(version_));
    if (compressionAlgorithm_.getParameter() == null) {
      // we do not have a parameter -> do not encode as NULL
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }
    compressedData.addComponent(compressionAlgorithm_.toASN1Object());
    compressedData.addComponent(encapContentInfo.toASN1Object());

    return compressedData;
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
    strbuf.append("Version: " + version_ + "\n");
    strbuf.append("compressionAlgorithm: " + compressionAlgorithm_.getName() + "\n");

    strbuf.append("encapContentInfo: " + encapContentInfo);

    return strbuf.toString();
  }

  /**
   * Write the DER representation of the CompressedData to the given output
   * stream.
   * 
   * @param output
   *          The output stream to write to.
   * @exception IOException
   *              If an I/O error occured.
   */
  public void writeTo(OutputStream output) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), output);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the DER representation of the CompressedData to the given output
   * stream.
   * 
   * @param output
   *          The output stream to write to.
   * @param blockSize
   *          The block size to use for streamed output.
   * @exception IOException
   *              If an I/O error occured.
   */
  public void writeTo(OutputStream output, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), output);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
}
