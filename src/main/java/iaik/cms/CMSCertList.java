package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * This class provides methods to process a SignedData structure 
 * without SignerInfos and without EncapContentInfo; in other words a SignedData
 * structure only containing optionally certificates, attributecertificates and
 * CRLs.
 * 
 * @see iaik.cms.SignedData SignedData
 * @see iaik.cms.ContentInfo ContentInfo
 */
public class CMSCertList implements Serializable {
 
  /** The internal representation of the SD-PDU */
  private SignedData signedData;
  
  /**
   * Debugging mode 
   */
  private static boolean debugMode = false;
  
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode ;
  }  

  /** 
   * Constructs an empty <tt>CMSCertList</tt> object.
   */
  public CMSCertList () {
    // An empty list still needs a SignedData with content type data and no content; the getters
    // and setters work on it directly.
    signedData = new SignedData(ObjectID.cms_data);
  }
  
  /** 
   * Constructs an <tt>CMSCertList</tt> object from the passed input 
   * stream.
   * 
   * @param in the input stream to read from.
   * @exception IOException if an input/output error occurs or if the input
   * stream is not available.
   * @exception CMSParsingException if the input stream does not 
   * contain valid CMS data.
   */
  public CMSCertList (InputStream in) 
    throws IOException, CMSParsingException {
      ContentInfo ci = new ContentInfo(in);
      // Throws ClassCastException if the ContentInfo holds anything other than SignedData.
      signedData = (SignedData)ci.getContent();
  }
  
  /**
   * Retrieve the attribute certificates, if any.
   * 
   * @return the attribute certificates, or <code>null</code> if they are
   * not present.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    // The getters return null when the item is absent.
    return signedData.getAttributeCertificates();
  }
  
  /**
   * Retrieve the CRLs, if any.
   * 
   * @return the CRLs, or <code>null</code> if they are
   * not present. 
   */
  public X509CRL[] getCRLList() {
    return signedData.getCRLs();
  }
  
  /**
   * Retrieve the certificates, if any.
   * 
   * @return the certificates, or <code>null</code> if they are
   * not present.
   */
  public Certificate[] getCertificateList() {
    return signedData.getCertificates();
  }
  
  /**
   * Retrieve the certificates, if any.
   * Note that the resulting set may contain <tt>X509Certificate</tt>s
   * and also <tt>AttributeCertificate</tt>s.
   * 
   * @return the CertificateSet, or <code>null</code> if they are
   * not present.
   */
  public CertificateSet getCertificateSet() {
    return signedData.getCertificateSet();
  }

  /**
   * Retrieve the certificates, if any.
   * Only X509Certificates are returned, other (e.g., Attribute Certificates)
   * are ignored.
   * 
   * @return the X.509-Certificates, or <code>null</code> if they are
   * not present.
   */
  public X509Certificate[] getX509Certificates () {
    return signedData.getX509Certificates();
  }
  
  /**
   * Deserialize this object.
   *
   * @param inStream the stream containing the object to deserialize.
   * @exception IOException output stream exception.
   * @exception ClassNotFoundException if the class of the serialized 
   * object cannot be found.
   */  
  private void readObject (ObjectInputStream inStream) 
    throws IOException, ClassNotFoundException {
      
    try {
      // The ContentInfo is read straight from the object stream. This must mirror writeObject,
      // which writes only the raw DER bytes and no default field data.
      ContentInfo ci = new ContentInfo(inStream);
      signedData = (SignedData)ci.getContent();
    } catch (CMSParsingException e) {
      // readObject may only throw IOException or ClassNotFoundException, so the parsing error is
      // kept as message text only.
      throw new IOException(e.toString());
    }
    
  }
  
  /**
   * Set the CRLs. Replaces any previously set CRLs.
   * 
   * @param crls the CRL-list to set.
   */
  public void setCRLList(X509CRL[] crls) {
    signedData.setCRLs(crls);
  }
  
  /**
   * Set the certificates. Replaces any previously set
   * certificates.
   * 
   * @param certSet the certificate set to set.
   */
  public void setCertificateList(CertificateSet certSet) {
    signedData.setCertificateSet(certSet);
  }

  /**
   * Set the certificates. Replaces any previously set
   * certificates.
   * The given certificate-list may contain <tt>X509Certificate</tt>s
   * and also <tt>AttributeCertificate</tt>s. 
   * 
   * @param certificates the certificate list to set.
   */
  public void setCertificateList(Certificate[] certificates) {
    signedData.setCertificates(certificates);
  }
  
  /**
   * Converts this certificate list object to a byte array.
   * 
   * @return the certificate list object as a byte array.
   * 
   * @exception CMSException if the stream data cannot be encoded.
   */
  public byte[] toByteArray() 
    throws CMSException {    
  
    // A new ContentInfo is built on each call, so changes made through the setters appear in the
    // encoding.
    ContentInfo ci = new ContentInfo(signedData);
    return ci.toByteArray();
  }

  /**
   * Return a short representation of this certificate list as String
   * useful for debugging only.
   * 
   * @return string all information of this certificate list.
   */
  public String toString () {
    return signedData.toString();
  }
  
  /**
   * Serialize this certificate list object.
   * 
   * @param outStream the output stream to which this object is serialized.
   * @exception IOException output stream exception.
   */
  private void writeObject (ObjectOutputStream outStream) throws IOException {
    
    try {
      // The DER encoding is the whole serialized form, and readObject expects exactly these bytes.
      outStream.write(toByteArray());
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Write the CMS signed data object to the passed output stream.
   * 
   * @param out the output stream to write to.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo (OutputStream out) throws IOException {
    try {
      // Gives the same encoding as toByteArray but streams it to out; a CMSException comes out as
      // an IOException.
      DerCoder.encodeTo((new ContentInfo(signedData)).toASN1Object(), out);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

}
