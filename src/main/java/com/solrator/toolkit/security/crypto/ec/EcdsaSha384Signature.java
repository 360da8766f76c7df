/*
 * ECDSA signature variant that fixes SHA-384 as its digest at construction.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha384Signature extends EcdsaSignatureBase {
	
	EcdsaSha384Signature() {
		super( DigitalSignatureImpl.DigestAlgorithmInfo.SHA384 );
	}
	

}
