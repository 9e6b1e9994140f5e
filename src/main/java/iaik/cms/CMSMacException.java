package iaik.cms;

/**
 * This class signals the specific case where a message authentication code is incorrect.
 */
public class CMSMacException extends CMSCryptoException {

  /**
   * Constructs a <tt>CMSMacException</tt> without a
   * detail message.
   */
  public CMSMacException () {
  }

  /**
   * Constructs a <tt>CMSMacException</tt> with a
   * detail message.
   *
   * @param message the detail message,
   */
  public CMSMacException (String message) {

    // Passed up to CMSCryptoException; this subclass only narrows the meaning to an incorrect MAC.
    super(message);
    
  }
 
}
