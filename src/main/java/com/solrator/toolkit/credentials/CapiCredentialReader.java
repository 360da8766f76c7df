package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;

/**
 * Reads certificates and their corresponding keys from the CryptoAPI identity store.
 */
public final class CapiCredentialReader extends CredentialReader {
	/**
	 * Create a credential reader that reads a single credential from the Windows certificate store.
	 * @param identity A CryptoAPI-based identity value that represents a certificate with a corresponding key pair.
	 */
	public CapiCredentialReader(CapiIdentity identity) {
		// The CAPI source serves as the verifier; no CMP delegate is set.
		verifier = new CapiCredentialSource(identity);
	}

	/**
	 * Create a credential reader that reads a list of credentials from the Windows certificate store
	 * based on a specified list of certificate contexts.
	 * @param list An array of <code>CertContext</code> objects.
	 */
	public CapiCredentialReader(CertContext[] list) {
		// Reads all the credentials in the given contexts rather than a single identity.
		verifier = new CapiCredentialSource(list);
	}

	/**
	 * Returns the name of this credential reader.
	 * @return The name of this credential reader.
	 */
	@Override
	public String getType() {
		return "CapiCredentialReader";
	}
}
