// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown by the signing side of a signature. */
public class SignerException extends SignatureHandlerException {

  public SignerException(String messageKey) {
    super(messageKey);
  }

  public SignerException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public SignerException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public SignerException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
