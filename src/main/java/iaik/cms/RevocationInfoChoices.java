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
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains the CMS data type RevocationInfoChoices.
 */
public class RevocationInfoChoices {
  /**
   * Debug flag.
   */
  private static boolean debug = false;
  static {
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Contains the CRLs and/or OtherRevocationInfos.
   */
  private Vector revocationInfos;

  /**
   * Constructor.
   */
  public RevocationInfoChoices() {
    revocationInfos = new Vector();
  }
  
  /**
   * Constructs a new RevocationInfoChoices object with the contents
   * read from the given InputStream. The InputStream must contain a
   * ASN.1 DER coded RevocationInfoChoices.
   * 
   * @param derInputStream The InputStream containing a ASN.1 DER coded
   *          RevocationInfoChoices object.
   * @exception CMSParsingException If the ASN.1 coding of the given
   *              <code>derInputStream</code> is invalid.
   * @exception IOException If an I/O error occurs.
   */
  public RevocationInfoChoices(final InputStream derInputStream)
      throws CMSParsingException, IOException {
    this();
    decode(derInputStream);
  }

  /**
   * Adds the given revocation info.
   * @param revocationInfo The revocation info to add.
   */
  public void addRevocationInfo(final CRL revocationInfo) {
    // A null argument fails both instanceof tests, so it is rejected with IllegalArgumentException
    // as well.
    if ( !(revocationInfo instanceof X509CRL) &&
         !(revocationInfo instanceof OtherRevocationInfo)) {
      throw new IllegalArgumentException("Only iaik.x509.X509CRLs or iaik.cms.OtherCRLs are allowed!");
    }
    revocationInfos.addElement(revocationInfo);
  }
  
  /**
   * Adds the given revocation infos.
   * @param revocationInfos The revocation infos to add.
   */
  public void addRevocationInfos(final CRL[] revocationInfos) {
    // Elements are added one by one; if one is rejected, those before it stay added. A null array
    // throws NullPointerException.
    for (int i = 0; i < revocationInfos.length; i++) {
      addRevocationInfo(revocationInfos[i]);
    }
  }
  
  /**
   * Checks if this RevocationInfoChoices contains OtherRevocationInfo objects.
   * @return True if OtherRevocationInfo objects are present, false otherwise.
   */
  public boolean containsOtherRevocationInfos() {
    Enumeration e = revocationInfos.elements();
    while (e.hasMoreElements()) {
      if (e.nextElement() instanceof OtherRevocationInfo) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if this RevocationInfoChoices contains X509CRLs.
   * @return True if X509CRL objects are present, false otherwise.
   */
  public boolean containsX509CRLs() {
    Enumeration e = revocationInfos.elements();
    while (e.hasMoreElements()) {
      if (e.nextElement() instanceof X509CRL) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the number of OtherRevocationInfo objects in this collection.
   * @return The number of OtherRevocationInfo objects in this collection.
   */
  private int countOtherRevocationInfos() {
    int result = 0;
    Enumeration e = revocationInfos.elements();
    while (e.hasMoreElements()) {
      if (e.nextElement() instanceof OtherRevocationInfo) {
        result++;
      }
    }
    return result;
  }

  /**
   * Loads a RevocationInfoChoices from the given DerInputStream.
   * 
   * @param derInputStream The InputStream = DerInputStream containing a
   *          ASN.1 DER encoded RevocationInfoChoices.
   * @exception CMSParsingException If the ASN.1 coding of the given
   *              <code>derInputStream</code> is invalid.
   * @exception IOException If an I/O error occurs.
   * @see iaik.cms.RevocationInfoChoices#RevocationInfoChoices(java.io.InputStream)
   */
  public void decode(final InputStream derInputStream) 
    throws IOException, CMSParsingException {
    DerInputStream derIn = null;
    // An existing DerInputStream is used directly, so its read position is shared with the caller.
    if (derInputStream instanceof DerInputStream) {
      derIn = (DerInputStream)derInputStream;
    } else {
      derIn = new DerInputStream(derInputStream);
    }
    
    try {
      // Decoded entries are appended to the current contents, not replacing them; the SET is read
      // until nextTag returns -1.
      DerInputStream asn1IS = derIn.readSet(); 
      while (asn1IS.nextTag() > -1) {
        if (asn1IS.nextIsContextSpecific()) {
          // OtherRevocationInfo parsing.
          int tag = asn1IS.readContextSpecific(16);
          // Only implicit tag [1] is accepted: a SEQUENCE holding a format OID followed by the
          // value. Any other context-specific tag aborts decoding.
          switch (tag) { // currently we support only one type of OtherRevocationInfo
            case 1:
              DerInputStream derOtherRevInfo = asn1IS.readSequence();
              ObjectID oid = derOtherRevInfo.readObjectID();
              try {
                // The OID has already been consumed, so OtherRevocationInfo parses only the rest
                // of the SEQUENCE.
                revocationInfos.addElement(new OtherRevocationInfo(oid, derOtherRevInfo));
              } catch (CodingException ex) {
                throw new CMSParsingException("Error parsing other revocation info: " + ex.getMessage());
              }
              break;
            default:
              throw new CMSParsingException("Invalid implicit tag " + tag + " for RevocationInfoChoices!");
          }
        } else {
          // Any element without a context-specific tag is parsed as an X509CRL; a CRLException is
          // turned into CMSParsingException below.
          revocationInfos.addElement(new X509CRL(asn1IS));
        }
      }
    } catch (CRLException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }
  
  /**
   * Returns the OtherRevocationInfo objects.
   * 
   * @return The OtherRevocationInfo objects or an empty array in case no
   *         such objects are present.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    Vector otherRevInfos = new Vector();
    Enumeration e = revocationInfos.elements();
    Object next = null;
    while (e.hasMoreElements()) {
      next = e.nextElement();
      if (next instanceof OtherRevocationInfo) {
        otherRevInfos.addElement(next);
      }
    }
    
    OtherRevocationInfo[] result = new OtherRevocationInfo[otherRevInfos.size()];
    otherRevInfos.copyInto(result);
    return result;
  }
  
  /**
   * Returns the contained RevocationInfos.
   * @return The contained RevocationInfos.
   */
  public CRL[] getRevocationInfos() {
    // A new array is returned on each call, but the contained objects are shared.
    CRL[] result = new CRL[revocationInfos.size()];
    revocationInfos.copyInto(result);
    return result;
  }
  
  /**
   * Returns the X509CRL of the specified CA if present. 
   * @param ca The DN of the single CA for which we want to get the CRL.
   * @return The X509CRL if present, null otherwise.
   */
  public X509CRL getX509CRL(final Name ca) {
    Enumeration elements = revocationInfos.elements();
    CRL crl = null;
    while (elements.hasMoreElements()) {
      crl = (CRL)elements.nextElement();
      if (!(crl instanceof X509CRL)) continue;
      X509CRL iaikCRL = (X509CRL)crl;
      
      // The first CRL whose issuer equals ca is returned; OtherRevocationInfo entries are skipped
      // and later CRLs with the same issuer are never reached.
      if ( iaikCRL.getIssuerDN().equals(ca) ) {
        return iaikCRL;
      }
    }
    return null;
  }
  
  /**
   * Returns the X509CRLs.
   *
   * @return The X509CRLs, an empty array in case of no X509CRLs.
   */
  public X509CRL[] getX509CRLs() {
    Vector x509CRLs = new Vector();
    Enumeration e = revocationInfos.elements();
    Object next = null;
    while (e.hasMoreElements()) {
      next = e.nextElement();
      if (next instanceof X509CRL) {
        x509CRLs.addElement(next);
      }
    }
    
    X509CRL[] result = new X509CRL[x509CRLs.size()];
    x509CRLs.copyInto(result);
    return result;
  }
  
  /**
   * Checks if this RevocationInfoChoices contains any RevocationInfos.
   * @return True if at least one X509CRL or OtherRevocationInfos is contained,
   *         false otherwise.
   */
  public boolean isEmpty() {
    return revocationInfos.isEmpty();
  }
  
  /**
   * Removes all RevocationInfos.
   */
  public void removeAllRevocationInfos() {
    revocationInfos.removeAllElements();
  }
  
  /**
   * Sets the given RevocationInfos.
   * @param revocationInfos The RevocationInfos to set.
   * @see iaik.cms.RevocationInfoChoices#addRevocationInfos(java.security.cert.CRL[])
   */
  public void setRevocationInfos(final CRL[] revocationInfos) {
    // The old contents are cleared first, so a rejected element leaves only the elements that
    // preceded it.
    removeAllRevocationInfos();
    addRevocationInfos(revocationInfos);
  }
  
  /**
   * Returns the DER coding of this RevocationInfoChoices as ASN1Object.
   * @return The DER coding of this RevocationInfoChoices as ASN1Object.
   * @exception CodingException If an error occurs while encoding this object.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType asn = new SET();
    
    Object next = null;
    Enumeration e = revocationInfos.elements();
    while (e.hasMoreElements()) {
      next = e.nextElement();
      
      if (next instanceof X509CRL) {
      
        asn.addComponent(((X509CRL)next).toASN1Object());
      } else if (next instanceof OtherRevocationInfo) {
        // Encoded as [1] IMPLICIT SEQUENCE { format OID, value }, the same layout decode reads for
        // tag 1.
        OtherRevocationInfo orInfo = (OtherRevocationInfo)next;
        // wrap
        ConstructedType wrappedOtherRevInfo = new SEQUENCE();
        wrappedOtherRevInfo.addComponent(orInfo.getOtherRevInfoFormat());
        wrappedOtherRevInfo.addComponent(orInfo.toASN1Object());
        // add
        asn.addComponent(new CON_SPEC(1, wrappedOtherRevInfo, true));
      } else {
        // Entries only enter through addRevocationInfo and decode, and both admit just the two
        // types handled above.
        throw new CodingException("Unknown recovationInfo type: " + ((CRL)next).getType() + "!");
      }
    }
    return asn;
  }
  
  /**
   * Returns some information about the contents of this RevocationInfoChoices as
   * String.
   * 
   * @return Some information about the contents of this RevocationInfoChoices.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    // This count includes OtherRevocationInfo entries as well as X509CRLs.
    result.append("CRLs: " + revocationInfos.size());
    result.append(" -- " + countOtherRevocationInfos() + " other revocation info(s)\n");
    return result.toString();
  }

  /**
   * Writes this RevocationInfoChoices DER encoded to the specified
   * OutputStream.
   * 
   * @param out The OutputStream to write the RevocationInfoChoices to.
   * @exception IOException If an I/O error occurs.
   */
  public void writeTo(final OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CodingException ex) {
      // Only the text of the CodingException is kept in the IOException.
      throw new IOException(ex.toString());
    }
  }
}
