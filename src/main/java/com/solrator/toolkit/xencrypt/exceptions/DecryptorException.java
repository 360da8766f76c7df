/*
 * Checked exception under EncryptionHandlerException, so a catch of that type or of XMLEException
 * also catches it.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class DecryptorException extends EncryptionHandlerException {

	public DecryptorException() {
	}

	/**
	 * The message stays the base default, and the cause is printed after this exception's own
	 * trace.
	 */
	public DecryptorException(Throwable cause) {
		super(cause);
	}

	public DecryptorException(String messageId) {
		super(messageId);
	}

	public DecryptorException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public DecryptorException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public DecryptorException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
