/*
 * Checked EncryptionHandlerException subclass that defines no members beyond six constructors,
 * each forwarding to the parent's matching constructor.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class RetrievalMethodException extends EncryptionHandlerException {

	/**
	 * The message falls back to the base default text, and getMessageId returns a placeholder
	 * text.
	 */
	public RetrievalMethodException() {
	}

	public RetrievalMethodException(Throwable cause) {
		super(cause);
	}

	public RetrievalMethodException(String messageId) {
		super(messageId);
	}

	public RetrievalMethodException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public RetrievalMethodException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public RetrievalMethodException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
