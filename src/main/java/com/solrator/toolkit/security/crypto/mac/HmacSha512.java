package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the SHA-512 hash algorithm.
 */
final class HmacSha512
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>HmacSha512</code> object.
	 */
	HmacSha512()
	{
		// 128 matches the SHA-512 input block size in bytes, the block length HMAC works in.
		super(AlgorithmID.MessageDigestAlgs.id_sha512, 128);
	}
}
