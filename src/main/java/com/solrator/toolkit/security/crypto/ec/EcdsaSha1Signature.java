/*
 * ECDSA signature variant that fixes SHA-1 as its digest at construction.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha1Signature extends EcdsaSignatureBase {
	
	EcdsaSha1Signature() {
		super( DigitalSignatureImpl.DigestAlgorithmInfo.SHA1 );
	}
	

}
