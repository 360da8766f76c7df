// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs;

/**
 * Signals that a PKCS structure could not be parsed.
 */
public class PKCSParsingException extends PKCSException {

  private static final long serialVersionUID = 1L;

  public PKCSParsingException() {
  }

  public PKCSParsingException(String message) {
    super(message);
  }
}
