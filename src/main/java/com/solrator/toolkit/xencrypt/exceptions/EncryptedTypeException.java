/*
 * Checked EncryptionHandlerException subclass whose constructors only forward, so catching
 * EncryptionHandlerException or XMLEException also catches it.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptedTypeException extends EncryptionHandlerException {

	public EncryptedTypeException() {
	}

	public EncryptedTypeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Looks up messageId in the bundle and falls back to a fixed text when the key or the bundle
	 * is missing.
	 */
	public EncryptedTypeException(String messageId) {
		super(messageId);
	}

	public EncryptedTypeException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EncryptedTypeException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptedTypeException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
