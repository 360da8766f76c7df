// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

/**
 * Signals a problem while parsing or encoding an X.509 extension.
 */
public class X509ExtensionException extends Exception {

  private static final long serialVersionUID = 1L;

  public X509ExtensionException() {
  }

  public X509ExtensionException(String message) {
    super(message);
  }
}
