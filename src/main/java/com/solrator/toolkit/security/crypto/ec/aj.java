package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the algorithm SPECIFIEDwithECDSA using a software EC key: ECDSA with the
 * digest algorithm that the ecdsa-with-Specified parameters name.
 *
 * <p>The class name is looked up by reflection.</p>
 */
final class aj extends EcdsaSignatureBase {

	aj() {
		super( null );
	}

	@Override
	protected void engineInit( PublicKey key, AlgorithmParameterSpec params ) throws InvalidKeyException
	{
		// The key is loaded without the parameters, which only choose the digest.
		super.engineInit( key, null );
		// The base init runs first, so when the parameters are rejected the key has already been
		// loaded.
		setDigestAlgInfo( digestOf( params ));
	}

	@Override
	protected void engineInit( PrivateKey key, AlgorithmParameterSpec params ) throws InvalidKeyException
	{
		super.engineInit( key, null );
		// The digest is set from the parameters, in the same order as for the public key.
		setDigestAlgInfo( digestOf( params ));
	}

	private static DigitalSignatureImpl.DigestAlgorithmInfo digestOf( AlgorithmParameterSpec params )
			throws InvalidKeyException
	{
		// A null spec fails this test too, so init without parameters is always rejected.
		if ( !( params instanceof EcdsaWithSpecifiedParameterSpec ))
		throw new InvalidKeyException( "SPECIFIEDwithECDSA requires EcdsaWithSpecifiedParameterSpec parameters" );
		try {
			return DigitalSignatureImpl.DigestAlgorithmInfo.getInstance( ((EcdsaWithSpecifiedParameterSpec) params).getHashAlgorithm() );
		}
		catch( NoSuchAlgorithmException e ) {
			// An unknown digest is reported as InvalidKeyException, the one checked exception
			// engineInit declares.
			throw new InvalidKeyException( "Unsupported SPECIFIEDwithECDSA digest algorithm", e );
		}
	}
}
