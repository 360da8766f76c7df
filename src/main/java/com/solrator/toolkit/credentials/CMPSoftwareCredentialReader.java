package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Base class for a CMP software credential creator, recoverer, or creator-or-recoverer.
 */
public abstract class CMPSoftwareCredentialReader extends CMPCredentialReader {
	/** A handler for the software-specific bits of reading a CMP credential. */
	private SoftwareCmpDelegate softwareDelegate;

	/**
	 * Create a CMP software credential reader.
	 * @param referenceNumber The CMP reference number. Cannot be null.
	 * @param authorizationCode The CMP authorization code. Cannot be null.
	 * @param action The credential action ({@code CREATE}, {@code RECOVER}, {@code AUTO_DETECT}).
	 */
	CMPSoftwareCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode,
			CredentialAction action) {
		if (referenceNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}
		if (authorizationCode == null) {
			throw new IllegalArgumentException("'authroizationCode' cannot be null");
		}

		// The same delegate serves as both the CMP handler and the verifier.
		softwareDelegate = new SoftwareCmpDelegate(referenceNumber, authorizationCode, action);
		delegate = softwareDelegate;
		verifier = softwareDelegate;
	}

	/**
	 * Set the key generation utility for use by the client's key-pair generator.
	 * 
	 * @param clientKeyGeneratorUtil The utility that will be used to generate key pairs on the client.
	 */
	public final void setClientKeyGenerationUtil(KeyGenerationUtil clientKeyGeneratorUtil) {
		// Valid only after the constructor has set softwareDelegate.
		softwareDelegate.setClientKeyGenerationUtil(clientKeyGeneratorUtil);
	}
}
