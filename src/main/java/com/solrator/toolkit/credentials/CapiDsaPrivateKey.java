/*
 * Wraps a CryptKey as a private key that reports DSA as its algorithm. The DSA domain parameters
 * come from the key's exported public key and are fetched only when first requested.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.EntrustLogicError;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public final class CapiDsaPrivateKey extends CapiPrivateKey implements DSAKey {
	private static final long serialVersionUID = 0;
	private DSAParams params;

	public CapiDsaPrivateKey(CryptKey cryptKey) {
		super(cryptKey);
	}

	/**
	 * @return "DSA", the name of the algorithm associated with this key.
	 */
	@Override
	public String getAlgorithm() {
        return "DSA";
    }

	/* Extracts the public key for the public DSA parameters. */
	@Override
	public DSAParams getParams() {
		// The parameters are cached after the first successful export, so later calls skip the
		// export. A failed export leaves the field null, and the next call tries again.
		if (params == null) {
			try {
				params = ((DSAPublicKey)cryptKey.exportPublicKey()).getParams();
			} catch (ClassCastException e) {
				throw new EntrustLogicError(e);
			} catch (CapiException e) {
	            throw new RuntimeException("Unable to extract the modulus from the MSCAPI-based DSA private key", e);
			}
		}
		return params;
	}
}
