package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the SHA-256 hash algorithm.
 */
public final class Sha256HMac
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>Sha256HMac</code> object.
	 */
	public Sha256HMac()
	{
		// 64 matches the SHA-256 input block size in bytes, the block length HMAC works in.
		super(AlgorithmID.MessageDigestAlgs.id_sha256, 64);
	}
}
