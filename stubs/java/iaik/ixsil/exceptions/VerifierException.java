// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown by the verifying side of a signature. */
public class VerifierException extends SignatureHandlerException {

  public VerifierException(String messageKey) {
    super(messageKey);
  }

  public VerifierException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public VerifierException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public VerifierException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
