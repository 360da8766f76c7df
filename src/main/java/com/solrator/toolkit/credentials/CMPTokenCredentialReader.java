package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Base class for a CMP token credential creator, recoverer, or creator-or-recoverer.
 */
public abstract class CMPTokenCredentialReader extends CMPCredentialReader {
	/** A handler for the token-specific bits of reading a CMP credential. */
	private TokenCmpDelegate tokenDelegate;

	/**
	 * Create a CMP token credential reader.
	 * @param referenceNumber The CMP reference number. Cannot be null.
	 * @param authorizationCode The CMP authorization code. Cannot be null.
	 * @param tokenSlotId The slot id of the token.
	 * @param pkcs11LibraryConnection The PKCS#11 library connection. Cannot be <code>null</code>.
	 * @param soPin Security officer personal identification number.
	 * @param userPin User personal identification number.
	 * @param action The credential action ({@code CREATE}, {@code RECOVER}, {@code AUTO_DETECT}).
	 */
	CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode,
			long tokenSlotId, PKCS11LibraryConnection pkcs11LibraryConnection,
			SecureStringBuffer soPin, SecureStringBuffer userPin, CredentialAction action) {
		// The PINs are not checked here and may be null in this form.
		if (referenceNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}
		if (authorizationCode == null) {
			throw new IllegalArgumentException("'authorizationCode' cannot be null");
		}
		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}

		// The single token delegate is both the CMP handler and the verifier, so both views always
		// share one state.
		tokenDelegate = new TokenCmpDelegate(referenceNumber, authorizationCode, pkcs11LibraryConnection,
				tokenSlotId, soPin, userPin, action);
		delegate = tokenDelegate;
		verifier = tokenDelegate;
	}

	/**
	 * Create a CMP token credential reader.
	 * @param refNumber The CMP reference number. Cannot be null.
	 * @param authCode The CMP authorization code. Cannot be null.
	 * @param tokenSlotId The slot id of the token.
	 * @param pkcs11LibraryConnection The PKCS#11 library connection. Cannot be <code>null</code>.
	 * @param soPin Security officer PIN. Cannot be null.
	 * @param secConfigName The label of the token security configuration. Cannot be null.
	 * @param action The credential action ({@code CREATE}, {@code RECOVER}, {@code AUTO_DETECT}).
	 */
	CMPTokenCredentialReader(SecureStringBuffer refNumber, AuthorizationCode authCode,
			long tokenSlotId, PKCS11LibraryConnection pkcs11LibraryConnection,
			SecureStringBuffer soPin, String secConfigName, CredentialAction action) {

		if (refNumber == null) {
			throw new IllegalArgumentException("'referenceNumber' cannot be null");
		}
		if (authCode == null) {
			throw new IllegalArgumentException("'authorizationCode' cannot be null");
		}
		if (pkcs11LibraryConnection == null) {
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}
		if (soPin == null) {
			throw new IllegalArgumentException("'soPin' cannot be null");
		}
		if (secConfigName == null) {
			throw new IllegalArgumentException("'label' cannot be null");
		}

		tokenDelegate = new TokenCmpDelegate(refNumber, authCode, pkcs11LibraryConnection, tokenSlotId,
				soPin, secConfigName, action);
		delegate = tokenDelegate;
		verifier = tokenDelegate;
	}

    /**
     * Set the token deletion mechanism.
     * @param tokenDeletionMechanism The mechanism to delete keys from the token.
     */
	public final void setDeletionMechanism(TokenDeletionMechanism tokenDeletionMechanism) {
		// Forwards to the token delegate; it has no effect on other CMP readers.
		tokenDelegate.setDeletionMechanism(tokenDeletionMechanism);
	}

	/**
	 * Package-private; it controls how CA certificates are handled on the token.
	 */
	final void setPublicCACerts(boolean isPublicCA) {
		tokenDelegate.setPublicCACerts(isPublicCA);
	}
}
