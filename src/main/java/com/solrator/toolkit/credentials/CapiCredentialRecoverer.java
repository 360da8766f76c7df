package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Recovers a CAPI-based  certificate and key pair credential.
 */
public final class CapiCredentialRecoverer extends CapiCmpCredentialReader {
	/**
	 * Create a CAPI-based credential reader.
	 * @param referenceNumber CMP reference number.
	 * @param authorizationCode CMP authorization code.
	 */
	public CapiCredentialRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode) {
		super(referenceNumber, authorizationCode, CredentialAction.RECOVER);
	}

    /**
     * Returns the name of this credential reader.
     * @return The name of this credential reader.
     */
	@Override
    public String getType() {
        return "CapiCredentialRecoverer";
    }

	/**
	 * Sets whether the user key pair version is preserved on recovery.
	 * @param preserveUserKeyPairVersion Set to {@code true} to preserve the user key pair version, {@code false} otherwise.
	 */
	public void setPreserveUserKeyPairVersion(boolean preserveUserKeyPairVersion) {
		// Exposes publicly the package-private flag, for recovery only.
		super.applyPreserveUserKeyPairVersion(preserveUserKeyPairVersion);
	}
}
