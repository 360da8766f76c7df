/*
 * ECDSA signature variant that fixes SHA-512 as its digest at construction.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha512Signature extends EcdsaSignatureBase {

	
	EcdsaSha512Signature() {
		super( DigitalSignatureImpl.DigestAlgorithmInfo.SHA512 );
	}
	
}
