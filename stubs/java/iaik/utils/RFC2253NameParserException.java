// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

/**
 * Signals a string that is no valid distinguished name (RFC 2253).
 */
public class RFC2253NameParserException extends Exception {

  private static final long serialVersionUID = 1L;

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
