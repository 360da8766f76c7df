package com.solrator.toolkit.exceptions;

/**
 * This exception is thrown when errors occur during the process of entering an
 * authorization code.
 */
public class AuthorizationCodeException extends Exception {

    /**
     * Create an instance of {@link AuthorizationCodeException}.
     *
     * @param message
     *            A reason for the failure.
     */
    public AuthorizationCodeException(final String message) {
        // The message is the only state kept; no cause can be attached.
        super(message);
    }
}
