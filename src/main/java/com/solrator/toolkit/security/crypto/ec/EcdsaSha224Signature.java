/*
 * ECDSA signature variant that fixes SHA-224 as its digest at construction.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha224Signature extends EcdsaSignatureBase {

	
	EcdsaSha224Signature() {
		super( DigitalSignatureImpl.DigestAlgorithmInfo.SHA224 );
	}
	
}
