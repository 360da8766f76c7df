/*
 * Checked EncryptionHandlerException subclass, sibling of DecryptorException, that adds no fields
 * and forwards each constructor unchanged.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptorException extends EncryptionHandlerException {

	public EncryptorException() {
	}

	public EncryptorException(Throwable cause) {
		super(cause);
	}

	public EncryptorException(String messageId) {
		super(messageId);
	}

	/**
	 * The messageId picks the bundle text, and the cause is stored for the overridden
	 * printStackTrace methods.
	 */
	public EncryptorException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EncryptorException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptorException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
