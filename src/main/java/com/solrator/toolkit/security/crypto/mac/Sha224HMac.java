package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the SHA-224 hash algorithm.
 */
public final class Sha224HMac
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>Sha224HMac</code> object.
	 */
	public Sha224HMac()
	{
		// 64 matches the SHA-224 input block size in bytes, the block length HMAC works in.
		super(AlgorithmID.MessageDigestAlgs.id_sha224, 64);
	}
}
