package iaik.smime;

import iaik.cms.CMSException;

/**
 * Extends CMSException, so handlers for CMSException also catch this type.
 */
public class SMimeException extends CMSException {

  /**
   * Constructs a new SMimeException with no detail message.
   */
  public SMimeException() {
    super();
  }

  /**
   * Constructs a new SMimeException with a detail message.
   *
   * @param detail a message containing more details about the error.
   */
  public SMimeException(String detail) {
    super(detail);
  }

  /**
   * Constructs a new SMimeException with a detail message and a Throwable.
   *
   * @param detail a message containing more details about the error.
   * @param cause is the exception to be wrapped.
   */
  public SMimeException(String detail, Throwable cause) {
    // Keeps the cause. Many throw sites pass only a message and lose it.
    super(detail, cause);
  }
}
