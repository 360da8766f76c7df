// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a signature cannot be set up, created or verified. */
public class SignatureHandlerException extends IXSILException {

  public SignatureHandlerException(String messageKey) {
    super(messageKey);
  }

  public SignatureHandlerException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public SignatureHandlerException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public SignatureHandlerException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
