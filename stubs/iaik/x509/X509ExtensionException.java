// Stand-in for outside code that can't be had: the exception signalling a certificate extension
// that cannot be read; it hands nothing on.
package iaik.x509;

/**
 * Thrown when a certificate extension cannot be read.
 */
public class X509ExtensionException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an exception with the given message.
   *
   * @param message the message
   */
  public X509ExtensionException(String message) {
    super(message);
  }
}
