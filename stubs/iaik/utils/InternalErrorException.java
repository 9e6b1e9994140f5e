// Stand-in for outside code that can't be had: an unchecked error for things that can't happen.
// Written on plain Java (hands on to nothing else).
package iaik.utils;

/**
 * Thrown on internal errors.
 */
public class InternalErrorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InternalErrorException(String message) {
    super(message);
  }

  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
