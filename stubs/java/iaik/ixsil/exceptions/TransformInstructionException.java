// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when the data of a reference cannot be retrieved or transformed. */
public class TransformInstructionException extends IXSILException {

  public TransformInstructionException(String messageKey) {
    super(messageKey);
  }

  public TransformInstructionException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public TransformInstructionException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public TransformInstructionException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
