package com.solrator.toolkit.xencrypt.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class XMLEException is the base exception class for the XML encryption exceptions. It is constructed by specifying
 * an identifier and optionally additional parameters pertaining to the specific exception. The identifier is a String
 * which acts like a key to the resource bundle containing the exception messages. The additional parameters are
 * objects of any type.
 * <p>
 * <p>
 * The resource bundle contains tokens to be substituted with the actual parameters supplied by applications, in the way
 * of the MessageFormat Class.
 */

public class XMLEException extends Exception {
	/**
	 * The default resource bundle containing the exception messages for this locale
	 */

	private static ResourceBundle messages = null;

	/**
	 * An exception message wrapper - represents the fact that an exception was caused by another exception
	 */

	private static String wrappingMessage;

	/**
	 * Initialises the resource bundle for the specified locale
	 */

	public static void init(String language, String country) {
		// The JVM default locale is used unless both language and country are given.
		Locale defaultLocale = Locale.getDefault();

		if ((language != null) && (country != null)) {
			defaultLocale = new Locale(language, country);
		}

		// Until init succeeds, messages is null, so message lookups fall back to the placeholder
		// text and wrappingMessage stays null.
		messages = ResourceBundle.getBundle("com.solrator.toolkit.xencrypt.exceptions.XMLEExceptionMessages", defaultLocale);
		// A missing WrappingMessage key makes getString throw here, leaving wrappingMessage as it
		// was before.
		wrappingMessage = "\n\n" + messages.getString("WrappingMessage") + "\n" + "\n";

	}

	/**
	 * Any lookup failure, including a null bundle or unknown id, yields fixed placeholder text
	 * rather than an exception.
	 */
	protected static String getExceptionMessage(String messageId) {
		try {
			return messages.getString(messageId);
		} catch (Throwable t) {
			return "No exception message found.";
		}
	}

	/**
	 * The message identifier
	 */
	private String messageId;

	public String getMessageId() {
		// Exceptions built without an id report a placeholder here instead of null.
		if (messageId == null) {
			return "No exception message identifier specified.";
		}
		return messageId;
	}

	/**
	 * An optional throwable causing this exception. Maintained for stack tracing
	 */

	private Throwable cause = null;

	/**
	 * Constructor for XMLEException, subclasses can use the class for constructing exceptions
	 *
	 */

	public XMLEException() {
		// The message is fixed here, so exceptions built only from a cause carry no bundle
		// message.
		super("No exception message specified.");
	}

	// wraps a generic throwable
	public XMLEException(Throwable ex) {
		this();
		// The cause is kept in this class's own field rather than passed to Exception, so getCause
		// does not return it; only the printStackTrace overrides here show it.
		this.cause = ex;
	}

	public XMLEException(String id) {
		super(getExceptionMessage(id));
		this.messageId = id;
	}

	public XMLEException(String id, Throwable ex) {
		this(id);
		this.cause = ex;
	}

	public XMLEException(String id, Object[] vals) {
		// Placeholders such as {0} in the bundle text are filled from vals in order; with the
		// fallback text there is nothing to fill.
		super(MessageFormat.format(getExceptionMessage(id), vals));
		this.messageId = id;
	}

	public XMLEException(String id, Object[] vals, Throwable ex) {
		this(id, vals);
		this.cause = ex;
	}

	/**
	 * Ensures that the stack trace of a cause is dumped in the wake of this exception
	 */

	@Override
	public void printStackTrace() {
		// Holding the stream lock keeps this trace and the cause's trace together when other
		// threads print to the same stream.
		synchronized (System.err) {
			super.printStackTrace();
			if (cause != null) {
				// Prints "null" as the separator when init has not been called.
				System.err.println(wrappingMessage);
				cause.printStackTrace();
			}
		}
	}

	/**
	 * Ensures that the stack trace of a cause is dumped in the wake of this exception
	 */

	@Override
	public void printStackTrace(PrintStream ps) {
		synchronized (ps) {
			super.printStackTrace(ps);
			if (cause != null) {
				ps.println(wrappingMessage);
				cause.printStackTrace(ps);
			}
		}
	}

	/**
	 * Ensures that the stack trace of a cause is dumped in the wake of this exception
	 */

	@Override
	public void printStackTrace(PrintWriter pw) {
		synchronized (pw) {
			super.printStackTrace(pw);
			if (cause != null) {
				pw.println(wrappingMessage);
				cause.printStackTrace(pw);
			}
		}
	}

}
