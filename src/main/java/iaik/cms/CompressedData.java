package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the CMS CompressedData structure.
 */
public class CompressedData extends CompressedDataStream implements Content {

  /** The content; holds the compressed data once <code>compressed</code> is set. */
  private byte[] content;

  /** Whether the content has already been compressed. */
  private boolean compressed;

  /**
   * Constructor for internal use only.
   */
  protected CompressedData () {
    // A non-positive block size means none is set; toASN1Object falls back to this value when
    // given no positive size.
    blockSize_ = -1;
    // While this is false, content holds raw, uncompressed bytes, if any.
    compressed = false;
  }

  /**
   * Constructor for CompressedData content. The mode specifies whether this is
   * a detached structure or not - a detached structure does not contain the 
   * compressed content. If content data is given, it is compressed at this 
   * point.
   * 
   * @param contentType the object identifier (tag) to use for the content.
   * For non-customized data, <code>ObjectID.cms_data</code> may be used.
   * @param content the data to compress (optional for explicit mode)
   * @param compressionAlgorithm the algorithm used for compression
   * @param mode the content handling mode (1 = implicit, 2 = explicit); implicit refers
   * to "contentInfo with content field", explicit to "contentInfo without content field"
   * @exception NoSuchAlgorithmException if the requested compression algorithm is not 
   * supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public CompressedData (ObjectID contentType, byte[] content,
      AlgorithmID compressionAlgorithm, int mode)
      throws NoSuchAlgorithmException, IOException {
    // Delegates with a null security provider.
    this(contentType, content, compressionAlgorithm, mode, null);
  }

  /**
   * Constructor for CompressedData content. The mode specifies whether this is
   * a detached structure or not - a detached structure does not contain the 
   * compressed content. If content data is given, it is compressed at this 
   * point.
   * 
   * @param contentType the object identifier (tag) to use for the content.
   * For non-customized data, <code>ObjectID.cms_data</code> may be used.
   * @param content the data to compress (optional for explicit mode)
   * @param compressionAlgorithm the algorithm used for compression
   * @param mode the content handling mode (1 = implicit, 2 = explicit); implicit refers
   * to "contentInfo with content field", explicit to "contentInfo without content field"
   * @param securityProvider the security provider to use, or null for the default one.
   * @exception NoSuchAlgorithmException if the requested compression algorithm is not 
   * supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public CompressedData (ObjectID contentType, byte[] content,
      AlgorithmID compressionAlgorithm, int mode, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, IOException {
    // Resets the block size and the compressed flag before the arguments are checked.
    this();
    
    if (contentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    // Mode 1 (implicit) carries the content inside the structure; mode 2 (explicit) leaves it
    // detached.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: "
        + mode + "! Expected " + IMPLICIT
        + " (implicit) or " + EXPLICIT
        + " (explicit)");
    }
    this.encapContentType_ = contentType;
    this.mode = mode;
    this.securityProvider = securityProvider;
    // The algorithm is cloned because toASN1Object may change how absent parameters are encoded on
    // the stored object, and the caller's object must not be touched.
    this.compressionAlgorithm_ = (AlgorithmID)compressionAlgorithm.clone();
    
    if (content != null) {
      // The copy keeps the caller's array untouched, since compression replaces this field.
      this.content = content.clone();
      // Compression happens now, so an unsupported algorithm fails in the constructor.
      initInputCompressEngine();
      compressed = true;
    }
    
  }

  /**
   * Construct a CompressedData from the passed input stream. After construction,
   * the parsing is complete.
   * 
   * @param in the input stream to read from.
   * @exception IOException if an input/output error occurs or if the input
   * stream is not available.
   * @exception CMSParsingException if the input stream does not contain valid CMS
   * compressed data.
   */
  public CompressedData (InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Constructor for CompressedData content of type data. The content data
   * will be directly compressed at this point. 
   * 
   * @param content the byte array to compress.
   * @param compressionAlgorithm the algorithm used for compression.
   * @param mode the content handling mode (1 = implicit, 2 = explicit); implicit refers
   * to "contentInfo with content field", explicit to "contentInfo without content field".
   * @exception NoSuchAlgorithmException if the requested compression algorithm 
   * is not supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public CompressedData (byte[] content, AlgorithmID compressionAlgorithm,
      int mode) throws NoSuchAlgorithmException, IOException {
    this(ObjectID.cms_data, content, compressionAlgorithm, mode, null);
  }

  /**
   * Compresses the content with the compression algorithm, using the set
   * security provider or the default one.
   * 
   * @exception IOException if a I/O error occurred.
   * @exception NoSuchAlgorithmException if a specified algorithm is not supported.
   */
  private void initInputCompressEngine() throws NoSuchAlgorithmException, 
    IOException {

    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    
    if (content == null) {
      throw new NullPointerException("Input data not set!");
    }

    // The inherited provider is used if set; otherwise the default provider is used.
    SecurityProvider prov = securityProvider != null ? securityProvider
        : SecurityProvider.getSecurityProvider();
    // The content is replaced in place by its compressed form. Running this twice would compress
    // twice, which is why callers set the compressed flag.
    content = prov.compress(compressionAlgorithm_, content, compressMode);
  }

  /**
   * Read the passed ASN.1 DER encoded structure and initialize this
   * object from the data contained in that structure.
   *
   * @param object the ASN.1 object to be parsed.
   * @exception CMSParsingException if parsing of the given ASN.1 object fails.
   */
  public void decode (ASN1Object object) throws CMSParsingException {

    try {
      // The object is re-encoded to DER and parsed by the stream decoder, so both decode paths
      // share one parser.
      this.decode(new ByteArrayInputStream(DerCoder.encode(object)));
    }
    catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
    
  }

  /**
   * Returns the compressed content; <code>null</code> for
   * "detached" content (explicit mode). If the content has not been
   * compressed yet, it is compressed and stored.
   *
   * @return the compressed content.
   * @exception NoSuchAlgorithmException if the requested algorithm is not 
   * supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public byte[] getContent () throws NoSuchAlgorithmException, IOException {
    
    // Compression runs at most once; later calls return the stored bytes. This returns null for
    // detached content.
    if (!compressed && content != null) {
      initInputCompressEngine();
      compressed = true;
    }
    return content;
  }

  /**
   * Converts the compressed data object to a byte array.
   *
   * @return the DER encoded compressed data object.
   * @exception CMSException if the data can not be encoded.
   */
  public byte[] getEncoded () throws CMSException {

    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bout);
      return bout.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns the compressed content as input stream. If the content has not
   * been compressed yet, it is compressed and stored.
   *
   * @return an input stream containing the compressed content, or 
   * <code>null</code> if no content is present.
   * @exception NoSuchAlgorithmException if the requested algorithm is not
   * supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public InputStream getInputStream () throws NoSuchAlgorithmException,
      IOException {

    ByteArrayInputStream result = null;
    // Called only for its side effect of compressing the content on first use.
    getContent();
    if (content != null) {
      result = new ByteArrayInputStream(content);
    }  
    return result;
  }

  /**
   * Parses the encapsulated content info and sets the mode depending
   * on whether content is present.
   * 
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if an encapsulated data structure cannot be parsed.
   */
  void parseContent() throws IOException, CMSParsingException {
    
    encapContentInfo = new EncapsulatedContentInfo(derStream);
    encapContentType_ = encapContentInfo.getContentType();
    // The mode follows the parsed data: content present gives 1, absent gives 2.
    if (encapContentInfo.hasContent()) {
      this.mode = IMPLICIT;
      content = ((EncapsulatedContentInfo)encapContentInfo).getContent();
    }
    else { 
      this.mode = EXPLICIT;
    }    
  }
  
  /**
   * Set the content to compress. The data will be directly compressed at this 
   * point. The CompressedData will be ready for being written to an output stream. 
   *  
   * @param content the content to compress. Set to <code>null</code>, if
   * contained content is "detached" (explicit mode).
   * @exception NoSuchAlgorithmException if the requested algorithm 
   * is not supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public void setContent (byte[] content) throws NoSuchAlgorithmException,
      IOException {

    // null makes the content detached; the mode and the compressed flag are left unchanged.
    if (content == null) {
      this.content = null;
    }
    else {
      this.content = content.clone();
      initInputCompressEngine();
      compressed = true;
    }
  }

  /**
   * Set the content to compress as input stream. The data will be directly 
   * compressed at this point. The CompressedData will be ready for being 
   * written to an output stream.  
   * 
   * @param in the input stream to read from.
   * @exception NoSuchAlgorithmException if the requested algorithm 
   * is not supported by the current security provider.
   * @exception IOException if an I/O error occurs.
   */
  public void setInputStream (InputStream in) throws NoSuchAlgorithmException,
      IOException {

    // A null stream is ignored, so the previous content stays.
    if (in != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(); 
      // The whole stream is read into memory before compression.
      Utils.copyStream(in, out, null);      
      this.content = out.toByteArray();
      initInputCompressEngine();
      compressed = true;
    }
  }

  // ASN1Object
  
  /**
   * Returns ASN.1 object representation of this object.
   * 
   * @param blockSize the block size; if not positive, the set block size is used.
   * @return the compressed data object as ASN.1.
   * @exception CMSException if parsing of the internal data into an ASN.1 
   * object fails.
   */
  protected ASN1Object toASN1Object (int blockSize) throws CMSException {    
    
    // For example, toASN1Object(0) with the default block size of -1 keeps -1.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    
    if (compressionAlgorithm_ == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
    
    // Implicit mode requires content and compresses it here if that has not happened yet;
    // parsed content (compressMode 1) is compressed already.
    if (mode == IMPLICIT) { 
      if (content == null) {
        throw new NullPointerException("Content data not set!");
      }
      if (!compressed && compressMode == 0) {
        try {
          initInputCompressEngine();
        }
        catch (Exception ex) {
          throw new CMSException("Error compressing content: " + ex.toString());
        }
        compressed = true;
      }
      // A new EncapsulatedContentInfo is built on each call, so content set later is included;
      // parsed content keeps the one it came in, with the compressed octets even once read.
      if (compressMode == 0) {
        encapContentInfo = new EncapsulatedContentInfo(content, encapContentType_);   
      }
      encapContentInfo.setBlockSize(blockSize);
    }
    else {
      // In explicit mode a decoded EncapsulatedContentInfo is reused; otherwise one carrying only
      // the type is built.
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfo(encapContentType_);
      }
    }
    
    /* CompressedData ::= SEQUENCE {
      version CMSVersion,
      compressionAlgorithm AlgorithmIdentifier,
      encapContentInfo EncapsulatedContentInfo
    } */
    
    ConstructedType compressedDataSeq = new SEQUENCE(blockSize > 0);
    
    compressedDataSeq.addComponent(new INTEGER(version_));
    // Absent parameters are omitted rather than written as NULL. This changes the stored algorithm
    // ID, which is a clone in the constructors.
    if (compressionAlgorithm_.getParameter() == null) {
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }
    compressedDataSeq.addComponent(compressionAlgorithm_.toASN1Object());
    compressedDataSeq.addComponent(encapContentInfo.toASN1Object());
    
    return compressedDataSeq;
  }
}
