package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.util.Version;

/**
 * Base class for exceptions that carry an inner (cause) exception.
 * <p>
 * There is the method getMessageChain() that makes the following suggestion:
 * <ul>
 * <li>Only use getMessage() when the user calls toString() on a class. This is because toString() will automatically
 * chain the exceptions for you [or rather, exceptions don't have a toString(), we know they will].
 * <li>Whenever you access an exception through the getMessage(), you should use getMessageChain() instead.
 * <li>Some classes call getMessage() and getMessageChain() both, these classes should only call getMessageChain().
 * </ul>
 */
public abstract class ExceptionWithInnerException extends Exception {

    // Reading the flag forces Version to be initialized when this class loads.
    static {
        // The empty body is intended: reading this field forces Version to initialize whenever
        // this class loads.
        if (Version.JAVA_15_API_AVAILABLE) {
        }
    }

    public ExceptionWithInnerException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    /**
     * Returns null for a null argument; otherwise lists each toString() from outermost to
     * innermost, joined by " > ".
     */
    public static String getMessageChain(final Exception cause) {
        if (cause == null) {
            return null;
        }
        final StringBuffer result = new StringBuffer();
        result.append(cause.toString());
        Throwable throwable = ((Throwable) cause).getCause();
        // A cycle in the cause chain would never end this loop.
        while (throwable != null) {

            result.append(" > ");
            result.append(throwable.toString());
            throwable = throwable.getCause();
        }
        return result.toString();
    }

    /**
     * Convenience for the whole chain of this exception, starting with its own toString().
     */
    public String getMessageChain() {
        return ExceptionWithInnerException.getMessageChain(this);
    }
}
