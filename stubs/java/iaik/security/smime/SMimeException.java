// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.smime;

import iaik.pkcs.PKCSException;

/** Signals a failure while encrypting or decrypting a PKCS#7 S/MIME content. */
public class SMimeException extends PKCSException {

  public SMimeException(String message) {
    super(message);
  }
}
