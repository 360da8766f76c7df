/*
 * Checked direct XMLEException subclass thrown by IdReferenceResolver.resolve, which wraps any
 * failure under the ReferenceResolver.01 identifier.
 */
package com.solrator.toolkit.xencrypt.exceptions;

public class ReferenceResolverException extends XMLEException {

	public ReferenceResolverException() {
	}

	public ReferenceResolverException(Throwable cause) {
		super(cause);
	}

	public ReferenceResolverException(String messageId) {
		super(messageId);
	}

	/**
	 * The resolver calls this with the caught exception, so printing shows this trace and then the
	 * cause's.
	 */
	public ReferenceResolverException(String messageId, Throwable cause) {
		super(messageId, cause);
	}

	public ReferenceResolverException(String messageId, Object[] args) {
		super(messageId, args);
	}

	public ReferenceResolverException(String messageId, Object[] args, Throwable ex) {
		super(messageId, args, ex);
	}
}
