/*
 * Creates or recovers a credential on a PKCS#11 token over CMP, and serves as the SessionContext
 * the token writer reads during the write. createOrRecoverCredential requires the token writer,
 * verifies the user and prepares the write. It then opens a user session and a temporary session,
 * wipes the token PINs and runs the CMP transaction with a token-side key generator. After that it
 * protects the keys, records the profile version, registers a logout listener for the user
 * session, copies the confined-key entries and writes the credential. The SessionContext getters
 * return fields set along that path, so before it they return null, zero or false.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.KeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link CmpReaderDelegate} for PKCS#11 tokens.
 *
 */

class TokenCmpDelegate
	extends CmpReaderDelegate
	implements SessionContext
{
	private PKCS11LibraryConnection p11LibConnection;
	private JNIPKCS11 jniPkcs11;
	/**
	 * Handle of the user session. It stays open after success and is passed to the logout listener
	 * registered with the user.
	 */
	private long sessionHandle;
	private long slotId;
	/**
	 * Both PINs are wiped and nulled once the sessions are open.
	 */
	private SecureStringBuffer tokenPassword;
	private SecureStringBuffer secondaryPassword;
	private String tokenLabel;

	/**
	 * publicUserCerts is copied from the client settings during creation; publicCACerts starts
	 * false and changes only through its setter.
	 */
	private boolean publicUserCerts;
	private boolean publicCACerts;

	/**
	 * Null until creation. It then holds new entries built from each credential entry whose
	 * private key is a ConfinedPrivateKey.
	 */
	private List<CredentialEntry> apfKeyInfo;

	private TokenDeletionMechanism deletionMechanism;

	private int entrustProfileVersion;

	/**
	 * Shared by both constructors below; the token PIN, secondary PIN and token label stay null
	 * here.
	 */
	private
	TokenCmpDelegate(
		SecureStringBuffer streamPassword,
		AuthorizationCode authStrings,
		PKCS11LibraryConnection p11LibConnection,
		long slotId,
		CredentialAction handlerAction
	)
	{
		super(streamPassword, authStrings, handlerAction);
		this.slotId = slotId;
		this.p11LibConnection = p11LibConnection;
		this.publicCACerts = false;
	}

	TokenCmpDelegate(
		SecureStringBuffer streamPassword,
		AuthorizationCode authStrings,
		PKCS11LibraryConnection p11LibConnection,
		long slotId,
		SecureStringBuffer authenticationPin,
		String tokenLabel,
		CredentialAction handlerAction
	)
	{
		this(streamPassword, authStrings, p11LibConnection, slotId, handlerAction);
		this.tokenPassword = authenticationPin;
		this.tokenLabel = tokenLabel;
	}

	/**
	 * This form takes no token label, so the key generator is later told that none was given.
	 */
	TokenCmpDelegate(
		SecureStringBuffer streamPassword,
		AuthorizationCode authStrings,
		PKCS11LibraryConnection p11LibConnection,
		long slotId,
		SecureStringBuffer authenticationPin,
		SecureStringBuffer secondaryUnwrappingPin,
		CredentialAction handlerAction
	)
	{
		this(streamPassword, authStrings, p11LibConnection, slotId, handlerAction);
		this.tokenPassword = authenticationPin;
		this.secondaryPassword = secondaryUnwrappingPin;
	}

	/**
	 * Does nothing; the token path applies no password-rule check at this step.
	 */
	@Override
	void validateUserPassword(User loginUserContext, SecureStringBuffer userPassword)
	{
	}

	@Override
	void createOrRecoverCredential(
		User loginUserContext,
		SecureStringBuffer userPassword
	)
	throws UserFatalException
	{
		try {
			/*-
			 * Ensure the credential-writer is valid.
			 */

			prepareUser(loginUserContext);

			CredentialWriterBase pkiWriter = loginUserContext.getCredentialWriter().getHandler();

			try {
				// Only case 1 is accepted; any other writer type throws UserFatalException naming
				// the token writer.
				switch (CredentialActionIndexMap.writerIndexes[pkiWriter.getWriterType().ordinal()]) {
				    case 1:
					break;
				    default:
					throw new UserFatalException(
						"Unsupported credential writer; "
						+ "found: '" + pkiWriter.getWriterType()
						+ ", "
						+ "supported: ['"
						+ CredentialWriterType.TOKEN_WRITER
						+ "']"
					);
				}
			} catch (Exception t) { throw t; }

			verifyUser(loginUserContext);

			/*-
			 * Do any preparations required for the write operation ...
			 */

			prepareForWrite(userPassword);

			/*-
			 * Prepare to write the credential.
			 */

			pkiWriter.prepareWrite(this);
			// Read after prepareWrite, from the user's client settings, for isPublicUserCerts.
			this.publicUserCerts = loginUserContext.getClientSettings().getPublicTokenCerts();
			{
				/*-
				 * Perform the CMP transaction to create/recover the credential ...
				 */

				long temporaryTokenSessionHandle = 0; 
				long[] twoSessionHandles = null;
				try {
					// The JNI handle is fetched before the sessions open, so the cleanup below
					// works through it.
					this.jniPkcs11 = this.p11LibConnection.getJNIPKCS11(); 
					// Index 0 is the user session kept for later use; index 1 is the temporary
					// session, which is closed in the finally block.
					twoSessionHandles = TokenSession.openSessions(
						this.jniPkcs11,
						this.slotId,
						userPassword,
						this.tokenPassword,
						this.secondaryPassword,
						this.tokenLabel
					);
					this.sessionHandle = twoSessionHandles[0];
					temporaryTokenSessionHandle = twoSessionHandles[1];

					/*-
					 * Wipe the Tokens passwords from memory, once they have been used. 
					 */
					try {
						// Runs only after openSessions returns, because openSessions takes both
						// PINs.
						try {
							if (null != this.tokenPassword) {
								this.tokenPassword.wipe();
								this.tokenPassword = null;
							}
						} catch (Exception t) { throw t; }
						try {
							if (null != this.secondaryPassword) {
								this.secondaryPassword.wipe();
								this.secondaryPassword = null;
							}
						} catch (Exception t) { throw t; }

						try {
							// The token key generator gets both sessions, a flag for whether a
							// token label was given, and the deletion mechanism. The mechanism is
							// null unless setDeletionMechanism was called. No software
							// key-generation util is passed.
							performCmpTransaction(
								userPassword,
								TokenSession.createKeyGenerator(
									this.p11LibConnection,
									this.jniPkcs11,
									this.slotId,
									this.sessionHandle,
									temporaryTokenSessionHandle,
									(null != this.tokenLabel),
									this.deletionMechanism
								),
								null /* keyGenerationUtil */
							);
						} catch (Exception t) { throw t; }
					} catch (Exception t) {
						throw t;
					}
				} catch (Exception t) {
					/* Undo the temporary session's work and close the user session. */
					try {
						// Rolling back the temporary session and closing the user session each
						// ignore their own errors, so the first failure is the one rethrown. If
						// openSessions itself failed, the temporary handle is still 0.
						TokenSession.rollback(this.jniPkcs11, temporaryTokenSessionHandle, this.slotId);
					} catch (Exception t1) {
						/* Ignore */
					}
					try {
						this.jniPkcs11.closeSession(this.sessionHandle);
					} catch (Exception t1) {
						/* Ignore */
					}
					throw t;
				}
				/*-
				 * Release temporary CMP session-related resources.
				 */ finally {
					try {
						// Runs on success and failure alike, after the rollback on the failure
						// path; a close error is ignored.
						this.jniPkcs11.closeSession(temporaryTokenSessionHandle);
					} catch (Exception t) {
						/* Ignore */
					}
				}

				{
					try {
						/*- 
						 * Create the store that protects the user's private-keys in memory ...
						 */

						try {
							credentialStore = new CredentialStore(this.credentialData, userPassword);
						} catch (KeyException t) {
							throw new UserFatalException(
								"Unable to protect the user's private-keys in memory",
								t
							);
						}

						try {
							// For example, a profile version of 8 gives 4, and 6 gives 3.
							if (this.credentialData.getProfileVersion() >= 7) {
								this.entrustProfileVersion = 4;
							} else {
								this.entrustProfileVersion = 3;
							}
						} catch (Exception t) {
							throw t;
						}

						/*-
						 * Register a session-logout listener.
						 */

						loginUserContext.addLogoutListener(
							new SessionLogoutListener(
								this.p11LibConnection,
								this.slotId,
								this.sessionHandle,
								false
							)
						);

						/* Make a copy of the entries that have a private-key */
						{
							// A fresh list is built on each run; entries with other key types are
							// left out.
							this.apfKeyInfo = new ArrayList<CredentialEntry>();

							for (CredentialEntry ceDecryption : credentialStore.getCredentialEntries()) {
								try {
									if (ceDecryption.getPrivateKey() instanceof ConfinedPrivateKey) {
										this.apfKeyInfo.add(new CredentialEntry(ceDecryption));
									}
								} catch (Exception t) {
									throw t;
								}
							}
						}

						/*- 
						 * Write the newly created credential to the PKCS#11 token ...
						 */
					
						pkiWriter.writeCredential(
							null,
							getNewUserPassword(),
							true
						);

						/*-
						 * Release allocated CMP session-related and unused resources.
						 */

						releaseResources();
					} catch (Exception t) {
						// handleFailure runs here, and the outer handler then releases sessions
						// and wraps the error.
						handleFailure(t);
						throw t;
					}
				}
			}
		} catch (Exception t) {
			// Every exception, UserFatalException included, is wrapped in a new UserFatalException
			// after releaseSessions, which also disposes any copied key entries.
			releaseSessions();
			throw new UserFatalException(
				"An error occurred while creating/recovering an Entrust Digital Identity on a PKCS#11 device in Entrust format",
				t
			);
		}
	}

	@Override
	void releaseSessions()
	{
		// The superclass release runs first; then each copied entry is disposed and removed,
		// leaving an empty list rather than null. A null entry is simply removed. A logic-error
		// exception stops the loop with the remaining entries still listed.
		super.releaseSessions();
		if (null != this.apfKeyInfo) {
			for (Iterator<CredentialEntry> it = this.apfKeyInfo.iterator(); it.hasNext(); ) {
				CredentialEntry ce = null;
				try {
					ce = it.next();
					if (null != ce) {
						ce.dispose();
					}
				} catch (EntrustLogicError t) { throw t; }
				it.remove();
			}
		}
	}

	/**
	 * Call before createOrRecoverCredential for the mechanism to reach the key generator.
	 */
	void setDeletionMechanism(TokenDeletionMechanism deletionMechanism)
	{
		this.deletionMechanism = deletionMechanism;
	}

	public final void setPublicCACerts(boolean isPublic)
	{
		this.publicCACerts = isPublic;
	}

	@Override
	CredentialReaderType getCredentialOperation()
	{
		try {
			// Uses the same index mapping as the software delegate but returns the token reader
			// types; any other index raises the logic-error exception.
			switch (CredentialActionIndexMap.actionIndexes[handlerAction.ordinal()])
			{
			    case 1: {
				return CredentialReaderType.TOKEN_CREDENTIAL_CREATOR;
			    }

			    case 2: {
				return CredentialReaderType.TOKEN_CREDENTIAL_RECOVERER;
			    }

			    case 3: {
				return CredentialReaderType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER;
			    }

			    default: {
				throw new EntrustLogicError();
			    }
			}
		} catch (EntrustLogicError t) { throw t; }
	}

	/*-
	 * Implementation of SessionContext.
	 */

	@Override
	public
	PKCS11LibraryConnection
	getP11LibConn()
	{
		return this.p11LibConnection;
	}

	@Override
	public
	JNIPKCS11
	getJNIP11()
	{
		// Null until createOrRecoverCredential fetches it.
		return this.jniPkcs11;
	}

	@Override
	public
	long
	getSessionHandle()
	{
		// Zero until the sessions are opened.
		return this.sessionHandle;
	}

	@Override
	public
	long
	getSlotId()
	{
		return this.slotId;
	}

	@Override
	public
	boolean
	isPublicUserCerts()
	{
		return this.publicUserCerts;
	}

	@Override
	public
	boolean
	isPublicCACerts()
	{
		return this.publicCACerts;
	}

	@Override
	public
	List<CredentialEntry>
	getAPFKeyInfo()
	{
		// Returns the live list, which is null before creation and empty after releaseSessions.
		return this.apfKeyInfo;
	}

	@Override
	public
	int
	getEntrustProfileVersion()
	{
		// Zero until it is set to 3 or 4 during creation.
		return this.entrustProfileVersion;
	}
}
