package com.solrator.toolkit.security.crypto.cipher;

/**
 * Padding choices enumerated here: no padding or PKCS5 padding.
 */
enum PaddingScheme
{
	None,
	PKCS5;
}
