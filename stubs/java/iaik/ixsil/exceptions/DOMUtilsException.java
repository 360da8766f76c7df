// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when parsing, validating or serializing a DOM fails. */
public class DOMUtilsException extends IXSILException {

  public DOMUtilsException(String messageKey) {
    super(messageKey);
  }

  public DOMUtilsException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public DOMUtilsException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public DOMUtilsException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
