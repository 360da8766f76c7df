package com.solrator.toolkit.credentials;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for credential creators, recoverers, and creator-or-recoverers.
 */
public abstract class CMPCredentialReader extends CredentialReader {
	/** RSA signature algorithm. */
	public static final int RSASignature = 0;
	/** DSA signature algorithm. */
	public static final int DSASignature = 1;
	/** ECDSA signature algorithm. */
	public static final int ECDSASignature = 2;
	/** PKIX4 CMP version. */
	public static final int PKIX4Version = 4;
	/** PKIX5 CMP version. */
	public static final int PKIX5Version = 5;

	/** A handler for the CMP-specific parts of reading credentials. */
	CmpReaderDelegate delegate;

	/**
	 * Force the client to use a v1 key pair.
	 */
	public final void setForceV1KeyPair(boolean forceV1KeyPair) {
		delegate.setForceV1KeyPair(forceV1KeyPair);
	}

	/**
	 * Set the preserve user key pair version flag. Used when recovering credentials.
	 */
	void applyPreserveUserKeyPairVersion(boolean preserve) {
		// Package-private; it is exposed publicly only by the recoverer subclass.
		delegate.setPreserveUserKeyPairVersion(preserve);
	}

	/**
	 * Set the algorithm parameters for use by the client's key-pair generator.
	 * 
	 * @param params The algorithm parameters for the client-generated key pair.
	 */
	public final void setClientKeyGenParams(AlgorithmParameterSpec params) {
		delegate.setClientKeyGenParams(params);
	}
}
