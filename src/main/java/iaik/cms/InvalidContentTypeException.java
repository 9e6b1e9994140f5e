package iaik.cms;

/**
 * Thrown when the content type attribute of a signer or of authenticated data does not match the
 * type of the encapsulated content.
 */
public class InvalidContentTypeException extends CMSSignatureException {

  /**
   * Creates an InvalidContentTypeException.
   */
  public InvalidContentTypeException() {
    // The message is fixed and names neither type. Callers catching CMSSignatureException also
    // catch this.
    super("Content type attribute does not match the encapsulated content type!");
  }
}
