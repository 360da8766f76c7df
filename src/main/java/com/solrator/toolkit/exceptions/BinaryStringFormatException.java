package com.solrator.toolkit.exceptions;

/**
 * Indicates that a string representing a sequence of binary octets is malformed.
 */
public class BinaryStringFormatException extends IllegalArgumentException {

    /**
     * An unchecked exception, so callers are not forced to catch it.
     */
    public BinaryStringFormatException(String msg) {
        super(msg);
    }
}
