/*
 * Mutable holder for four ints that package code reads and writes directly.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class IntTuple
{
	int position;
	int limit;
	
	int offset;
	int length;
};
