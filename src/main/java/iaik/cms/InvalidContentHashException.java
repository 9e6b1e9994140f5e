package iaik.cms;

/**
 * Thrown when the message digest attribute differs from the digest calculated over the content.
 */
public class InvalidContentHashException extends CMSSignatureException {

  /**
   * Creates an InvalidContentHashException.
   */
  public InvalidContentHashException() {
    // The message is fixed and carries no digest values. Callers catching CMSSignatureException
    // also catch this.
    super("Message digest attribute does not match the content digest!");
  }
}
