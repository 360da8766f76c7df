package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the SHA-512 hash algorithm.
 */
public final class Sha512HMac
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>Sha512HMac</code> object.
	 */
	public Sha512HMac()
	{
		// 128 matches the SHA-512 input block size in bytes, the block length HMAC works in.
		super(AlgorithmID.MessageDigestAlgs.id_sha512, 128);
	}
}
