// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a same-document reference cannot be resolved. */
public class InternalReferenceResolverException extends IXSILException {

  public InternalReferenceResolverException(String messageKey) {
    super(messageKey);
  }

  public InternalReferenceResolverException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public InternalReferenceResolverException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public InternalReferenceResolverException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
