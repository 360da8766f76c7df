/*
 * Token credential reader fixed to CredentialAction.RECOVER: each constructor hands its arguments
 * to CMPTokenCredentialReader with that action. A trailing SecureStringBuffer is passed as the
 * recovery key password and a trailing String as the protection profile. The shortest form passes
 * null for the request authenticator and recovery key password. Unlike the creator classes, it
 * also lets the caller ask for the user key pair version to be preserved before the parent does
 * its work.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

public final class TokenCredentialRecoverer extends CMPTokenCredentialReader 
{
	/**
	* @param   password          entrust file password
	* @param   code              user's authorization code
	* @param   slotId            token slot
	* @param   connection        pkcs #11 library
	*/
	public TokenCredentialRecoverer(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection) 
	{
		// The cast makes the null match the recovery-key-password overload instead of the
		// protection-profile one.
		super(password, code, slotId, connection, null, (SecureStringBuffer)null, CredentialAction.RECOVER);
	}


	public TokenCredentialRecoverer(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, SecureStringBuffer recoveryKeyPassword) 
	{
		super(password, code, slotId, connection, requestAuthenticator, recoveryKeyPassword, CredentialAction.RECOVER);
	}


	public TokenCredentialRecoverer(SecureStringBuffer password, AuthorizationCode code, int major, int minor, int patch, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, SecureStringBuffer recoveryKeyPassword) 
	{
		super(password, code, slotId, connection, requestAuthenticator, recoveryKeyPassword, CredentialAction.RECOVER);
	}


	/**
	 * Same as above, but with a protection profile name instead of a recovery key password.
	 */
	public TokenCredentialRecoverer(SecureStringBuffer password, AuthorizationCode code, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, String protectionProfile) 
	{
		super(password, code, slotId, connection, requestAuthenticator, protectionProfile, CredentialAction.RECOVER);
	}


	public TokenCredentialRecoverer(SecureStringBuffer password, AuthorizationCode code, int major, int minor, int patch, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer requestAuthenticator, String protectionProfile) 
	{
		super(password, code, slotId, connection, requestAuthenticator, protectionProfile, CredentialAction.RECOVER);
	}


	@Override
	public String getType() 
	{
		return "TokenCredentialRecoverer";
	}


	/**
	 * Only a public entry to the inherited applyPreserveUserKeyPairVersion; the effect of the flag
	 * is handled in the parent class.
	 */
	public void setPreserveUserKeyPairVersion(boolean preserveVersion)
	{
		super.applyPreserveUserKeyPairVersion(preserveVersion);
	}
}
