package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the MD5 hash algorithm.
 */
public final class Md5HMac
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>Md5HMac</code> object.
	 */
	public Md5HMac()
	{
		// 64 matches the MD5 input block size in bytes, the block length HMAC works in.
		super(AlgorithmID.MessageDigestAlgs.md5, 64);
	}
}
