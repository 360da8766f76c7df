// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

import java.util.ResourceBundle;

/**
 * Base of the unchecked exceptions of the XML signature library; messages are keys resolved like
 * those of {@link IXSILException}.
 */
public class IXSILRuntimeException extends RuntimeException {

  private static ResourceBundle messages_;

  public IXSILRuntimeException(String messageKey) {
    this(messageKey, null, null);
  }

  public IXSILRuntimeException(String messageKey, Object[] args) {
    this(messageKey, args, null);
  }

  public IXSILRuntimeException(String messageKey, Throwable cause) {
    this(messageKey, null, cause);
  }

  public IXSILRuntimeException(String messageKey, Object[] args, Throwable cause) {
    super(IXSILException.format(messages(), messageKey, args), cause);
  }

  /** Loads the message texts for the given ISO language and country code (null: default). */
  public static synchronized void init(String isoLanguageCode, String isoCountryCode) {
    messages_ = IXSILException.load(isoLanguageCode, isoCountryCode);
  }

  static synchronized ResourceBundle messages() {
    if (messages_ == null) {
      messages_ = IXSILException.load(null, null);
    }
    return messages_;
  }
}
