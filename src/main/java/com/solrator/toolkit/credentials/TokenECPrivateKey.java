/*
 * Represents an EC private key that lives on a PKCS#11 token, addressed by the connection, a
 * session and an object handle. The curve's domain parameters are fetched from the token through
 * the JNI layer. The private value s is never returned.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class TokenECPrivateKey extends TokenPrivateKey implements ECPrivateKey
{
	private ECParameterSpec cachedParams;
	private static final long serialVersionUID = 0L;

	
	public TokenECPrivateKey(PKCS11LibraryConnection connection, long session, long objectHandle, long objectHandleToCopyFrom)
	{
		super(connection, session, objectHandle, objectHandleToCopyFrom);
	}


	// Key
	@Override
	public String getAlgorithm()
	{
		return "EC";
	}


	// ECPrivateKey
	@Override
	public ECParameterSpec getParams()
	{
		if (this.cachedParams == null)
		{
			try 
			{
				return getPKCS11LibraryConnection().getJNIPKCS11().getECDomainParams(getSession(), getObjectHandle());
			} 
			catch (Exception e) 
			{
				throw new RuntimeException("Unable to extract the EC domain parameters from the PKCS#11-based EC private key", e);
			}
		}
			
		return this.cachedParams;
	}
	
	
	@Override
	public int getKeyLength()
	{
		// Field size of the curve in bits, so a key on the P-256 curve reports 256; a failure to
		// read the parameters surfaces as RuntimeException.
		return getParams().getCurve().getField().getFieldSize();
	}
	
	
	@Override
	public BigInteger getS() 
	{
		// Always throws: the private scalar is not available through this object.
		throw new RuntimeException("Caught attempt to access private key material from a PKCS#11-based EC private key");		
	}


}
