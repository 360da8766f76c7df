// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when the library cannot be initialized from its properties. */
public class InitException extends IXSILException {

  public InitException(String messageKey) {
    super(messageKey);
  }

  public InitException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public InitException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public InitException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
