package iaik.cms;

import java.security.SignatureException;

/**
 * This exception is thrown when a signature operation fails.
 * In most cases, it will be wrapped around another (crypto) exception.
 */
public class CMSSignatureException extends SignatureException {

  /**
   * The certificate identifier, if any.
   */  
  protected CertificateIdentifier signerID_;
  /**
   * The wrapped exception, if any.
   */
  protected Exception wrappedException_;

  /**
   * Constructs a CMSSignatureException with no detail message.
   * A detail message is a String that describes this particular exception.
   */  
  public CMSSignatureException () {
    
  }

  /**
   * Constructs a CMSSignatureException wrapping another exception.
   * 
   * @param wrappedException_ The wrapped exception.
   */
  public CMSSignatureException (Exception wrappedException_) {
    // The message is taken from the wrapped exception's toString, so a null argument throws
    // NullPointerException. The wrapped exception is kept in a field, not as the standard cause.
    super(wrappedException_.toString());
    this.wrappedException_ = wrappedException_;
  }

  /**
   * Constructs a CMSSignatureException wrapping another exception.
   * 
   * @param wrappedException_ The wrapped exception.
   * @param signerID the identifier of the signer.
   */
  public CMSSignatureException (Exception wrappedException_, CertificateIdentifier signerID) {
    // Same as the wrapping constructor, and also records which signer failed.
    super(wrappedException_.toString());
    this.signerID_ = signerID;
    this.wrappedException_ = wrappedException_;
  }

  /**
   * Constructs a CMSSignatureException with a detail message.
   * A detail message is a String that describes this particular exception.
   * 
   * @param message The detail message.
   */
  public CMSSignatureException (String message) {
    super(message);
  }
  
  /**
   * Constructs a CMSSignatureException with a detail message and
   * the identifier of the signer.
   * 
   * @param message The detail message.
   * @param signerID the identifier of the signer.   
   */
  public CMSSignatureException (String message, CertificateIdentifier signerID) {
    // No wrapped exception is kept, so getWrappedException returns null.
    super(message);
    this.signerID_ = signerID;
  }
  
  /**
   * Constructs a CMSSignatureException with a detail message,
   * a wrapped exception and
   * the identifier of the signer.
   * 
   * @param message The detail message.
   * @param wrappedException_ The wrapped exception.   
   * @param signerID the identifier of the signer.
   */
  public CMSSignatureException (String message, Exception wrappedException_, CertificateIdentifier signerID) {
    // The message is set on its own here and is not derived from the wrapped exception.
    super(message);
    this.signerID_ = signerID;
    this.wrappedException_ = wrappedException_;
  }
  
  /**
   * Returns the identifier of the signer that caused this exception.
   * 
   * @return The signer's identifier.
   */
  public CertificateIdentifier getSignerID () {
    // null for any constructor that was given no signer identifier.
    return signerID_;
  }

  /**
   * Returns the wrapped exception.
   * 
   * @return the wrapped exception, or null, if none.
   */
  public Exception getWrappedException () {
    return wrappedException_;
  }
  
}
