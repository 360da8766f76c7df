package com.solrator.toolkit.exceptions;

/**
 * This exception is thrown when errors occur while accessing the entrust eas properties file.
 */
public class UALException extends UserFatalException {

    /**
     * A UserFatalException, so handlers of that type also catch it.
     */
    public UALException(String message) {

        super(message);
    }

    public UALException(String message, Exception innerException) {

        super(message, innerException);
    }
}
