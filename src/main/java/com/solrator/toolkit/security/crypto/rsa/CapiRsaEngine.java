/*
 * Performs RSA private-key operations through a key held in the Microsoft CryptoAPI. initEngine
 * accepts only a CapiRsaPrivateKey and records the mode, ignoring the parameter spec, random
 * source and string. processBlock then passes each block to that key's CryptKey, encrypting when
 * signing and decrypting otherwise.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class CapiRsaEngine extends RsaCipherEngine
{
	private boolean signing;
	/**
	 * Set by initEngine and read by processBlock without a check, so initEngine must run first.
	 */
	private CapiRsaPrivateKey privateKey;

	@Override
	void initEngine(boolean b, Key key, AlgorithmParameterSpec ralgp, SecureRandom sr, String str) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		try
		{
			if(key instanceof CapiRsaPrivateKey)
				privateKey = (CapiRsaPrivateKey) key;
			else
				throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys that are accessable through the Microsoft CryptoAPI; unsupported key found (" + key.getClass().getName() + ")");
			signing = b;
		}
		catch(InvalidKeyException rsa)
		{
			throw rsa;
		}
	}

	@Override
	byte[] processBlock(byte[] bytes, int offset, int length) throws BadPaddingException, IllegalBlockSizeException
	{
		
		CryptKey cryptKey = privateKey.getCryptKey();

		// The mode flag alone picks the call: a signature here is the CryptKey's encrypt, not a
		// separate sign call.
		if(signing)
		{
			try 
			{
				return cryptKey.encrypt(true, bytes, offset, length);
			} 
			catch (CapiException e) 
			{
				throw (BadPaddingException) new BadPaddingException ("Signing failed using a private key that exists in CAPI: " + e.getMessage()).initCause(e);
			}
		}
		else
		{
			try 
			{
				return  cryptKey.decrypt(true, bytes, offset, length);
			} 
			catch (CapiException e) 
			{
				// Unlike the signing path, this message leaves out the CapiException text, which
				// stays reachable only through the cause.
				throw (BadPaddingException) new BadPaddingException ("Decryption failed using a private key that exists in CAPI").initCause(e);
			}
		}
	}
}
