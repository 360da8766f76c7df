// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

/**
 * An error that should not happen, such as a failure of an in-memory encoding: unchecked.
 */
public class InternalErrorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InternalErrorException(String message) {
    super(message);
  }

  public InternalErrorException(Throwable cause) {
    super(cause == null ? null : cause.toString(), cause);
  }

  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
