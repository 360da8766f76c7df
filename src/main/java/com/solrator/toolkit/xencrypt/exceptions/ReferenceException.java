/*
 * Checked direct XMLEException subclass with no state of its own; every constructor passes its
 * arguments straight up.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class ReferenceException extends XMLEException {

	public ReferenceException() {
	}

	public ReferenceException(Throwable cause) {
		super(cause);
	}

	public ReferenceException(String messageId) {
		super(messageId);
	}

	public ReferenceException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public ReferenceException(String messageId, Object[] args) {
		super(messageId, args);
	}

	/**
	 * Combines MessageFormat placeholder filling with a cause kept for printing.
	 */
	public ReferenceException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
