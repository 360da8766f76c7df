package com.solrator.toolkit.exceptions;

/**
 * For runtime exceptions that can take a cause exception ala Java 1.5. Most runtime exceptions will have this
 * interface.
 */
public interface IExceptionWithCause {

    /**
     * Returns the exception that caused this exception to be aware of a problem
     *
     * @return the exception that this exception is responding to
     */
    public Throwable getCause();

}
