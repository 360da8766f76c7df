// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown for a malformed URI or one that cannot be resolved against its base. */
public class URIException extends IXSILException {

  public URIException(String messageKey) {
    super(messageKey);
  }

  public URIException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public URIException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public URIException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
