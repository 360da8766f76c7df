/*
 * Represents a DSA private key that lives on a PKCS#11 token, addressed by the connection, a
 * session and an object handle. The DSA parameters are fetched from the token through the JNI
 * layer. The private value x is never returned.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

public final class TokenDSAPrivateKey extends TokenPrivateKey implements DSAPrivateKey 
{
	private DSAParams cachedParams;
	private static final long serialVersionUID = 0L;
	
	
	public TokenDSAPrivateKey(PKCS11LibraryConnection connection, long session, long objectHandle, long objectHandleToCopyFrom) {
		super(connection, session, objectHandle, objectHandleToCopyFrom);
	}


	// Key
	@Override
	public String getAlgorithm() {
		return "DSA";
	}


	// DSAPrivateKey
	@Override
	public DSAParams getParams() {
		if (this.cachedParams == null) {
			try {
				return getPKCS11LibraryConnection().getJNIPKCS11().getDSAParams(getSession(), getObjectHandle());
			} catch (Exception e) {
				throw new RuntimeException("Unable to extract the DSA parameters from the PKCS#11-based DSA private key", e);
			}
		}
		return this.cachedParams;
	}


	@Override
	public int getKeyLength()
	{
		// Bit length of the prime p, so a key with a 2048-bit p reports 2048; a failure to read
		// the parameters surfaces as RuntimeException.
		return getParams().getP().bitLength();
	}


	@Override
	public BigInteger getX() throws RuntimeException
	{
		// Always throws: the private value is not available through this object.
		throw new RuntimeException("Caught attempt to access private key material from a PKCS#11-based DSA private key");
	}
	

}
