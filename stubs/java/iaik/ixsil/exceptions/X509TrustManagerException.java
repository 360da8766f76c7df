// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

/** Thrown when a trust manager cannot decide on a certificate. */
public class X509TrustManagerException extends IXSILException {

  public X509TrustManagerException(String messageKey) {
    super(messageKey);
  }

  public X509TrustManagerException(String messageKey, Object[] args) {
    super(messageKey, args);
  }

  public X509TrustManagerException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }

  public X509TrustManagerException(String messageKey, Object[] args, Throwable cause) {
    super(messageKey, args, cause);
  }
}
