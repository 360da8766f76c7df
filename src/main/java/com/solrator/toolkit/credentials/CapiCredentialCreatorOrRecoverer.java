package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Creates or recovers a CAPI-based  certificate and key pair credential.
 */
public final class CapiCredentialCreatorOrRecoverer extends CapiCmpCredentialReader {
	/**
	 * Create a CAPI-based credential reader that decides automatically whether to create or recover credentials.
	 * @param referenceNumber CMP reference number.
	 * @param authorizationCode CMP authorization code.
	 */
	public CapiCredentialCreatorOrRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode) {
		// Leaves the choice between create and recover to detection at run time.
		super(referenceNumber, authorizationCode, CredentialAction.AUTO_DETECT);
	}

    /**
     * Returns the name of this credential reader.
     * @return The name of this credential reader.
     */
	@Override
    public String getType() {
        return "CapiCredentialCreatorOrRecoverer";
    }
}
