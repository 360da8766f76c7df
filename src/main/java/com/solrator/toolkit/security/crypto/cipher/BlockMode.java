/*
 * Names the block chaining modes ECB and CBC as enum constants.
 */
package com.solrator.toolkit.security.crypto.cipher;

enum BlockMode
{
	ECB,
	CBC;
}
