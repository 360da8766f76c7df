/*
 * An IOException subtype for failed archive operations that stores an optional underlying
 * exception in its own field and reports it as the cause.
 */
package com.solrator.toolkit.exceptions;

import java.io.IOException;

/**
 * This exception means that an archive operation failed.
 */
public class ArchiveException extends IOException {
    protected Exception m_cause;

    public ArchiveException() {
    }

    public ArchiveException(String msg) {
        super(msg);
    }

    public ArchiveException(String msg, Exception reason) {
        super(msg);
        m_cause = reason;
    }

    /**
     * Returns null unless the two-argument constructor supplied a reason, because the reason is
     * never passed to the superclass.
     */
    public Throwable getCause() {
        return m_cause;
    }
}
