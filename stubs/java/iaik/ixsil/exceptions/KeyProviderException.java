// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a key provider cannot provide key information or a key. */
public class KeyProviderException extends IXSILException {

  public KeyProviderException(String messageKey) {
    super(messageKey);
  }

  public KeyProviderException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public KeyProviderException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public KeyProviderException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }

  public KeyProviderException(Throwable cause) {
    super(cause);
  }
}
