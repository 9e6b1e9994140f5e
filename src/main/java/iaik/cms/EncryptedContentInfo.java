package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Class EncryptedContentInfo implements the 
 * ASN.1 CMS EncryptedContentInfo type as defined in [CMS]:
 * <pre>  
 *   EncryptedContentInfo ::= SEQUENCE {
 *     contentType ObjectID,
 *     contentEncryptionAlgorithm AlgorithmIdentifier,
 *     encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL }  
 * </pre>
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {
    
    /**
     * The encrypted content in encrypted form.
     */
    private byte[] encryptedContent;


	/**
	 * Creates an empty EncrpytedContentInfo object.
	 */
	protected EncryptedContentInfo() {
		super();
        // A negative block size makes this byte array form encode with definite lengths and a
        // plain OCTET STRING, unless setBlockSize is called later.
        blockSize_ = -1;
	}	
	
    /**
     * Creates an initalized object.
     * @param contentType the type of the content
     * @param contentEncryptionAlgorithm the encryption algorithm to be used
     */
    public EncryptedContentInfo(ObjectID contentType,
            AlgorithmID contentEncryptionAlgorithm) {
        this();
        contentType_ 				= contentType;
        contentEncryptionAlgorithm_	= contentEncryptionAlgorithm;
    }	
	
    /**
	 * Creates an initialized object with a content value.
	 * @param contentType the type of the content
	 * @param value the encrypted content data
	 */
	public EncryptedContentInfo(ObjectID contentType, byte[] value) {
		this();
        // The input is cloned so later changes to the caller's array do not alter this object; a
        // null value throws NullPointerException.
        encryptedContent = value.clone();
        contentType_     = contentType;
	}
    
	
	/**
	 * Creates an initialized object by reading the specified ASN.1 object.
	 * @param asn the ASN.1 representation of an encrypted content info object
	 * @exception CMSParsingException if a parsing error occurs.
	 */
	public EncryptedContentInfo(ASN1Object asn) throws CMSParsingException {
		this();
		decode(asn);
	}	
	
	/**
	 * Public read-in constructor.
	 * @param in the stream to read from
	 * @exception IOException if an error occurs when reading from the stream.
     * @exception CMSParsingException if a parsing error occurs.
	 */
    public EncryptedContentInfo(InputStream in)
        throws IOException, CMSParsingException {
		this();
		decode(in);
	}  
	
	// ************************************ public methods ************************************
	
	
	/**
	 * Decodes the data of the given <code>ASN1Object</code> as an <code>EncryptedContentInfo</code> structure.
     * @param encCI The <code>ASN1Object</code> to be decoded.
     * @throws CMSParsingException If decoding fails for some reason.
	 */
    public void decode(ASN1Object encCI) throws CMSParsingException {
        if (encCI == null) {
            throw new CMSParsingException("Cannot decode a null object!");
        }
        
        if (!encCI.isA(ASN.SEQUENCE)) {
            throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid ASN.1 type " +
                encCI.getAsnType() + ". Expected SEQUENCE!");
        }

        try {  
          int count = encCI.countComponents();
          // Content type and algorithm are mandatory and the encrypted content is optional, so
          // only two or three components are accepted.
          if (count < 2 || count > 3) {
              throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid number of components (" + count + ")");
          }
          
          //parse content type
          ASN1Object curComp = encCI.getComponentAt(0);
          if (!curComp.isA(ASN.ObjectID)) {
              throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentType component " +
                  curComp.getAsnType() + ". Expected ObjectID!");
          }
          this.contentType_ = (ObjectID)curComp;
          
          //parse content encryption algorithm
          curComp = encCI.getComponentAt(1);
          if (!curComp.isA(ASN.SEQUENCE)) {
              throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentEncryptionAlgorithm component " +
                  curComp.getAsnType() + ". Expected ObjectID!");
          }
          this.contentEncryptionAlgorithm_ = new AlgorithmID(curComp);
          
          //now the encrypted content (CON SPEC!)
          if (count == 3) {
            curComp = encCI.getComponentAt(2);              
            if (!curComp.isA(ASN.CON_SPEC)) {
                throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid encryptedContent component " +
                    curComp.getAsnType() + ". Expected ConSpec!");
            }
            ((CON_SPEC)curComp).forceImplicitlyTagged(ASN.OCTET_STRING);
            // getWholeValue joins the segments of a constructed OCTET STRING into one array, so
            // chunked and single encodings decode to the same bytes.
            this.encryptedContent = ((OCTET_STRING)curComp.getValue()).getWholeValue();
          }
        } catch (CodingException e) {
          throw new CMSParsingException("Error parsing EncrypedContentInfo: " + e.toString());
        } catch (IOException ex) {
          throw new CMSParsingException("Error parsing encrypted content: " + ex.toString());
        }
    }
    
    /**
     * Stream counterpart of decode for the optional last field; when the stream holds no more
     * elements the content stays null.
     */
    void parseContent(DerInputStream inStream) throws IOException, CMSParsingException {
        // must check for the optional encrypted Content field
        if (inStream.nextTag() != -1) {
                // implicitly tagged [0] with OCTET STRING (tag 4) as the underlying type
                if (inStream.readContextSpecific(4) != 0) {
                        throw new IOException("Error parsing encrypted content!");
                }
                try {
                        // The OCTET STRING is decoded whole into memory, unlike the streaming base
                        // class.
                        this.encryptedContent = ((OCTET_STRING)DerCoder.decode(inStream)).getWholeValue();      
                } catch (CodingException e) {
                        throw new CMSParsingException("Error parsing content: " + e.toString());
                }
        }
    }
	
	/**
	 * Return the encrypted content data or null if encrypted content field was not present.
	 */
	public byte[] getContent() {
		return this.encryptedContent;
	}
	
	
    /**
     * Returns the DER-encoded form of this ContentInfo object.
     * @return The encoded form of this object.
     * @throws CMSException If encoding fails.
     */
    public byte[] getEncoded() throws CMSException {
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DerCoder.encodeTo(toASN1Object(), bOut);
            return bOut.toByteArray();
        } catch (IOException ex){
            throw new CMSException(ex.getMessage());
        }
    }
	
	
	/** 
	 * Returns the content object of the EncryptedContentInfo. 
	 * @return InputStream that is accociated with this EncryptedContentInfo.
	 */
	public InputStream getInputStream() {
        byte[] b = getContent();
        if (b != null) {
            return new ByteArrayInputStream(b);
        }
  		return null;
	}  
    
    /**
     * Returns true if this objects wraps some content data, and false, otherwise.
     * @return true if this objects wraps some content data, and false, otherwise
     */
	public boolean hasContent() {
		return (encryptedContent != null);
	}
	
	/**
	 * Reads the data to be stored encrypted from the given input stream.
	 * @param data The stream that supplies the data to be encryted.
	 */
	public void setInputStream(InputStream data) {
        
        try {
            int size = data.available();
            // available() is only an estimate used to size the initial buffer; if it reports 0,
            // the buffer starts at 2048 bytes and grows as needed.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream((size > 0) ? size : 2048);
            // The whole stream is read into memory and replaces any previous content, encrypted or
            // not.
            iaik.utils.Util.copyStream(data, bOut, null);
            this.encryptedContent = bOut.toByteArray();
        } catch (Exception ex) {
            // Read errors are wrapped in an unchecked exception because the method declares none.
            throw new CMSRuntimeException("Error reading data: " + ex.toString());
        }
	}
	

	/**
	 * Initialize the cipher engine using the specified algorithmId and the given key and parameters object.
	 * 
	 * @param algorithmID the algorithm identifier used to initialize the cipher engine
	 * @param decryptionKey the decryption key to be used to initialize the cipher engine
	 * @param algorithmParameters teh algorithm parameters that are then passed to the created and initialized algorithm parameters object
	 * @throws NoSuchAlgorithmException if the algorithm specified by the given algorithm ID is not available
	 * @throws InvalidKeyException if an invalid key prevents proper engine initialization
	 * @throws InvalidAlgorithmParameterException if algorithm parameters prevent proper parameter initialization
	 */	
	public void setupCipher(AlgorithmID algorithmID, Key decryptionKey, AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(algorithmID, decryptionKey, algorithmParameters);
		// Once the cipher is set up, the stored content is run through it in place, so the field
		// then holds the output of the cipher instead of its input; calling a setupCipher method
		// twice processes the data twice.
		if (this.cipher_ != null && this.encryptedContent != null) {
            try {
                this.encryptedContent = ((ByteArrayCipherEngine)this.cipher_).cipher(encryptedContent);
            } catch (CMSCryptoException e) {
                // Cipher failures are rethrown under the checked type that setupCipher declares.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
		}
	}	
	
	/**
	 * Initialize the cipher engine using the specified algorithmId and the given key and parameters object.
	 * This method uses a <code>java.security.spec.AlgorithmParameterSpec</code> object for algorithm parameter initialization.
	 * 
	 * @param algorithmID the algorithm identifier used to initialize the cipher engine
	 * @param decryptionKey the decryption key to be used to initialize the cipher engine
	 * @param parameterSpec the <code>java.security.spec.AlgorithmParameterSpec</code> object to be used to initialize the AlgorithmParameters object
	 * @throws NoSuchAlgorithmException if the algorithm specified by the given algorithm ID is not available
	 * @throws InvalidKeyException if an invalid key prevents proper engine initialization
	 * @throws InvalidAlgorithmParameterException if algorithm parameters prevent proper parameter initialization
	 */
	
	public void setupCipher(AlgorithmID algorithmID, Key decryptionKey, AlgorithmParameterSpec parameterSpec) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(algorithmID, decryptionKey, parameterSpec);
		if (this.cipher_ != null && this.encryptedContent != null) {
            try {
                this.encryptedContent = ((ByteArrayCipherEngine)this.cipher_).cipher(encryptedContent);
            } catch (CMSCryptoException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
		}
	}

	/**
	 * Initialize the cipher engine using the specified algorithmId and the given key and parameters object.
	 * Concrete implementations of EncrpytedContentInfo can use the standard algorithm ID of the subclasses to initialize the cipher engine.
	 * 
	 * @param decryptionKey The decryption key to be used to initialize the cipher engine.
	 * @param algorithmParameters The algorithm parameters that are then passed to the created and initialized algorithm parameters object.
	 * @throws NoSuchAlgorithmException If the algorithm specified by the given algorithm ID is not available.
	 * @throws InvalidKeyException If an invalid key prevents proper engine initialization.
	 * @throws InvalidAlgorithmParameterException If algorithm parameters prevent proper parameter initialization.
	 */	
	public void setupCipher(Key decryptionKey, AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(decryptionKey, algorithmParameters);
		// Unlike the overloads that take an AlgorithmID, there is no null check on cipher_ here,
		// so this overload relies on the superclass having created a cipher.
		if (this.encryptedContent != null) {
            try {
                this.encryptedContent = ((ByteArrayCipherEngine)this.cipher_).cipher(encryptedContent);
            } catch (CMSCryptoException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
		}

	}

	/**
	 * Initialize the cipher engine using the specified algorithmId and the given key and parameters object.
	 * Concrete implementations of EncrpytedContentInfo can use the standard algorithm ID of the subclasses to initialize the cipher engine.
	 * This method uses a java.security.spec.AlgorithmParameterSpec object for algorithm parameter initialization.
	 * 
	 * @param decryptionKey The decryption key to be used to initialize the cipher engine.
	 * @param parameterSpec The java.security.spec.AlgorithmParameterSpec object to be used to initialize the AlgorithmParameters object.
	 * @throws NoSuchAlgorithmException If the algorithm specified by the given algorithm ID is not available.
	 * @throws InvalidKeyException If an invalid key prevents proper engine initialization.
	 * @throws InvalidAlgorithmParameterException If algorithm parameters prevent proper parameter initialization. */
	public void setupCipher(Key decryptionKey, AlgorithmParameterSpec parameterSpec) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(decryptionKey, parameterSpec);
		if (this.encryptedContent != null) {
            try {
                this.encryptedContent = ((ByteArrayCipherEngine)this.cipher_).cipher(encryptedContent);
            } catch (CMSCryptoException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
		}
	}

    public ASN1Object toASN1Object() throws CMSException
    {
        if (this.contentEncryptionAlgorithm_ == null) {
            throw new CMSException("contentEncryptionAlgorithm field not set!");
        }
        
        // Both the SEQUENCE and the [0] field take their length form from blockSize_; with the
        // default of -1 everything is encoded with definite lengths.
        boolean indefLength = (blockSize_ > 0);
        ConstructedType encCI = new SEQUENCE(indefLength);
        
        encCI.addComponent(contentType_);
        encCI.addComponent(contentEncryptionAlgorithm_.toASN1Object());
        
        // An empty array is treated like null, so the optional field is omitted and a decoder will
        // see no content at all.
        if ((encryptedContent != null) && (encryptedContent.length > 0)) {
            
            // optional
            OCTET_STRING os = null;
            if (blockSize_ > 0) {
                // With a positive block size the bytes are wrapped in a stream and encoded in
                // chunks of blockSize_, for example 4096 bytes at 1024 giving four segments.
                os = new OCTET_STRING(new ByteArrayInputStream(encryptedContent), blockSize_);
            } else {
                os = new OCTET_STRING(encryptedContent);
            }
            // The third argument marks the tag as implicit, matching the [0] IMPLICIT definition
            // that decode and parseContent expect.
            CON_SPEC curComp = new CON_SPEC(0, os, true);
            curComp.setIndefiniteLength(encCI.indefiniteLength());
            encCI.addComponent(curComp);
        }
        
        return encCI;
    }
    
    
  /**
   * Overriding superclass method.<br>
   * See superclass for more details.<br>
   * Creates a human-readable message of the most imporatant data of 
   * this <code>EncrpytedContentInfo</code> object with respect to the implemented 
   * ASN.1 syntax.<br>
   *
   */
  public String toString()
  {
    StringBuffer out = new StringBuffer();
    // Throws NullPointerException if no content type has been set; a missing algorithm prints as
    // "null".
    out.append( "ContentType: " + this.contentType_.getName() + "\n");
    out.append( "ContentEncryptionAlgorithm: " + this.contentEncryptionAlgorithm_ + "\n");
    out.append( "Content: ");
    if (encryptedContent != null)
        out.append(encryptedContent.length + " bytes");

    return out.toString();
  }
	
}
