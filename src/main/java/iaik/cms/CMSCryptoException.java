package iaik.cms;

/**
 * This class represents general CMS cryptographic exceptions.
 */
public class CMSCryptoException extends CMSException {
  
  /**
   * Constructs a <tt>CMSCryptoException</tt> without a
   * detail message.
   */
  public CMSCryptoException () {
  
  }

  /**
   * Constructs a <tt>CMSCryptoException</tt> with a
   * detail message.
   *
   * @param message the detail message,
   */
  public CMSCryptoException (String message) {
  
    // The message is passed unchanged to CMSException.
    super(message);
    
  }

}
