// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

/**
 * Signals an error while processing an OCSP request or response.
 */
public class OCSPException extends Exception {

  private static final long serialVersionUID = 1L;

  public OCSPException() {
  }

  public OCSPException(String message) {
    super(message);
  }
}
