package com.solrator.toolkit.xencrypt.exceptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class of the unchecked XML encryption exceptions. Like XMLEException, it is built from an
 * identifier that is looked up in the XMLE message bundle and filled with the given arguments in
 * the way of MessageFormat; a string that is not an identifier in the bundle is kept as the message
 * text.
 */
public class XMLERuntimeException extends RuntimeException {

	/**
	 * The resource bundle containing the exception messages, loaded by init.
	 */
	private static ResourceBundle messages = null;

	/**
	 * Loads the resource bundle for the specified locale; the JVM default locale is used unless
	 * both language and country are given.
	 */
	public static void init(String language, String country) {
		Locale locale = Locale.getDefault();

		// A language alone is ignored; both codes are needed to leave the default locale.
		if ((language != null) && (country != null)) {
			locale = new Locale(language, country);
		}
		// Each call replaces the bundle for all later exceptions. getBundle throws
		// MissingResourceException if no bundle is found.
		messages = ResourceBundle.getBundle("com.solrator.toolkit.xencrypt.exceptions.XMLEExceptionMessages", locale);
	}

	private static String getExceptionMessage(String messageId) {
		// Before init, or for an id missing from the bundle, the id itself becomes the message.
		if (messages == null || messageId == null) {
			return messageId;
		}
		try {
			return messages.getString(messageId);
		} catch (MissingResourceException e) {
			return messageId;
		}
	}

	public XMLERuntimeException() {
		super("No exception message specified.");
	}

	public XMLERuntimeException(Throwable cause) {
		super("No exception message specified.", cause);
	}

	public XMLERuntimeException(String id) {
		super(getExceptionMessage(id));
	}

	public XMLERuntimeException(String id, Throwable cause) {
		super(getExceptionMessage(id), cause);
	}

	public XMLERuntimeException(String id, Object[] vals) {
		this(id, vals, null);
	}

	public XMLERuntimeException(String id, Object[] vals, Throwable cause) {
		// The text is used as a MessageFormat pattern, so "{0}" takes the first value and single
		// quotes in it act as quoting.
		super(MessageFormat.format(getExceptionMessage(id), vals), cause);
	}
}
