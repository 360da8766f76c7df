/*
 * Checked exception extending XMLEException directly, outside the EncryptionHandlerException
 * branch, with constructors that forward their arguments unchanged.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptionAlgorithmException extends XMLEException {

	public EncryptionAlgorithmException() {
	}

	public EncryptionAlgorithmException(Throwable cause) {
		super(cause);
	}

	public EncryptionAlgorithmException(String messageId) {
		super(messageId);
	}

	public EncryptionAlgorithmException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * MessageFormat formats the args array into the looked-up message.
	 */
	public EncryptionAlgorithmException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptionAlgorithmException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
