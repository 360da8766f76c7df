package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.dsa.DsaWithNoneSignature;

/**
 * Raw DSA Signature engine. This class performs pure raw DSA without hashing
 * the incoming data. The incoming data is assumed to be the hash of the message
 * and is used as-is for computing the signature.
 */
public final class EntrustRawDSAPKCS11 extends EntrustDSA
{

	public EntrustRawDSAPKCS11()
	{
		// This runs after the EntrustDSA constructor, so the no-hash engine is what dsaSignature
		// finally holds.
		dsaSignature = new DsaWithNoneSignature();
	}

}
