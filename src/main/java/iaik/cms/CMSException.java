package iaik.cms;

/**
 * This class represents a general CMS exception.
 */
public class CMSException extends Exception {
  
  /**
   * Constructs a <tt>CMSException</tt> without a
   * detail message.
   */
  public CMSException () {
    
  }
  
  /**
   * Constructs a <tt>CMSException</tt> with a
   * detail message.
   * 
   * @param message the detail message.
   */
  public CMSException (String message) {
  
    // Stored as the standard Exception detail message.
    super(message);
    
  }
}
