package com.solrator.toolkit.exceptions;

/**
 * This exception is thrown when incorrect password is used to access the
 * content of a keystore.
 */
@SuppressWarnings("serial")
public class PasswordException extends Exception {

	/**
	 * The message is the only state kept.
	 */
	public PasswordException(String message) {

		super(message);
	}
}
