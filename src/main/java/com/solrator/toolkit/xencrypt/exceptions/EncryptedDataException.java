/*
 * Checked EncryptionHandlerException subclass that adds no state; each constructor forwards its
 * arguments unchanged.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptedDataException extends EncryptionHandlerException {

	public EncryptedDataException() {
	}

	public EncryptedDataException(Throwable cause) {
		super(cause);
	}

	public EncryptedDataException(String messageId) {
		super(messageId);
	}

	public EncryptedDataException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	/**
	 * Arguments fill the looked-up message's placeholders through MessageFormat, so {0} becomes
	 * args[0] and {1} becomes args[1].
	 */
	public EncryptedDataException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptedDataException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
