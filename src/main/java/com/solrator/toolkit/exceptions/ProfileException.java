package com.solrator.toolkit.exceptions;

/**
 * This exception is thrown when errors occur while accessing the profile file.
 *
 */
@SuppressWarnings("serial")
public class ProfileException extends Exception {

    /**
     * The message is the only state kept.
     */
    public ProfileException(final String message) {

        super(message);
    }
}
