// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/**
 * Thrown for a bad argument; an IllegalArgumentException whose message key is resolved like those
 * of {@link IXSILRuntimeException}.
 */
public class IXSILIllegalArgumentException extends IllegalArgumentException {

  public IXSILIllegalArgumentException(String messageKey, Object[] args) {
    super(IXSILException.format(IXSILRuntimeException.messages(), messageKey, args));
  }
}
