/*
 * Mirrors CertificationException for resource failures: the cause goes both to the superclass and
 * to a local field that getInnerException reads.
 */
package com.solrator.toolkit.exceptions;

public class ResourceEventException extends ExceptionWithInnerException {

    /**
     * Null unless one of the constructors taking an exception was used.
     */
    protected Exception m_exception = null;

    public ResourceEventException() {
        super("A fatal error occurred within the Resource", null);
    }

    public ResourceEventException(Exception e) {
        super("A fatal error occurred within the Resource." +
              " The fatal error was chained to this error.", e);
        m_exception = e;
    }

    public ResourceEventException(String msg) {
        super(msg, null);
    }

    public ResourceEventException(String msg, Exception e) {
        super(msg, e);
        m_exception = e;
    }

    public Exception getInnerException() {
        return m_exception;
    }
}
