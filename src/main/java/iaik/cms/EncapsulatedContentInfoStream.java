package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class <code>EncapsulatedContentInfoStream</code> implements the 
 * CMS EncapsulatedContentInfo type in stream mode: a content type
 * followed by an optional content, explicitly tagged [0] and given as
 * an OCTET STRING whose data is supplied from an input stream.
 */
public class EncapsulatedContentInfoStream {
    
    // the content's object identifier
    protected ObjectID contentType_;
  
    // the content data
    protected InputStream contentData_;
    
    /**
     * Chunk size in bytes for streamed OCTET STRING encoding; values of zero or less switch
     * toASN1Object to definite-length encoding.
     */
    protected int blockSize_ = 2048;

    // ***********************************************  constructors **********************************

    /**
     * Constructs an empty <code>EncapsulatedContentInfoStream</code> object.
     */
    protected EncapsulatedContentInfoStream() {      
    }

    /**
     * Creates an initialized object without content.
     *
     * @param  contentType    the type of the content
     */
    public EncapsulatedContentInfoStream(ObjectID contentType) {
        this();
        this.contentType_ = contentType;
        this.contentData_ = null; 
    }
    
    
    /**
     * Public read-in constructor.
     *
     * @param  in the stream to read from
     * @exception IOException if an error occurs when reading from the stream.
     * @exception CMSParsingException if the stream is not formated according to the CMS specification.
     */
    public EncapsulatedContentInfoStream (InputStream in) throws IOException, CMSParsingException {
      this();
      if (in instanceof DerInputStream) 
        decode((DerInputStream) in);
      else
        decode(new DerInputStream(in));
    }  
    
    public EncapsulatedContentInfoStream (InputStream data, ObjectID dataOid) {
        this();
        contentType_ = dataOid;
        contentData_ = data;
    }
    
    // *****************************************  methods ********************************
    
    /**
     * Reads the content type and, if present, the content data from the
     * given stream.<br>
     *
     * @param  inStream the stream to be decoded
     * @exception IOException if an error occurs when reading from the stream.
     * @exception CMSParsingException if the stream is not formated according to the CMS specification.
     */
    protected void decode(DerInputStream inStream) throws IOException, CMSParsingException {
      // read the sequence
      DerInputStream seqIn = inStream.readSequence();
    
      // read contentType
      contentType_ = seqIn.readObjectID();
 
      // The content field is optional, so an exhausted sequence after the content type means no
      // content; callers then see null from getContentInputStream and false from hasContent.
      if (seqIn.nextTag() == -1) {
        contentData_ = null;
        return;
      }
      
      // The [0] wrapper is explicit, so the OCTET STRING keeps its own universal tag inside it and
      // is checked next.
      DerInputStream impIn = seqIn.readContextSpecific();
      
      // 4 is the universal OCTET STRING tag
      if (impIn.nextTag() == 4) {
          // The content is returned as a stream over the OCTET STRING rather than read into
          // memory, so it can only be consumed once.
          contentData_ = Utils.getOctetStringStream(impIn);
      } else {
        throw new CMSParsingException("Next tag no OCTET STRING!");
      }
    }
    
    
   
    /** 
     * Returns the content object of the <code>EncapsulatedContentInfoStream</code>. 
     * @return InputStream that is accociated with this <code>EncapsulatedContentInfoStream</code>.
     */
    public InputStream getContentInputStream() {
        return contentData_;
    }  
    
    /**
     * Returns the content type OID of this <code>EncapsulatedContentInfoStream</code>.
     * 
     * @return the object identifier of the content.
     */
    public ObjectID getContentType() { return contentType_; }
    
    public boolean hasContent() {
        return contentData_ != null;
    }
             
    /**
     * Takes effect on the next toASN1Object or writeTo call; zero or a negative size selects
     * definite-length encoding.
     */
    public void setBlockSize(int size) {
        this.blockSize_ = size;
    }
    
    public ASN1Object toASN1Object() throws CMSException
    {
        // Encoding without a content type is refused; a missing content is allowed and simply
        // leaves out the [0] field.
        if (contentType_ == null) {
            throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. At least the content type must be set!");
        }
        
        // A positive block size selects indefinite-length encoding with the data split into chunks
        // of that size, for example 5000 bytes at 2048 giving chunks of 2048, 2048 and 904; zero
        // or a negative value gives definite-length encoding.
        boolean indefLength = (blockSize_ > 0);
        ConstructedType dest = new SEQUENCE(indefLength);
        
        dest.addComponent(contentType_);        
        
        if (contentData_ != null) {
            OCTET_STRING data;
            if (blockSize_ > 0) {
                data = new OCTET_STRING(contentData_, blockSize_);
            } else {
                data = new OCTET_STRING(contentData_);
            }
            ASN1Object taggedData = new CON_SPEC(0, data);
            // The [0] wrapper takes the same length form as the enclosing SEQUENCE.
            taggedData.setIndefiniteLength(indefLength);
            dest.addComponent(taggedData);
        }
        return dest;
    }
    
    /**
     * Creates a human-readable message of the most imporatant data of 
     * this <code>EncapsulatedContentInfoStream</code> object.<br>
     */
    public String toString() {
      return toString(false);
    }
    
    
    /**
     * Creates a human-readable message of the most imporatant data of 
     * this <code>EncapsulatedContentInfoStream</code> object.<br>
     *
     * @param verbose  a flag indicating wheather all data should be dumpted or not.
     * @return         a human-readable form of the data in this object.
     */
    public String toString(boolean verbose) {
      StringBuffer out = new StringBuffer();
      
      // Throws NullPointerException if no content type has been set.
      out.append("ContentType: " + contentType_.getName() + " \n");
        
      if (contentData_ != null)
        out.append("Content data supplied from input stream.");
      else
        out.append("no content!");
      
      return out.toString();
    }
    
    /**
     * Writes this <code>EncapsulatedContentInfoStream</code> in DER-encoded form to the given output stream.
     * @param out The stream where to write the DER-encoded data.
     * @throws IOException If an I/O error occurs.
     * @throws CMSException If this content info cannot be encoded properly.
     */
    public void writeTo(OutputStream out) throws IOException, CMSException {
        // Encoding reads the content stream, so a second call cannot reproduce the content.
        DerCoder.encodeTo(toASN1Object(), out);
    }
}
