package iaik.cms;

/**
 * This class represents exceptions occurring during parsing CMS files.
 */
public class CMSParsingException extends CMSException {
  
  /**
   * Constructs a <tt>CMSParsingException</tt> without a
   * detail message.
   */
  public CMSParsingException () {  
  }

  /**
   * Constructs a <tt>CMSParsingException</tt> with a
   * detail message.
   *
   * @param detail the detail message,
   */
  public CMSParsingException (String detail) {
  
    // Passed up unchanged, so CMSException handlers also catch parsing errors.
    super(detail);
    
  }
  
}
