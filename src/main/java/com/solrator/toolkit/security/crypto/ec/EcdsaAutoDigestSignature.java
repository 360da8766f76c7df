/*
 * Creates an ECDSA signature whose digest is picked from the key's curve. Each key load runs the
 * base key loading first, then maps the curve's field size in bits to a SHA digest.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

final class EcdsaAutoDigestSignature extends EcdsaSignatureBase {

	
	/**
	 * Below 224 bits gives SHA-1, below 256 SHA-224, below 384 SHA-256, below 512 SHA-384,
	 * otherwise SHA-512. For example, a 256-bit field gives SHA-256 and a 521-bit field gives
	 * SHA-512. A size of zero or less skips the first test and yields SHA-224.
	 */
	static DigitalSignatureImpl.DigestAlgorithmInfo digestForKeySize( int keySize ) {
		if ( keySize > 0 && keySize < 224 ) return( DigitalSignatureImpl.DigestAlgorithmInfo.SHA1 );
		if ( keySize < 256 ) return( DigitalSignatureImpl.DigestAlgorithmInfo.SHA224 );
		if ( keySize < 384 ) return( DigitalSignatureImpl.DigestAlgorithmInfo.SHA256 );
		if ( keySize < 512 ) return( DigitalSignatureImpl.DigestAlgorithmInfo.SHA384 );
		return( DigitalSignatureImpl.DigestAlgorithmInfo.SHA512 );
	}
	
	//
	// Construct the object; the digest is chosen from the curve size when a key is loaded.
	//
	EcdsaAutoDigestSignature() {
		super( null );
	}
	
	@Override
	protected void engineInit( PublicKey key,
			                   AlgorithmParameterSpec params
                             ) throws InvalidKeyException
	{
		// Must come first, since it resets and reloads curveParams, which the next line reads.
		super.engineInit( key, params );
		setDigestAlgInfo( digestForKeySize( curveParams.getCurve().getField().getFieldSize() ));
	}

	
	@Override
	protected void engineInit( PrivateKey key, 
			                   AlgorithmParameterSpec params 
                             ) throws InvalidKeyException
	{
	   super.engineInit( key, params );
	   setDigestAlgInfo( digestForKeySize( curveParams.getCurve().getField().getFieldSize() ));
	}
	
}
