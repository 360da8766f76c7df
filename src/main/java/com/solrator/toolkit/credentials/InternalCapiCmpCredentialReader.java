package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.KeyException;
import java.util.ArrayList;
import java.util.List;

/**
 * INTERNAL USE ONLY
 * 
 * This class creates or recovers an Entrust Digital Identity in Microsoft CryptoAPI (MSCAPI).
 */
public class InternalCapiCmpCredentialReader extends CmpReaderDelegate {

    /** The entries of the new credential, whose keys are deleted if writing it fails. */
    private final List<CredentialEntry> identities = new ArrayList<CredentialEntry>();

    public InternalCapiCmpCredentialReader(SecureStringBuffer password, AuthorizationCode recoveryKey,
            CredentialAction action) {
        super(password, recoveryKey, action);
    }

    @Override
    void validateUserPassword(User user, SecureStringBuffer password) {
        // do nothing
    }

    @Override
    CredentialReaderType getCredentialOperation() {
        // An action without a table entry maps to 0 and ends in EntrustLogicError rather than
        // returning a wrong kind.
        switch (CredentialWriterIndexMap.actionIndexes[this.handlerAction.ordinal()]) {
            case 1:
                return CredentialReaderType.CAPI_CREDENTIAL_CREATOR;
            case 2:
                return CredentialReaderType.CAPI_CREDENTIAL_RECOVERER;
            case 3:
                return CredentialReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER;
            default:
                throw new EntrustLogicError();
        }
    }

    @Override
    void createOrRecoverCredential(User user, SecureStringBuffer password)
            throws UserFatalException {
        // this code can throw an Exception on unexpected failure
        try {
            prepareUser(user);
            CredentialWriter rawWriter = user.getCredentialWriter();
            CredentialWriterBase writer = rawWriter.getHandler();
            CapiCSPConfig cspConfig = null;
            // test credential writer
            switch (CredentialWriterIndexMap.writerKindIndexes[writer.getWriterType().ordinal()]) {
                case 1:
                    cspConfig = ((CapiCertStoreWriter) writer).getCspConfig();
                    break;
                default:
                    throw new UserFatalException("Unsupported credential writer; found: '" + writer.getWriterType() + ", supported: ['" + CredentialWriterType.CAPI_WRITER + "']");
            }
            // verifyUser and prepareWrite run before describe(true). The resulting reference names
            // both the key containers and the stored credential.
            verifyUser(user);
            writer.prepareWrite(this);
            String reference = writer.describe(true);
            try {
                CapiKeyGenerator capiKeyFactory = new CapiKeyGenerator(reference, null, cspConfig, null, password);
                performCmpTransaction(password, capiKeyFactory, null);
                try {
                    try {
                        // The store is created only after key generation succeeds and holds what
                        // the transaction received.
                        this.credentialStore = new CredentialStore(this.credentialData, null);
                    } catch (KeyException e) {
                        throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
                    }
                    this.credentialStore.getOptions().setOption("Reference", reference);
                    this.identities.addAll(this.credentialStore.getCredentialEntries());
                    writer.writeCredential(null, getNewUserPassword(), true);
                    // Clearing after a successful write means a later failure in releaseResources
                    // leaves nothing for discard to remove.
                    this.identities.clear();
                } catch (Exception e) {
                    // Logs, then rethrows, so the outer handler still discards the new identities.
                    logError(e);
                    throw e;
                }
                releaseResources();
            } catch (Exception e) {
                // clean up the new identities on failure
                DigitalIdentity.discard(this.identities, CapiCredentialWriter.traceLog);
                throw e;
            }
        } catch (Exception e) {
            // Any failure closes the session and wipes the password. Even a UserFatalException
            // from inside is wrapped again.
            wipeSecrets();
            throw new UserFatalException(
                    "An error occurred while creating/recovering an Entrust Digital Identity in Microsoft CryptoAPI (MSCAPI) using Entrust format", e);
        }
    }

    private void logError(Exception e) {
        CapiCredentialWriter.traceLog.trace("Writing the new digital identity to CryptoAPI failed", e);
    }
}
