/*
 * Drives software-profile credential creation or recovery over CMP. validateUserPassword pulls the
 * user's policy settings from the manager transport using the inherited reference number and
 * authorization code, loads them into the user's client settings and tests the password against
 * their rules. createOrRecoverCredential runs a fixed order: prepare the user, require a supported
 * writer, verify the user, check the password, prepare the write and the writer, run the CMP
 * transaction, protect the keys in a CredentialStore, write, and release resources.
 * getCredentialOperation maps the handler action to a reader type.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.KeyException;
import java.security.cert.CertificateException;

/**
 * Implementation of {@link CmpReaderDelegate} for Software profile.
 *  
 */
class SoftwareCmpDelegate extends CmpReaderDelegate
{
	/**
	 * This stays null unless setClientKeyGenerationUtil is called before createOrRecoverCredential. The
	 * same object is passed for both key-generation arguments of the CMP transaction.
	 */
	private KeyGenerationUtil keyGenerationUtil;

	SoftwareCmpDelegate(SecureStringBuffer streamPassword, AuthorizationCode referenceNumberBytes, CredentialAction handlerAction)
	{
		super(streamPassword, referenceNumberBytes, handlerAction);
	}

	@Override
	void validateUserPassword(User loginUserContext, SecureStringBuffer userPassword)
	throws UserBadPasswordException, CertificateException
	{
		// Starts null only for definite assignment; every failure path of the retrieval throws, so
		// it is always set below.
		ClientSettings clientSettings = null;
		/* We have to get the client settings and check the password ... */
		try {
			clientSettings = PolicySettingsRetriever.retrieve(
				loginUserContext.getManagerTransport(),
				referenceNumber,
				authorizationCode
			).getClientSettings();
		} catch (EntrustPKIXCMPException t) {
			// Only the message chain of the CMP error is carried over, not the exception itself.
			throw new CertificateException("Unable to retrieve the user's policy-settings from the Security Manager: " + t.getMessageChain());
		} catch (RuntimeException t) { throw t; }
		// Settings are loaded into the user context before the password test, so they stay there
		// even when the password is rejected.
		loginUserContext.getClientSettings().init(clientSettings);
		clientSettings.getPasswordRuleTester().validatePassword(userPassword);
	}

	@Override
	void createOrRecoverCredential(User loginUserContext, SecureStringBuffer userPassword)
	throws UserFatalException, CertificateException, UserBadPasswordException
	{
		try {
			/*-
			 * Ensure the credential-writer is valid.
			 */

			prepareUser(loginUserContext);

			CredentialWriterBase pkiWriter = loginUserContext.getCredentialWriter().getHandler();

			try {
				// writerOrdinals turns the writer type's ordinal into a case value. Values 1 to 4
				// accept the writer; any other value throws.
				switch (KeyStoreOrdinalMaps.writerOrdinals[pkiWriter.getWriterType().ordinal()]) {
				    case 1:
				    case 2:
				    case 3:
				    case 4:
					break;
				    default:
					throw new UserFatalException(
						"Unsupported credential writer; "
						+ "found: '" + pkiWriter.getWriterType()
						+ ", "
						+ "supported: ['"
						+ CredentialWriterType.FILENAME_PROFILE_WRITER
						+ "', '"
						+ CredentialWriterType.PKCS12_WRITER
						+ "', '"
						+ CredentialWriterType.ROAMING_WRITER
						+ "', '"
						+ CredentialWriterType.STREAM_PROFILE_WRITER
						+ "']"
					);
				}
			} catch (UserFatalException t) { throw t; }

			verifyUser(loginUserContext);

			// Uses the password rules from credentialData rather than from the user context, and
			// runs only after verifyUser.
			this.credentialData.getClientSettings().getPasswordRuleTester().validatePassword(userPassword);

			/*-
			 * Do any preparations required for the write operation ...
			 */

			prepareForWrite(userPassword);

			/*-
			 * Prepare to write the profile.
			 */

			pkiWriter.prepareWrite(this);
			{
				/*-
				 * Perform the CMP transaction to create/recover the credential ...
				 */

				performCmpTransaction(
					userPassword,
					keyGenerationUtil,
					keyGenerationUtil
				);

				{
					// Failures from here on call handleFailure before rethrowing. A failure in
					// performCmpTransaction above skips this and reaches only the outer handler.
					try {
						/*- 
						 * Create the store that protects the user's private-keys in memory ...
						 */

						try {
							// The store is built from credentialData as filled in by the
							// transaction; a KeyException becomes a UserFatalException.
							credentialStore = new CredentialStore(this.credentialData, userPassword);
						} catch (KeyException t) {
							throw new UserFatalException(
								"Unable to protect the user's private-keys in memory",
								t
							);
						}

						/*-
						 * Write the newly created credential ...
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
					} catch (UserFatalException t) {
						handleFailure(t);
						throw t;
					} catch (RuntimeException t) {
						handleFailure(t);
						throw t;
					}
				}
			}
		} catch (CertificateException t) { throw t;
		} catch (UserBadPasswordException t) { throw t;
		} catch (Exception t) {
			// Any other exception, including a UserFatalException rethrown above, releases
			// sessions and is wrapped once more. CertificateException and UserBadPasswordException
			// pass through unwrapped.
			releaseSessions();
			throw new UserFatalException(
				"An error occurred while creating/recovering an Entrust Digital Identity in software using Entrust profile format (EPF)",
				t
			);
		}
	}

	@Override
	CredentialReaderType getCredentialOperation()
	{
		try {
			// Index 1 means create, 2 means recover and 3 means either; any other index raises the
			// logic-error exception.
			switch (CredentialActionIndexMap.actionIndexes[handlerAction.ordinal()])
			{
			    case 1: {
				return CredentialReaderType.CREDENTIAL_CREATOR;
			    }

			    case 2: {
				return CredentialReaderType.CREDENTIAL_RECOVERER;
			    }

			    case 3: {
				return CredentialReaderType.CREDENTIAL_CREATOR_OR_RECOVERER;
			    }

			    default: {
				throw new EntrustLogicError();
			    }
			}
		} catch (RuntimeException t) { throw t; }
	}

	/**
	 * Replaces any earlier value, and null is accepted.
	 */
	final void setClientKeyGenerationUtil(KeyGenerationUtil keyGenerationUtil)
	{
		this.keyGenerationUtil = keyGenerationUtil;
	}
}
