// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown by the helper methods of iaik.ixsil.util.Utils. */
public class UtilsException extends IXSILException {

  public UtilsException(String messageKey) {
    super(messageKey);
  }

  public UtilsException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public UtilsException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public UtilsException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
