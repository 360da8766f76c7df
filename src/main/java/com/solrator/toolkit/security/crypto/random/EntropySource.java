package com.solrator.toolkit.security.crypto.random;

/**
 * A public interface to allow users to implement a custom source for
 * entropy.
 */
public interface EntropySource
{
	/**
	 * Provide a way for user implementations to supply entropy.
	 *
	 * @param length the number of bytes of entropy required
	 * @return a byte array of size <code>length</code>
	 */
	byte[] getEntropy(int length);
}
