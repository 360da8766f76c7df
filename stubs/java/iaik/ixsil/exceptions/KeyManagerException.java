// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a key manager cannot provide key information or a key. */
public class KeyManagerException extends IXSILException {

  public KeyManagerException(String messageKey) {
    super(messageKey);
  }

  public KeyManagerException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public KeyManagerException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public KeyManagerException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
