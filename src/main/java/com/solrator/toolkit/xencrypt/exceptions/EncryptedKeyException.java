/*
 * Checked EncryptionHandlerException subclass that adds no state and forwards each constructor's
 * arguments unchanged to it.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptedKeyException extends EncryptionHandlerException {

	public EncryptedKeyException() {
	}

	public EncryptedKeyException(Throwable cause) {
		super(cause);
	}

	public EncryptedKeyException(String messageId) {
		super(messageId);
	}

	public EncryptedKeyException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * If args is shorter than the placeholders in the message, MessageFormat leaves the unmatched
	 * placeholders as literal text.
	 */
	public EncryptedKeyException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptedKeyException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
