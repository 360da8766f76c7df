/*
 * Checked direct XMLEException subclass; each of its six constructors forwards to the base
 * constructor with the same parameters.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class EncryptionPropertyException extends XMLEException {

	public EncryptionPropertyException() {
	}

	public EncryptionPropertyException(Throwable cause) {
		super(cause);
	}

	/**
	 * getMessageId later returns this id, while the constructors without an id make it return a
	 * fixed placeholder text.
	 */
	public EncryptionPropertyException(String messageId) {
		super(messageId);
	}

	public EncryptionPropertyException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public EncryptionPropertyException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public EncryptionPropertyException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
