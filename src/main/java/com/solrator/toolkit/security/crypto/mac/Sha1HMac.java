package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the SHA-1 hash algorithm.
 */
public final class Sha1HMac
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>Sha1HMac</code> object.
	 */
	public Sha1HMac()
	{
		// 64 matches the SHA-1 input block size in bytes, the block length HMAC works in.
		super(AlgorithmID.MessageDigestAlgs.id_sha1, 64);
	}
}
