package iaik.cms;

/**
 * This exception is thrown when a certificate required during a
 * signature operation cannot be found or is not accessible.
 */
public class CertificateNotFoundException extends CMSSignatureException {

  /**
   * Constructs a CertificateNotFoundException with no detail message.
   * A detail message is a String that describes this particular exception.
   */  
  public CertificateNotFoundException () {
    
  }

  /**
   * Constructs a CertificateNotFoundException with a detail message.
   * A detail message is a String that describes this particular exception.
   * 
   * @param message The detail message.
   */
  public CertificateNotFoundException (String message) {
    // No signer identifier is set, so getSignerID returns null.
    super(message);
  }
  
  /**
   * Constructs a CertificateNotFoundException with a detail message and
   * the identifier of the signer.
   * 
   * @param message The detail message.
   * @param signerID the identifier of the signer.   
   */
  public CertificateNotFoundException (String message, CertificateIdentifier signerID) {
    // The signer identifier is kept so callers can tell whose certificate was missing; there is no
    // wrapped exception.
    super(message, signerID);
  }
  
}
