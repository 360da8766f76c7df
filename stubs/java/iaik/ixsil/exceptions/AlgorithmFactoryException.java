// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when no algorithm implementation can be made for a URI. */
public class AlgorithmFactoryException extends IXSILException {

  public AlgorithmFactoryException(String messageKey) {
    super(messageKey);
  }

  public AlgorithmFactoryException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public AlgorithmFactoryException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public AlgorithmFactoryException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
