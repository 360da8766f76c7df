// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a reference cannot be built, digested or verified. */
public class ReferenceException extends TransformInstructionException {

  public ReferenceException(String messageKey) {
    super(messageKey);
  }

  public ReferenceException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public ReferenceException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public ReferenceException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
