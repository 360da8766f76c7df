package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * A class representing a Keyed-hash Message Authentication Code (HMAC) using
 * the SHA-384 hash algorithm.
 */
public final class Sha384HMac
	extends AbstractHmac
{
	/**
	 * Constructs a new <code>Sha384HMac</code> object.
	 */
	public Sha384HMac()
	{
		// 128 matches the SHA-384 input block size in bytes. SHA-384 shares the SHA-512 block
		// length.
		super(AlgorithmID.MessageDigestAlgs.id_sha384, 128);
	}
}
