package com.solrator.toolkit.exceptions;

/**
 * This exception means that an archive operation failed because of an algorithm problem.
 */
public class ArchiveAlgorithmException extends ArchiveException {

    /**
     * Leaves the message and cause null; getCause() then returns null because the base field is
     * never set.
     */
    public ArchiveAlgorithmException() {

    }

    public ArchiveAlgorithmException(String msg) {
        super(msg);
    }

    /**
     * The inner exception is kept by ArchiveException and returned from getCause().
     */
    public ArchiveAlgorithmException(String msg, Exception innerException) {
        super(msg, innerException);
    }
}
