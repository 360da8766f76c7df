/*
 * Sets up an 8-byte-block DESede cipher and names its software and token implementation classes.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class TripleDesCipher extends SymmetricBlockCipher
{

	public TripleDesCipher() {
		super(8, "DESede", "com.solrator.toolkit.security.crypto.cipher.H", "com.solrator.toolkit.security.crypto.cipher.A");
	}
	
}
