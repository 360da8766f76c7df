// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

/**
 * Signals a failure to encode or decode an ASN.1 structure.
 */
public class CodingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodingException() {
    super();
  }

  public CodingException(String message) {
    super(message);
  }

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
