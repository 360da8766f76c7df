/*
 * Checked XMLEException subclass that is the common parent of the decryptor, encryptor,
 * encrypted-data, key, type, element-set and retrieval-method exceptions.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptionHandlerException extends XMLEException {

	public EncryptionHandlerException() {
	}

	/**
	 * Wraps a cause under the base default message, with no identifier.
	 */
	public EncryptionHandlerException(Throwable cause) {
		super(cause);
	}

	public EncryptionHandlerException(String messageId) {
		super(messageId);
	}

	public EncryptionHandlerException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EncryptionHandlerException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptionHandlerException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
