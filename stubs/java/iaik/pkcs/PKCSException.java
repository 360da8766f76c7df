// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs;

/**
 * Signals an error while processing a PKCS structure.
 */
public class PKCSException extends Exception {

  private static final long serialVersionUID = 1L;

  public PKCSException() {
  }

  public PKCSException(String message) {
    super(message);
  }
}
