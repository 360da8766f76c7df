/*
 * Token credential reader that passes CredentialAction.AUTO_DETECT to CMPTokenCredentialReader. It
 * has the same three constructor forms as the creator and the recoverer: arguments only, with a
 * request authenticator and recovery key password, or with a request authenticator and protection
 * profile.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

public final class TokenCredentialCreatorOrRecoverer extends CMPTokenCredentialReader 
{
	public TokenCredentialCreatorOrRecoverer(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection) 
	{
		// The cast selects the SecureStringBuffer constructor of the parent, so null is taken as a
		// missing recovery key password.
		super(password, code, slotId, connection, null, (SecureStringBuffer)null, CredentialAction.AUTO_DETECT);
	}


	public TokenCredentialCreatorOrRecoverer(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, SecureStringBuffer recoveryKeyPassword) 
	{
		super(password, code, slotId, connection, requestAuthenticator, recoveryKeyPassword, CredentialAction.AUTO_DETECT);
	}


	public TokenCredentialCreatorOrRecoverer(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, String protectionProfile) 
	{
		super(password, code, slotId, connection, requestAuthenticator, protectionProfile, CredentialAction.AUTO_DETECT);
	}


	@Override
	public String getType() 
	{
		return "TokenCredentialCreatorOrRecoverer";
	}
}
