package com.solrator.toolkit.security.provider;

/**
 * An interface that can be implemented by classes that support the operation of
 * retrieving the length of the key in terms of its bit count.
 */

public interface KeyWithLength
{

	/**
	 * Return the size, in bits, of the key.
	 * 
	 * @return Size, in bits, of the key.
	 */

    public int getKeyLength();

}
