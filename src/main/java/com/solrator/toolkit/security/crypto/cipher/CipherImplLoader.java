/*
 * Loads a class by name and creates an instance of it as a CipherImpl, in the form that
 * AccessController.doPrivileged runs.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.PrivilegedExceptionAction;

class CipherImplLoader implements PrivilegedExceptionAction<CipherImpl>
	{
		CipherImplLoader(SymmetricBlockCipher cipher, String implClassName)
		{
			this.cipher = cipher;
			this.implClassName = implClassName;
		}
		
		@Override
		public CipherImpl run() throws Exception
		{
			// Needs a no-argument constructor the caller can reach; a class of another type fails
			// the cast with ClassCastException.
			return (CipherImpl)(Class.forName(this.implClassName).newInstance());
		}
		
		private final SymmetricBlockCipher cipher;
		private final String implClassName;
	};
