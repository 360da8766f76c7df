package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Base class for a native Windows security API (CAPI) CMP credential creator, recoverer, or creator-or-recoverer.
 */
public abstract class CapiCmpCredentialReader extends CMPCredentialReader {
	/** A handler for the CAPI bits of reading a CMP credential. */
	private InternalCapiCmpCredentialReader internalReader;

	/**
	 * Create a CAPI CMP credential reader.
	 * @param referenceNumber The CMP reference number. Cannot be null.
	 * @param authorizationCode The CMP authorization code. Cannot be null.
	 * @param action The credential action ({@code CREATE}, {@code RECOVER}, {@code AUTO_DETECT}).
	 */
	CapiCmpCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode,
			CredentialAction action) {
		if (referenceNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}
		if (authorizationCode == null) {
			throw new IllegalArgumentException("'authroizationCode' cannot be null");
		}

		// The internal reader is both the CMP handler and the verifier.
		internalReader = new InternalCapiCmpCredentialReader(referenceNumber, authorizationCode, action);
		delegate = internalReader;
		verifier = internalReader;
	}
}
