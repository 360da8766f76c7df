// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when an XPath expression cannot be compiled or evaluated. */
public class XPathUtilsException extends IXSILException {

  public XPathUtilsException(String messageKey) {
    super(messageKey);
  }

  public XPathUtilsException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public XPathUtilsException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public XPathUtilsException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
