// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.exceptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the checked exceptions of the XML signature library. The message given to a constructor
 * is a key such as "Init.01" into the message bundle chosen by {@link #init(String, String)}; its
 * text is formatted with the given arguments. A message that is no key is used as it stands.
 */
public class IXSILException extends Exception {

  /** Name of the bundle that holds the message texts of all library exceptions. */
  static final String BUNDLE_NAME_ = "iaik.ixsil.exceptions.ExceptionMessages";

  private static ResourceBundle messages_;

  public IXSILException(String messageKey) {
    this(messageKey, null, null);
  }

  public IXSILException(String messageKey, Object[] args) {
    this(messageKey, args, null);
  }

  public IXSILException(String messageKey, Throwable cause) {
    this(messageKey, null, cause);
  }

  public IXSILException(String messageKey, Object[] args, Throwable cause) {
    super(format(messages(), messageKey, args), cause);
  }

  public IXSILException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  /**
   * Loads the message texts for the given ISO language and country code; null selects the
   * default texts.
   */
  public static synchronized void init(String isoLanguageCode, String isoCountryCode) {
    messages_ = load(isoLanguageCode, isoCountryCode);
  }

  private static synchronized ResourceBundle messages() {
    if (messages_ == null) {
      messages_ = load(null, null);
    }
    return messages_;
  }

  static ResourceBundle load(String isoLanguageCode, String isoCountryCode) {
    Locale locale = (isoLanguageCode == null) ? Locale.ROOT
        : new Locale(isoLanguageCode, isoCountryCode == null ? "" : isoCountryCode);
    return ResourceBundle.getBundle(BUNDLE_NAME_, locale, IXSILException.class.getClassLoader(),
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
  }

  static String format(ResourceBundle bundle, String messageKey, Object[] args) {
    if (messageKey == null) {
      return null;
    }
    String text;
    try {
      text = bundle.getString(messageKey);
    } catch (MissingResourceException e) {
      return messageKey;
    }
    return (args == null) ? text : MessageFormat.format(text, args);
  }
}
