// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when an external reference cannot be resolved. */
public class ExternalReferenceResolverException extends IXSILException {

  public ExternalReferenceResolverException(String messageKey) {
    super(messageKey);
  }

  public ExternalReferenceResolverException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public ExternalReferenceResolverException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public ExternalReferenceResolverException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
