/*
 * ECDSA signature variant that fixes SHA-256 as its digest at construction.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha256Signature extends EcdsaSignatureBase {
	
	EcdsaSha256Signature() {
		super( DigitalSignatureImpl.DigestAlgorithmInfo.SHA256 );
	}
	
	
}
