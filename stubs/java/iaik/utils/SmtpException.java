// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

/** Signals that a mail could not be sent. */
public class SmtpException extends Exception {

  public SmtpException(String message) {
    super(message);
  }
}
