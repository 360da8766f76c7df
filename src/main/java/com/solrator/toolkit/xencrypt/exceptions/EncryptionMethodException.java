/*
 * Checked exception extending XMLEException directly, whose constructors add nothing and hand
 * their arguments up unchanged.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptionMethodException extends XMLEException {

	public EncryptionMethodException() {
	}

	public EncryptionMethodException(Throwable cause) {
		super(cause);
	}

	public EncryptionMethodException(String messageId) {
		super(messageId);
	}

	public EncryptionMethodException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EncryptionMethodException(String messageId, Object[] args) {
		super(messageId, args);
	}

	/**
	 * Formats the message with args and keeps ex for printing after this exception's own stack
	 * trace.
	 */
	public EncryptionMethodException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
