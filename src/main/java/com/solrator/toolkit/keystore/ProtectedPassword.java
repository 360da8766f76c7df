package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * <code>ProtectedPassword</code> supplies a password as a
 * <code>SecureStringBuffer</code>.
 */
public interface ProtectedPassword
{

	/**
	 * Returns the password held by the implementation.
	 */
	public SecureStringBuffer getPassword();

}
