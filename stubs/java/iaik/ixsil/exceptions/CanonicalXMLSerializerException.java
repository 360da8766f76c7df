// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a node-set cannot be canonicalized. */
public class CanonicalXMLSerializerException extends IXSILException {

  public CanonicalXMLSerializerException(String messageKey) {
    super(messageKey);
  }

  public CanonicalXMLSerializerException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public CanonicalXMLSerializerException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public CanonicalXMLSerializerException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
