package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Creates a CAPI-based  certificate and key pair credential.
 */
public final class CapiCredentialCreator extends CapiCmpCredentialReader {
	/**
	 * Create a CAPI-based credential reader.
	 * @param referenceNumber CMP reference number.
	 * @param authorizationCode CMP authorization code.
	 */
	public CapiCredentialCreator(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode) {
		// Always creates; it never recovers.
		super(referenceNumber, authorizationCode, CredentialAction.CREATE);
	}

    /**
     * Returns the name of this credential reader.
     * @return The name of this credential reader.
     */
	@Override
    public String getType() {
        return "CapiCredentialCreator";
    }
}
