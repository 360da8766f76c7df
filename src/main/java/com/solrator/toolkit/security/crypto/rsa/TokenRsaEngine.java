/*
 * Performs RSA private-key operations with a key stored on a PKCS#11 token. initEngine accepts
 * only a TokenRSAPrivateKey and records the mode. processBlock opens a temporary session on the
 * key's slot, initialises the operation against the key's object handle, then signs or decrypts a
 * copy of the input. Library and token failures surface as unchecked RuntimeExceptions, not
 * BadPaddingException.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class TokenRsaEngine extends RsaCipherEngine
{
    private boolean signing;
    private TokenRSAPrivateKey tokenKey;


	@Override
	void initEngine(boolean b, Key key, AlgorithmParameterSpec ralgp, SecureRandom sr, String str) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		try
		{
			if(key instanceof TokenRSAPrivateKey)
				tokenKey = (TokenRSAPrivateKey) key;
			else
				throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys that exist on a smart card (token); unsupported key found (" + key.getClass().getName() + ")");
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
		PKCS11LibraryConnection connection = tokenKey.getPKCS11LibraryConnection();
		JNIPKCS11 jnipkcs11 = null;
		try
		{
			jnipkcs11 = connection.getJNIPKCS11();
		}
		catch (UserFatalException e)
		{
			// The connection is fetched on each block, and a failure is rethrown unchecked because
			// processBlock declares only padding and block-size exceptions.
			throw new RuntimeException("Unable to access the PKCS#11 device", e);
		}

		long slotID = tokenKey.getSlotID();
		// Stays 0 if getTemporarySession throws, so the finally block then releases session 0.
		long session = 0L;
		long hReference = tokenKey.getObjectHandle();

		// The copy gives the token call an exact-length array that the finally block can wipe
		// without touching the caller's buffer.
		byte[] data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);

		if(signing)
		{
			try
			{
				session = jnipkcs11.getTemporarySession(slotID);
				// mechanism 1 = CKM_RSA_PKCS
				jnipkcs11.signInit(session, 1L, hReference);
				return jnipkcs11.sign(session, data);
			}
			catch (UserFatalException e)
			{
				throw new RuntimeException("Signing failed", e);
			}
			finally
			{
				// wipe the copied input off the heap
				SecureUtils.wipe(data);
				// Runs on success and on failure, so the temporary session is handed back either
				// way.
				jnipkcs11.releaseTemporarySession(slotID, session);
			}
		}
		else
		{
			try
			{
				session = jnipkcs11.getTemporarySession(slotID);
				// Uses the same mechanism and key handle as the signing path; the init must come
				// before decrypt on this session.
				jnipkcs11.decryptInit(session, 1L, hReference);
				return jnipkcs11.decrypt(session, data);
			}
			catch (UserFatalException e)
			{
				throw new RuntimeException("Decryption failed", e);
			}
			finally
			{
				SecureUtils.wipe(data);
				jnipkcs11.releaseTemporarySession(slotID,session) ;
			}
		}
	}
}
