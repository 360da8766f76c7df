// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when an algorithm (digest, signature, canonicalization, transform) fails. */
public class AlgorithmException extends IXSILException {

  public AlgorithmException(String messageKey) {
    super(messageKey);
  }

  public AlgorithmException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public AlgorithmException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public AlgorithmException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
