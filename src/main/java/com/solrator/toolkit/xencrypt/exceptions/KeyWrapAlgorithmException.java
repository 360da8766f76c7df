/*
 * Checked exception extending XMLEException directly, so catching EncryptionHandlerException does
 * not catch it; its constructors forward their arguments unchanged.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class KeyWrapAlgorithmException extends XMLEException {

	/**
	 * Gets the base default message and a null identifier.
	 */
	public KeyWrapAlgorithmException() {
	}

	public KeyWrapAlgorithmException(Throwable cause) {
		super(cause);
	}

	public KeyWrapAlgorithmException(String messageId) {
		super(messageId);
	}

	public KeyWrapAlgorithmException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public KeyWrapAlgorithmException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public KeyWrapAlgorithmException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
