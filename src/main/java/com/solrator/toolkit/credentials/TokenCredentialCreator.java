/*
 * Token credential reader fixed to CredentialAction.CREATE: each constructor passes its arguments
 * straight to CMPTokenCredentialReader with that action. Constructors ending in a
 * SecureStringBuffer pass a recovery key password, those ending in a String pass a protection
 * profile instead, and the shortest form passes null for both the request authenticator and the
 * recovery key password.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

public final class TokenCredentialCreator extends CMPTokenCredentialReader
{
	public TokenCredentialCreator(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection)
	{
		// The cast to SecureStringBuffer picks the recovery-key-password constructor, since a bare
		// null would also fit the String protection-profile one.
		super(password, code, slotId, connection, null, (SecureStringBuffer)null, CredentialAction.CREATE);
	}


	public TokenCredentialCreator(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, SecureStringBuffer recoveryKeyPassword)
	{
		super (password, code, slotId, connection, requestAuthenticator, recoveryKeyPassword, CredentialAction.CREATE);
	}


	public TokenCredentialCreator(SecureStringBuffer password, AuthorizationCode code, int major, int minor, int patch, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, SecureStringBuffer recoveryKeyPassword)
	{
		super(password, code, slotId, connection, requestAuthenticator, recoveryKeyPassword, CredentialAction.CREATE);
	}


	/**
	 * Passes a protection profile name in place of a recovery key password.
	 */
	public TokenCredentialCreator(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, String protectionProfile)
	{
		super(password, code, slotId, connection, requestAuthenticator, protectionProfile, CredentialAction.CREATE);
	}


	public TokenCredentialCreator(SecureStringBuffer password, AuthorizationCode code, int major, int minor, int patch, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, String protectionProfile)
	{
		super(password, code, slotId, connection, requestAuthenticator, protectionProfile, CredentialAction.CREATE);
	}


	@Override
	public String getType()
	{
		return "TokenCredentialCreator";
	}
}
