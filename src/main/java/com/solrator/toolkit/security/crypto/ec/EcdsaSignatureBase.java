package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Base for the ECDSA signature engines; subclasses only choose the digest, and signing and
 * verifying work on an already computed digest.
 */
abstract class EcdsaSignatureBase extends DigitalSignatureWithSoftDigestImpl {

	
	//
	// The curve parameters.  Note that either the curve parameters and the public
	// point, or the curve parameters and private component will exist at
	// one time, not both.
	//
	ECParameterSpec curveParams = null;
	private ECPoint publicPoint = null;
	private BigInteger privateValue = null;

	//
	// An EC operations provider that is initiated to the specific curve.
	//
	private CurveBase ecOperations = null;


	/**
	 * The digest info may be null, as the no-digest and auto-digest variants pass.
	 */
	EcdsaSignatureBase( DigitalSignatureImpl.DigestAlgorithmInfo digestInfo )
	{
      setDigestAlgInfo( digestInfo );
	}
	
	
   /**
    * Instantiate a concrete signature class by name
    * 
    * @param className the class to load
    * @return an instance of the object
    * @throws RuntimeException if this object can not be instantiated
    */
	static DigitalSignatureImpl createInstance( String className )
			throws RuntimeException
   {
      // The class is loaded inside a privileged action, and any failure is rethrown unchecked with
      // the class name.
      try {
         return AccessController
               .doPrivileged( new SignatureInstantiationAction( className ));
      } catch (Exception e) {
         throw new RuntimeException(
               "Unable to instantate an instance of the ECDSA signature implementation '"
                     + className + "'", e );
      }
   }

							
	@Override
	protected void engineInit( PublicKey key,
			                   AlgorithmParameterSpec params
                             ) throws InvalidKeyException
	{
		loadKey( key, params );
	}

	
	@Override
	protected void engineInit( PrivateKey key, 
			                   AlgorithmParameterSpec params 
                             ) throws InvalidKeyException
	{
	   loadKey( key, params );
	}
	

	/**
	 * Every field is cleared before loading, so a failed init never leaves the key from an earlier
	 * init in place.
	 */
	private void loadKey( Key key, AlgorithmParameterSpec params )
			 throws InvalidKeyException
   {
	   if ( params != null )
	   throw new InvalidKeyException( "Invalid parameters for an ECDSA signature algorithm; parameters are not supported" );
	   
	   privateValue = null;
	   publicPoint = null;
	   curveParams = null;
	   

      if ( key instanceof ECPrivateKey ) {
         loadPrivateKey( (ECPrivateKey) key );
         return;
      }
      
      if ( key instanceof ECPublicKey ) {
         loadPublicKey( (ECPublicKey) key );
         return;
      }
      
      // A confined key is accepted only when its key usage permits signing; otherwise init fails
      // before any key material is loaded.
      if ( key instanceof EcConfinedPrivateKey ) {
         EcConfinedPrivateKey confinedKey = (EcConfinedPrivateKey) key;
         if ( !confinedKey.isSigningAllowed() )
         throw new InvalidKeyException( "An attempt was made to sign, but signing is not permitted by the key usage bound to this confined EC private key" );

         loadPrivateKey( confinedKey.toPrivateKey() );
         return;
      }

      //
      // In addition to the standard key types, support the provider's own key interfaces.
      // Their curve parameters are converted to ASN.1 and the key components are
      // taken from them directly.
      //
      if ( key instanceof ECDSAPrivateKey ) {
         ECDSAPrivateKey providerPrivateKey = (ECDSAPrivateKey) key;
         try {
            loadPrivateKey( new EcPrivateKey( providerPrivateKey.getPrivateExponent(),
                                              EcParameterFactory.getInstance( providerPrivateKey.getECParameters().toASN1Object() )
                                            ));
         }
         catch( CodingException  e ) {
            throw new InvalidKeyException( "The EC private key does not have a valid encoding", e );
         }
      }
      else if ( key instanceof ECDSAPublicKey ) {
         ECDSAPublicKey providerPublicKey = (ECDSAPublicKey) key;
         try {
            loadPublicKey( new EcPublicKey( new ECPoint( providerPublicKey.getECPublicPoint().getXCoordinate().getBigInteger(),
                                                         providerPublicKey.getECPublicPoint().getYCoordinate().getBigInteger() ),
                                            EcParameterFactory.getInstance( providerPublicKey.getECParameters().toASN1Object() ) ));
         }
         catch( CodingException  e ) {
            throw new InvalidKeyException( "The EC public key does not have a valid encoding", e );
         }
      }
      else
      throw new InvalidKeyException( "This ECDSA signature algorithm implementation only operates with certain EC keys that exist in software (memory); unsupported key found (" + key.getClass().getName() + ")" );
   }
	
	
	private void loadPublicKey( ECPublicKey publicKey ) throws InvalidKeyException
	{
		ECParameterSpec ecParams = publicKey.getParams();
		ECPoint publicPoint = publicKey.getW();
		
		try {
			// The current operations object is passed in, and the curve parameters are checked
			// here before any key field is set.
			ecOperations = CurveBase.forParameters( ecParams, ecOperations );
		}
		catch( GeneralSecurityException e ) {
			throw new InvalidKeyException( "The EC public key is invalid", e );
		}
		this.publicPoint = publicPoint;
		this.curveParams = publicKey.getParams();
	}
	
	
	private void loadPrivateKey( ECPrivateKey  privateKey ) throws InvalidKeyException
	{
		ECParameterSpec ecParams = privateKey.getParams();
			
		try {
			ecOperations = CurveBase.forParameters( ecParams, ecOperations );
		}
		catch( GeneralSecurityException  e ) {
			throw new InvalidKeyException( "The EC private key is invalid", e );
		}
		privateValue = privateKey.getS();
		curveParams = ecParams;
	}
	
	
	@Override
	protected final byte[] engineSignUsingDigest( byte[] digest )	throws SignatureException
	{
		BigInteger order = curveParams.getOrder();
		BigInteger s, r, e;
		int bitLength = order.bitLength();
		// Drawing 64 extra bits before reducing keeps the modulo bias of the ephemeral key
		// negligible; with a 256-bit order, 320 random bits are reduced.
		int rndBitLen = bitLength + 64;
		
		
		//
		// Continue until we have a signature that meets all requirements.
		//
		SecureRandom rng = getPrng();
		while( true ) {
			//
			// A signature computation in ECDSA is defined as follows:
			//
			//     Z = Random( 1, order-1 )
			//     (x1,Y1) = Z x G
			//     r = x1 mod order
			//     s = (e + (d * r)) / Z mod order
			//
			// where e is the value of the message digest (truncated to the order bits), x1 is
			// the affine X coordinate of Z x G, d is the private exponent and G is
			// the generator defined in the curve.
			//
			BigInteger ephemeralKey = new BigInteger( rndBitLen, rng ).mod( order.subtract( BigInteger.ONE )).add( BigInteger.ONE );
			// The reduction already gives a value from 1 to order-1, so this check is only a
			// guard.
			if ( ephemeralKey.compareTo( order ) != -1 || ephemeralKey.equals( BigInteger.ZERO ))
			continue;
			
			//
			// Compute the affine X coordinate resulting from the ephemeral secret
			// key multiplied by the generator.
			//
			r = ecOperations.multiply( ephemeralKey, curveParams.getGenerator() ).getAffineX().mod( order);
			if ( BigInteger.ZERO.equals( r ) )
			continue;
		
			e = new BigInteger( 1, digest );
			//
			// Strip the leading bits of the digest, if the digest is longer than the
			// bits in the order.
			//
			int nShift = (digest.length << 3) - bitLength;
			if (nShift > 0) {
				e = e.shiftRight(nShift);
			}
			//
			// Compute s.  If s is zero, we got unlucky and need to start all over again
			s = ephemeralKey.modInverse( order ).multiply( e.add( r.multiply( privateValue ).mod ( order ))).mod( order );
			if ( BigInteger.ZERO.equals( s ))
			continue;
			break;
		}
		
		//
		// Encode r and s in the ECDSA-sig-value ASN.1 structure:
		//
		//  Ecdsa-Sig-Value ::= SEQUENCE {
		//      r INTEGER,
		//      s INTEGER
		//   }
		//
		SEQUENCE rs_seq = new SEQUENCE();
		rs_seq.addComponent( new INTEGER( r ));
		rs_seq.addComponent( new INTEGER( s ));
		
		return( DerCoder.encode( rs_seq ));
	}

	@Override
	protected final int engineSignUsingDigest( byte[] digest,
											  byte[] output,
											  int offset,
											  int length) throws SignatureException
	{
		// The temporary encoding is wiped after it is copied, even when the copy throws; the
		// buffer is not checked against length.
		byte internalSignature[] = engineSignUsingDigest( digest );
		//
		// Copy the contents of the internal signature to the caller's buffer.
		//
		try {
			System.arraycopy( internalSignature, 0, output, offset,
												internalSignature.length);
			return internalSignature.length;
		} finally {
			SecureUtils.wipe( internalSignature );
			internalSignature = null;
		}
	}

	@Override
	protected final boolean engineVerifyUsingDigest( byte[] digest, byte[] sigBytes ) throws SignatureException
	{
		try {
			//
			// Get the ASN.1 signature value as {r, s}
			//
			SEQUENCE rs_seq;
			BigInteger r, s;
			try {
				// Any decoding or cast failure, including fewer than two components, is reported
				// as an invalid signature rather than an exception.
				rs_seq = (SEQUENCE) DerCoder.decode( sigBytes );
				r = (BigInteger) ((INTEGER)rs_seq.getComponentAt( 0 )).getValue();
				s = (BigInteger) ((INTEGER)rs_seq.getComponentAt( 1 )).getValue();
			}
			catch( Exception e ) {
				return( false );
			}
			// Verifying before a key is loaded fails with a NullPointerException here.
			BigInteger order = curveParams.getOrder();
			//
			// r and s must be positive and less than n
			//
			if ( r.compareTo( BigInteger.ONE ) < 0 || r.compareTo( order ) >= 0 )
			return( false );

			if ( s.compareTo( BigInteger.ONE ) < 0 || s.compareTo( order ) >= 0 )
			return( false );

			/* Compute e from digest*/
			BigInteger e = new BigInteger(1, digest);
			
			// Strip the leading bits of the digest, if the digest is longer than the
			// bits in the order.
			//
			int nShift = (digest.length << 3) - order.bitLength();
			if (nShift > 0) {
				e = e.shiftRight(nShift);
			}
			//
			// Verify the quantities
			//
			//       u1 = s^-1  * e mod n
			//       u2 = s^-1 * r mod n
			//

			BigInteger sInv = s.modInverse( order );
			
			BigInteger u1 = sInv.multiply( e ).mod( order );
			if (u1.compareTo(BigInteger.ZERO) < 0) {
				u1 = u1.add(order);
			}
			
			BigInteger u2 = sInv.multiply( r ).mod( order );
			if (u2.compareTo(BigInteger.ZERO) < 0) {
				u2 = u2.add(order);
			}
			
			sInv.modInverse( order );
			
			//
			// Compute (x1, y1) = (u1 * G) + (u2 * q), where G is the generator for
			// the curve and 'q' is the public point of the signer's key.  The
			// signature is valid if x1 = r mod n.
			//
			ECPoint x = ecOperations.multiplyAndAdd( u1, curveParams.getGenerator(), u2, publicPoint );
			//
			// If the result is at infinity, the signature is invalid
			//
			BigInteger affnX = x.getAffineX();
			// A null affine X marks the point at infinity.
			if ( affnX == null )
			return( false );

			return( affnX.mod( order).equals(r));
		} finally {
			try {
				// The public point is checked on every return, and an invalid point turns the
				// result into a SignatureException.
				ecOperations.validatePoint( publicPoint, false );
			} catch( GeneralSecurityException gse ) {
				throw new SignatureException( "The EC public key is invalid", gse );
			}
		}
	}

	@Override
	protected final boolean engineVerifyUsingDigest( byte[] digest,
													 byte[] sigBytes,
													 int offset,
													 int length) throws SignatureException 
	{
		// The signature slice is copied so that the decoder sees exactly length bytes.
		byte[] internalSignature = new byte[length];
		System.arraycopy(sigBytes, offset, internalSignature, 0, length);

		try {
			return engineVerifyUsingDigest(digest, internalSignature);
		} finally {
			SecureUtils.wipe(internalSignature);
			internalSignature = null;
		}
	}

}
