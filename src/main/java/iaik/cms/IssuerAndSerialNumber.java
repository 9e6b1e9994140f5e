package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * IssuerAndSerialNumber is an implementation of the class IssuerAndSerialNumber as defined
 * by the Cryptographic Message Syntax (CMS).
 *
 * <p>
 * The ASN.1 definition of <code>IssuerAndSerialNumber</code> type is:
 * <PRE>
 *
 * IssuerAndSerialNumber ::= SEQUENCE {
 *             issuer Name, serialNumber INTEGER}
 * </PRE>
 *
 * <p><b>Note:</b> the decode(ASN1Object) routine does not make a deep copy
 * of the data input.  It uses the references from the parameter (subcomponents
 * and their data). Therefore it is recommended always to use a new ASN1-Object 
 * as this method's parameter.
 * 
 */
public class IssuerAndSerialNumber implements CertificateIdentifier
{

  /**
   * Debug state of this class.
   */
  private static boolean debugEnabled = false;

  /**
   * The issuer of a certificate.
   */
  private Name issuer;

  /**
   * The serial number of a certificate.
   */
  private BigInteger serialNumber;

  static {
    // The static initializer ANDs with the field's own initial value, so debug output stays off
    // unless both this flag and the global CMS debug mode are true.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * Creates a new empty <code>IssuerAndSerialNumber</code> object.
   */
  public IssuerAndSerialNumber ()
  {
  }

  /**
   * Creates a new <code>IssuerAndSerialNumber</code> object and decodes the
   * given ASN.1 encoded data.
   *
   * @param issuerAndSerialNumber_ the ASN.1 encoded issuer and serial number.
   * @exception CodingException the data is not well formed.
   */
  public IssuerAndSerialNumber (ASN1Object issuerAndSerialNumber_)
    throws CodingException
  {
    decode(issuerAndSerialNumber_);
  }

  /**
   * Creates a new <code>IssuerAndSerialNumber</code> object for the given issuer
   * and serial number.
   *
   * @param issuer_ the issuer of the certifiate
   * @param serialNumber_ the serial number of the certifiate.
   */
  public IssuerAndSerialNumber (Name issuer_, BigInteger serialNumber_)
  {
    issuer = issuer_;
    serialNumber = serialNumber_;
  }

  /**
   * Creates a new <code>IssuerAndSerialNumber</code> object for the given certificate.
   *
   * @param cert the certifiate defining the issuer and serial number.
   */
  public IssuerAndSerialNumber (X509Certificate cert)
  {
    setFromCertificate(cert);
  }

  /**
   * Decodes the given ASN.1 encoded data.
   *
   * @param issuerAndSerialNumber_ the ASN.1 encoded issuer and serial number.
   * @exception CodingException the data is not well formed.
   */
  public void decode (ASN1Object issuerAndSerialNumber_) throws CodingException
  {
    // Get the fields from the issuerAndSerialNumber_
    issuer = new Name(issuerAndSerialNumber_.getComponentAt(0));
    // Component 0 must be the issuer Name and component 1 an INTEGER; a different shape fails here
    // with a cast or index error rather than a CodingException.
    serialNumber = (BigInteger) issuerAndSerialNumber_.getComponentAt(1).getValue();
  }

  /**
   * Returns if this object is equal to the given object.
   *
   * @param other the object to test this object for.
   */
  public boolean equals (Object other)
  {
    if (other instanceof IssuerAndSerialNumber) {
      IssuerAndSerialNumber oIAP = (IssuerAndSerialNumber) other;
      // Serial numbers are compared with compareTo so that numerically equal values always match.
      // A null issuer or serial number on this object throws NullPointerException.
      return issuer.equals(oIAP.issuer) && serialNumber.compareTo(oIAP.serialNumber) == 0 ? true
              : false;
    }
    else {
      return false;
    }
  }

  /**
   * Gets the issuer name of this <code>CertIdentifier</code>'s certificate.
   *
   * @return the issuer name of the certificates this object identifies.
   */
  public Name getIssuer ()
  {
    return issuer;
  }

  /**
   * Gets an integer identifying the type of this <code>CertifierIdentifier</code>.
   *
   * @return the type of this object.
   */
  public int getKeyIdType ()
  {
    return ISSUER_AND_SERIALNUMBER;
  }

  /**
   * Gets an string representing the type of this <code>CertifierIdentifier</code>.
   *
   * @return a string describing this object.
   */
  public String getKeyIdTypeName ()
  {
    return "IssuerAndSerialNumber";
  }

  /**
   * Gets the SerialNumber contained in this <code>IssuerAndSerialNumber</code> object.
   */
  public BigInteger getSerialNumber ()
  {
    return serialNumber;
  }

  /**
   * Gets the hashcode of this object.
   */
  public int hashCode ()
  {
    // The hash sums the same two fields that equals compares, so equal objects always hash alike.
    // Both fields must be non-null, so an empty instance cannot be hashed.
    return issuer.hashCode() + serialNumber.hashCode();
  }

  /**
   * Checks if this object identifies the given certificate.
   *
   * @param cert the certificate to test this object for.
   * @return <code>true</code> if this object identifies the given certificate.
   */
  public boolean identifiesCert (X509Certificate cert)
  {
    // The issuer is compared with the certificate's issuer DN using this object's Name.equals, and
    // the serial numbers numerically.
    return issuer.equals(cert.getIssuerDN()) && serialNumber.compareTo(cert.getSerialNumber()) == 0
            ? true : false;
  }

  /**
   * Sets the issuer and serial number from a certificate.
   */
  private void setFromCertificate (X509Certificate cert)
  {
    if (cert == null) {
      throw new NullPointerException("cert must not be null!");
    }
    // The cast assumes the certificate's issuer DN is an iaik Name; any other Principal type
    // throws ClassCastException.
    issuer = (Name) cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }


  /**
   * Checks if this object identifies the given certificates issuer.
   *
   * @param cert the certificate to test this object for.
   * @return <code>true</code> if the given certificate is issued by the issuer of this
   *         object.
   */
  public boolean isIssuerOf (X509Certificate cert)
  {
    return issuer.equals(cert.getIssuerDN());
  }

  /**
   * Encodes this <code>IssuerAndSerialNumber</code> object to an ASN.1 encoded
   * <code>IssuerAndSerialNumber</code> object.
   *
   * @return the IssuerAndSerialNumber in ASN.1 notation.
   */
  public ASN1Object toASN1Object ()
  {
    ConstructedType issuerAndSerialNumber_ = new SEQUENCE();

    // Encode IssuerAndSerialNumber object
    issuerAndSerialNumber_.addComponent(issuer.toASN1Object());
    // The components are added issuer first, then serial number, which is the order decode reads
    // them back.
    issuerAndSerialNumber_.addComponent(new INTEGER(serialNumber));

    return issuerAndSerialNumber_;
  }

  /**
   * Returns a string representation of this object.
   */
  public String toString ()
  {
    StringBuffer result_ = new StringBuffer();

    result_.append("SerialNumber: " + serialNumber + "\n");
    result_.append("Issuer: " + issuer);

    return result_.toString();
  }

}
