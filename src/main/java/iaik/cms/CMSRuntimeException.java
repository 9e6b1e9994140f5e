package iaik.cms;

/**
 * This class represents general CMS runtime exceptions.
 */
public class CMSRuntimeException extends RuntimeException {

  /**
   * The wrapped Exception, if any.
   */  
  protected Exception exception_;
  
  /**
   * Constructs an empty <tt>CMSRuntimeException</tt>.
   */
  public CMSRuntimeException () {
  }

  /**
   * Constructs a <tt>CMSRuntimeException</tt> from an exception.
   * 
   * @param exception The exception.
   */
  public CMSRuntimeException (Exception exception) {
    // Only the wrapped exception's string becomes the message. It is not set as the standard
    // cause, so getException is the way to reach it. A null argument throws NullPointerException
    // here.
    super(exception.toString());
    exception_ = exception;
  }

  /**
   * Constructs a <tt>CMSRuntimeException</tt> from a message.
   * 
   * @param message the message.
   */
  public CMSRuntimeException (String message) {
  
    // No wrapped exception is kept, so getException returns null.
    super(message);
    
  }

  /**
   * Constructs a <tt>CMSRuntimeException</tt> from a description and a
   * wrapped exception.
   * 
   * @param description The description.
   * @param exception The wrapped exception.   
   */  
  public CMSRuntimeException (String description, Exception exception) {

    super(description);
    exception_ = exception;

  }

  /**
   * Returns any wrapped exception.
   * 
   * @return The wrapped exception.
   */
  public Exception getException () {
  
    return exception_;
    
  }
  
}
