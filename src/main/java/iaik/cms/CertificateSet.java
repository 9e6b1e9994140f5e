package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class encapsulates the CertificateSet type of CMS.
 */
public class CertificateSet {

  /**
   * Debugging mode.
   */
  private static boolean debugMode = false;
  
  /**
  * The list of certificates.
  */
  private Vector certificates = new Vector();
  
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }  

  /**
   * Constructs an empty certificate set.
   * Certificates can be added using the add-methods.
   */
  public CertificateSet () {
  }

  /**
   * Constructs an certificate set from the passed DER-encoded input stream.
   * 
   * @param inStream the input stream.
   * @exception CMSParsingException if the input stream does not
   * contain valid CMS data.
   * @exception IOException if an input/output error occurs or if the input
   * stream is not available.
   */  
  public CertificateSet (InputStream inStream)
    throws CMSParsingException, IOException {
    // The set starts empty and decode appends each parsed certificate in order.
    this();
    decode(inStream); 
  }

  // Methods for adding certificates

  /**
   * Adds a certificate to this certificate set.
   * 
   * @param cert the certificate, must be an instance of
   * iaik.x509.X509Certificate or iaik.x509.attr.AttributeCertificate or
   * iaik.cms.OtherCertificate.
   * @exception IllegalArgumentException if cert is not an
   * iaik.x509.X509Certificate or iaik.x509.attr.AttributeCertificate or
   * iaik.cms.OtherCertificate.
   */  
  public void addCertificate (Certificate cert) {
    // Only these three types are accepted because toASN1Object can encode only them. Insertion
    // order is kept, and duplicates are not checked.
    if ((cert instanceof X509Certificate) ||
        (cert instanceof AttributeCertificate) ||
        (cert instanceof OtherCertificate)) {
      certificates.addElement(cert);
    }
    else {
      throw new IllegalArgumentException(
        "Only iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates "
        + "or iaik.cms.OtherCertificates are allowed!");
    }
  }

  /**
   * Adds the passed certificates to this certificate set.
   * 
   * @param certs the certificate array.
   * @exception IllegalArgumentException if a certificate is not an
   * iaik.x509.X509Certificate or iaik.x509.attr.AttributeCertificate or
   * iaik.cms.OtherCertificate.
   */
  public void addCertificates (Certificate[] certs) {
    // A null array throws NullPointerException. If one element is rejected, the elements added
    // before it stay in the set.
    for(int i=0; i<certs.length; i++) {
      addCertificate(certs[i]);
    }
  }

  // Methods for simple information retrieval
  
  /**
   * Checks if this set contains AttributeCertificates.
   * 
   * @return <code>true</code> if the set contains 
   * AttributeCertificates.
   */
  public boolean containsAttributeCertificates () {
    
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof AttributeCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if this set contains OtherCertificates.
   * 
   * @return <code>true</code> if the set contains 
   * OtherCertificates.
   */
  public boolean containsOtherCertificates () {
    
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof OtherCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if this set contains X509Certificates.
   * 
   * @return <code>true</code> if the set contains 
   * X509Certificates.
   */
  public boolean containsX509Certificates () {
    
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof X509Certificate) {
        return true;
      }
    }
    return false;
  }
 
  /**
   * Counts the AttributeCertificates in this set.
   * 
   * @return the number of AttributeCertificates
   * contained in the set.
   */
  private int countAttributeCertificates () {
    
    int count = 0;
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof AttributeCertificate) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Counts the OtherCertificates in this set.
   * 
   * @return the number of OtherCertificates
   * contained in the set.
   */
  private int countOtherCertificates () {
    
    int count = 0;
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof OtherCertificate) {
        count++;
      }
    }
    return count;
  }

  // Methods for setting and decoding certificate sets

  /**
   * Initialize this from the DER-encoded certificate set at the
   * given input stream.
   * 
   * @param in the input stream to read from.
   * @exception IOException on input stream exception.
   * @exception CMSParsingException if the input stream is broken
   * or does not contain a valid certificate set.
   */  
  public void decode (InputStream in) throws IOException, CMSParsingException { 
    DerInputStream derIn;
    
    // An existing DerInputStream is reused so reading continues from its current position.
    if (in instanceof DerInputStream) {
      derIn = (DerInputStream)in;
    }
    else {
      derIn = new DerInputStream(in);
    }    
    // derIn now reads only the SET's contents, so nextTag returns -1 at the end of the set and the
    // loop stops there.
    derIn = derIn.readSet();
    
    try { 
      int tag;
      while ((tag = derIn.nextTag()) > -1) {
        // A context-specific tag marks the non-X.509 CertificateChoices alternatives; an untagged
        // element is a plain certificate.
        if (derIn.nextIsContextSpecific()) {
          // other cert/attribute certificate; the implicit tag is read as SEQUENCE (16)
          tag = derIn.readContextSpecific(16);
          switch (tag) {
            // Tag 0 is always rejected, which aborts the whole decode.
            case 0: {
              throw new CMSParsingException(
                "PKCS#6 extended certificates are obsolete and therefore not supported!");
            }
            // Tags 1 and 2 are both parsed as AttributeCertificate; getAttributeCertificateType
            // tells the versions apart.
            case 1:
            case 2: 
              // attribute certificates
              certificates.addElement(new AttributeCertificate(derIn));         
              break;
            case 3: {
              // other certificate format
              DerInputStream in2 = derIn.readSequence();
              ObjectID oid = in2.readObjectID();
              try {
                certificates.addElement(new OtherCertificate(oid, in2));         
              }
              catch (CodingException ex) {
                // Only the coding error's message is kept.
                throw new CMSParsingException("Error parsing other cert: " + ex.getMessage());
              }
              break;
            }
            default:
              throw new CMSParsingException("Invalid implicit tag " + tag + 
                " for CertificateChoices!");
          }            
        }
        else {
          // assume that it is an X.509 cert
          certificates.addElement(new X509Certificate(derIn));         
        }
      }     
    }
    catch (CertificateException ex) {
      // Certificates parsed before the failing element stay in the set.
      throw new CMSParsingException(ex.getMessage());
    }
  }
    
  /**
   * Get the type of the attribute certificates in this set.
   * 
   * @return 2 if the set contains a version 2 attribute certificate,
   * 1 if it contains only other attribute certificates,
   * 0 if it contains no attribute certificates.
   */
  public int getAttributeCertificateType () {
    // Returns 2 as soon as a version-2 attribute certificate is found. For example, versions {1,
    // 1} give 1, {1, 2} give 2, and no attribute certificates give 0.
    boolean foundAttributeCert = false;
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      Object e = en.nextElement();
      if (e instanceof AttributeCertificate) {
        if (((AttributeCertificate)e).getVersion() == 2) {
          return 2;
        }
        foundAttributeCert = true;
      }
    }
    if (foundAttributeCert) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * Retrieve all contained attribute certificates out of this 
   * certificate set.
   * 
   * @return the array of the attribute certificates contained in this set.  
   */
  public AttributeCertificate[] getAttributeCertificates () {
    
    Vector attrCs = new Vector();
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      Object cert = en.nextElement();
      if (cert instanceof AttributeCertificate) {
        attrCs.addElement(cert);
      }
    }
    // Returns an empty array, not null, when there are none.
    AttributeCertificate[] certArray = new AttributeCertificate[attrCs.size()];
    attrCs.copyInto(certArray);
    return certArray; 
  }

  /**
   * Retrieve an array of all contained certificates.
   * 
   * @return array of all contained (Attribute-, Other- or X509-) 
   * Certificate objects.
   */
  public Certificate[] getCertificates () {
    
    // A new array is made on each call, so changing the array does not change the set.
    Certificate[] certArray = new Certificate[certificates.size()];
    certificates.copyInto(certArray);
    return certArray;
  }

  /**
   * Retrieve all contained other certificates out of this 
   * certificate set.
   * 
   * @return the array of other certificates contained in this set.  
   */
  public OtherCertificate[] getOtherCertificates () {
    
    Vector otherCs = new Vector();
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      Object cert = en.nextElement();
      if (cert instanceof OtherCertificate) {
        otherCs.addElement(cert);
      }
    }
    OtherCertificate[] certArray = new OtherCertificate[otherCs.size()];
    otherCs.copyInto(certArray);
    return certArray; 
  }

  /** 
   * Retrieve the corresponding certificate in this set for the
   * given certificate identifier.
   * <p>
   * Note: Only X509Certificates can be identified.
   *
   * @param certIdentifier the certificate identifier.
   * @return the corresponding X.509 certificate identified by the given identifier
   * or <code>null</code> if the given certificate is not contained in this 
   * certificate set or it cannot be found using the given identifier.
   */
  public X509Certificate getX509Certificate (CertificateIdentifier certIdentifier) {
    // Only entries whose type is "X.509" are compared, and the first match wins. certIdentifier is
    // used only if such an entry exists, so a null identifier fails only then.
    X509Certificate foundCert = null;
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      Certificate cert = (Certificate)en.nextElement();
      if (cert.getType().equalsIgnoreCase("X.509") &&
          certIdentifier.identifiesCert((X509Certificate)cert)) {
        foundCert = (X509Certificate)cert;
        break;
      }  
    }
    return foundCert;              
  }
  
  /**
   * Retrieve all contained X.509 certificates out of this 
   * certificate set.
   * 
   * @return the array of X.509-Certificates contained in this set.  
   */
  public X509Certificate[] getX509Certificates () {
    
    Vector x509Cs = new Vector();
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      Object cert = en.nextElement();
      if (cert instanceof X509Certificate) {
        x509Cs.addElement(cert);
      }
    }
    X509Certificate[] certArray = new X509Certificate[x509Cs.size()];
    x509Cs.copyInto(certArray);
    return certArray; 
  }

  /**
   * Check if this certificate set contains certificates.
   * 
   * @return <code>true</code> if this certificate set does not contain
   * any certificates.
   */
  public boolean isEmpty () {
    return certificates.isEmpty();
  }

  /**
   * Removes all certificates from this certificate set.
   */
  public void removeAllCertificates () {
    // The method name says "all", but it only empties the list of certificates.
    certificates.removeAllElements();
  }

  /**
   * Replaces all already set certificates by the given new ones.
   * 
   * @param certs the new certificates.
   * @exception IllegalArgumentException if a certificate is not an 
   * X509Certificate, AttributeCertificate or OtherCertificate.
   */
  public void setCertificates (Certificate[] certs) {
    
    // The set is cleared first, so a null or rejected array leaves it empty or only partly filled.
    certificates.removeAllElements();
    addCertificates(certs);
  }

  /**
   * Returns ASN.1 ASN1Object representation of this object.
   * 
   * @return the certificate set as ASN.1 ASN1Object.
   * @exception CodingException if parsing of the internal data into an
   * ASN.1 ASN1Object fails.
   */
  public ASN1Object toASN1Object () throws CodingException {

    // Elements are written in insertion order.
    ConstructedType certSetObj = new SET();
    int tag;
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      Certificate certObj = (Certificate)en.nextElement();
      if (certObj instanceof X509Certificate) {
        certSetObj.addComponent(((X509Certificate)certObj).toASN1Object());
      }
      else {
        if (certObj instanceof AttributeCertificate) {
          // Version 1 maps to tag 1 and any other version maps to tag 2, matching the tags that
          // decode accepts for attribute certificates.
          if (((AttributeCertificate)certObj).getVersion() == 1) {
            tag = 1;
          }
          else {
            tag = 2;
          }
          // The last argument marks implicit tagging, which matches decode reading these tags as
          // SEQUENCE.
          CON_SPEC taggedObj = new CON_SPEC(tag, 
              ((AttributeCertificate)certObj).toASN1Object(), true);
          certSetObj.addComponent(taggedObj);
        }
        else if (certObj instanceof OtherCertificate) {
          tag = 3;
          OtherCertificate otherCert = (OtherCertificate)certObj;
          // The layout is format OID then certificate, mirroring case 3 in decode.
          ConstructedType certSeq = new SEQUENCE();
          certSeq.addComponent(otherCert.getOtherCertFormat());
          certSeq.addComponent(otherCert.toASN1Object());
          CON_SPEC taggedObj = new CON_SPEC(tag, certSeq, true);
          certSetObj.addComponent(taggedObj);
        }
        else {
          // This is reached only for an entry of none of the three types; addCertificate and
          // decode never store such entries.
          throw new CodingException("Unknown certificate type: " + certObj.getType() + "!");
        }
      }
    }
    return certSetObj;
  } 

  /**
   * Returns a string representation of this object.
   * 
   * @return the certificate set as string.
   */
  public String toString () {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Certificates: " + certificates.size());
    // X.509 certificates are not counted on their own; the total includes them.
    buffer.append(" -- " + countAttributeCertificates() + " attribute certificate(s), ");
    buffer.append(countOtherCertificates() + " other certificate(s)\n");
    return buffer.toString();
  }

  /**
   * Write the encoded certificates to the passed output stream.
   * 
   * @param out the output stream to write to.
   * @exception IOException if something went wrong while writing.
   */
  public void writeTo (OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch (CodingException ex) {
      // Only the coding error's string is kept.
      throw new IOException(ex.toString());
    }
  }

}
