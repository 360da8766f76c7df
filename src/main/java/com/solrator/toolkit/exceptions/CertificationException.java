/*
 * Base for certificate chain validation failures. Besides handing the wrapped exception to the
 * chaining superclass, it keeps a copy so that getInnerException and getCause agree whenever an
 * exception was given.
 */
package com.solrator.toolkit.exceptions;

/**
 * This exception means that a certificate's chain could not be validated for verification purposes.
 */
public class CertificationException extends ExceptionWithInnerException {

    /**
     * Set only by the constructors that take an exception, so it stays null for the no-argument
     * and message-only forms.
     */
    protected Exception m_exception = null;

    public CertificationException() {
        super("A fatal error occurred within the Certification component.", null);
    }

    public CertificationException(Exception e) {
        super("A fatal error occurred within the Certification component." +
              " The fatal error was chained to this error.", e);
        m_exception = e;
    }

    public CertificationException(String msg) {
        super(msg, null);
    }

    public CertificationException(String msg, Exception e) {
        super(msg, e);
        m_exception = e;
    }

    public Exception getInnerException() {
        return m_exception;
    }
}
