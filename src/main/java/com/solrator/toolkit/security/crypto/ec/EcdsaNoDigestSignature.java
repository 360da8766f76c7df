/*
 * Creates the ECDSA signature with a null digest algorithm info.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaNoDigestSignature extends EcdsaSignatureBase {
	
	EcdsaNoDigestSignature() {
		super(null);
	}
	


}
