// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a manifest cannot be built or digested. */
public class ManifestException extends IXSILException {

  public ManifestException(String messageKey) {
    super(messageKey);
  }

  public ManifestException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public ManifestException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public ManifestException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
