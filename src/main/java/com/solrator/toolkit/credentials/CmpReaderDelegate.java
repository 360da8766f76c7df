package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The part of creating or recovering a user's digital identity through the CA that does not
 * depend on where the keys are kept: the user is authenticated at the CA with the reference number
 * and authorization code, the user's state there is checked against the action (creation needs
 * the 'added' state, recovery the 'keyrecover' state, auto-detection takes whichever applies),
 * the key management transaction is run and its result is kept as the credential's data.
 * Subclasses keep the keys in software, on a token or in CryptoAPI.
 * <p>
 * The login steps of a credential map to the subclasses' steps: prepareCredential to
 * validateUserPassword, writeCredential to createOrRecoverCredential, getKind to
 * getCredentialOperation.
 */
abstract class CmpReaderDelegate extends CredentialBase {

    /** The user's reference number (a copy). */
    final SecureStringBuffer referenceNumber;

    /** The user's authorization code. */
    final AuthorizationCode authorizationCode;

    /** Create, recover, or detect which one applies. */
    final CredentialAction handlerAction;

    /** The key management transaction and what it received, once the user is verified. */
    CmpTransaction credentialData;

    /** The store of the keys the transaction received. */
    CredentialStore credentialStore;

    /**
     * True when the CA reported the keyrecover state.
     */
    private boolean recovering;

    /**
     * Copied into the transaction in verifyUser. Changing these three settings afterwards does not
     * reach that transaction.
     */
    private boolean forceV1KeyPair;

    private boolean preserveUserKeyPairVersion;

    private AlgorithmParameterSpec clientKeyGenParams;

    CmpReaderDelegate(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, CredentialAction handlerAction) {
        // A copy, so the caller may wipe its own buffer. The authorization code is kept as given.
        this.referenceNumber = new SecureStringBuffer(referenceNumber);
        this.authorizationCode = authorizationCode;
        this.handlerAction = handlerAction;
    }

    /**
     * Checks the user's password against the user's password rules.
     */
    abstract void validateUserPassword(User loginUserContext, SecureStringBuffer userPassword)
            throws UserBadPasswordException, CertificateException;

    /**
     * Runs the key management transaction and writes the new credential through the user's
     * credential writer.
     */
    abstract void createOrRecoverCredential(User loginUserContext, SecureStringBuffer userPassword)
            throws UserFatalException, CertificateException, UserBadPasswordException;

    abstract CredentialReaderType getCredentialOperation();

    @Override
    void prepareCredential(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
        validateUserPassword(user, password);
    }

    @Override
    void writeCredential(User user, SecureStringBuffer password)
            throws UserFatalException, CertificateException, UserBadPasswordException {
        createOrRecoverCredential(user, password);
    }

    @Override
    CredentialReaderType getKind() {
        return getCredentialOperation();
    }

    /**
     * Keys made through the CA may be managed (updated) through it.
     */
    @Override
    void finish() {
    }

    @Override
    CredentialStore getSession() {
        return credentialStore;
    }

    @Override
    void wipeSecrets() {
        // Nulled after closing, so a second call, or this after handleFailure, does not close the
        // store again.
        if (credentialStore != null) {
            credentialStore.close();
            credentialStore = null;
        }
        super.wipeSecrets();
    }

    // ------------------------------------------------------------------ settings

    void setForceV1KeyPair(boolean forceV1KeyPair) {
        this.forceV1KeyPair = forceV1KeyPair;
    }

    void setPreserveUserKeyPairVersion(boolean preserve) {
        this.preserveUserKeyPairVersion = preserve;
    }

    void setClientKeyGenParams(AlgorithmParameterSpec params) {
        this.clientKeyGenParams = params;
    }

    // ------------------------------------------------------------------ steps

    /**
     * Takes the user whose credential is made; it needs a connection to its CA.
     */
    void prepareUser(User loginUserContext) throws UserFatalException {
        // Kept even when the check below fails.
        this.user = loginUserContext;
        if (loginUserContext.getManagerTransport() == null) {
            throw new UserFatalException("A connection to the user's CA is required to create or recover a digital identity; none is set (see User.setConnections)");
        }
    }

    /**
     * Authenticates the user at the CA and checks that the user's state there allows the action.
     *
     * @exception CertificateException if the CA does not accept the reference number and
     *            authorization code (with the full message chain)
     * @exception UserFatalException if the user's state does not allow the action
     */
    void verifyUser(User loginUserContext) throws UserFatalException, CertificateException {
        credentialData = new CmpTransaction(loginUserContext.getManagerTransport(), loginUserContext);
        // These settings must reach the transaction before setUserCredentials, which reads
        // forceV1KeyPair and preserveUserKeyPairVersion to decide whether mode 7 may be tried
        // after mode 6 fails.
        credentialData.setForceV1KeyPair(forceV1KeyPair);
        credentialData.setPreserveUserKeyPairVersion(preserveUserKeyPairVersion);
        credentialData.setClientKeyGenParams(clientKeyGenParams);
        try {
            credentialData.setUserCredentials(referenceNumber, authorizationCode.getValidatedAuthorizationCode());
        } catch (EntrustPKIXCMPException e) {
            throw new CertificateException("The CA did not accept the user's reference number and authorization code: " + e.getMessageChain(), e);
        }
        EntrustState state = credentialData.getUserState();
        boolean added = EntrustState.added.equals(state);
        boolean keyrecover = EntrustState.keyrecover.equals(state);
        String found = state == null ? "unknown" : String.valueOf(state.intValue());
        // The action-specific checks come first so that the message names the requested action. A
        // null state matches neither constant and is reported as 'unknown'.
        if (handlerAction == CredentialAction.CREATE && !added) {
            throw new UserFatalException("The user's digital identity cannot be created: the user must be in the 'added' state at the CA; actual state was '" + found + "'");
        }
        if (handlerAction == CredentialAction.RECOVER && !keyrecover) {
            throw new UserFatalException("The user's digital identity cannot be recovered: the user must be in the 'keyrecover' state at the CA; actual state was '" + found + "'");
        }
        // Reached for any other action, such as detection: either state is accepted, and the one
        // found decides what follows.
        if (!added && !keyrecover) {
            throw new UserFatalException("The user's digital identity can be neither created nor recovered: the user must be in the 'added' or 'keyrecover' state at the CA; actual state was '" + found + "'");
        }
        // Set only after every check passes. It chooses key recovery (krr) over new certificates
        // (ir) in performCmpTransaction.
        recovering = keyrecover;
    }

    /**
     * Keeps the password the credential is written with.
     */
    void prepareForWrite(SecureStringBuffer userPassword) {
        storePassword(userPassword);
    }

    /**
     * Runs the key management transaction (new certificates, or key recovery) and confirms the
     * certificates received.
     *
     * @param keyGenerator makes the client's key pairs, or null for the default
     * @param keyGenerationUtil makes the protocol encryption key pair, or null for the default
     */
    void performCmpTransaction(SecureStringBuffer userPassword, KeyGenerationUtil keyGenerator,
                               KeyGenerationUtil keyGenerationUtil) throws UserFatalException {
        try {
            if (recovering) {
                // No protocol key is given, so the transaction makes one and the CA's backed-up
                // private keys come back decryptable. keyGenerationUtil is not used on this path.
                credentialData.requestKeyRecovery(null, null, keyGenerator);
            } else {
                credentialData.requestNewCertificates(null, keyGenerator, keyGenerationUtil);
            }
            // Inside the try, so a failed confirmation also resets the transaction.
            credentialData.finishTransaction();
        } catch (EntrustPKIXCMPException e) {
            // reset wipes the reference number, the authorization code and the private keys of the
            // records received, so nothing from the failed exchange is kept.
            credentialData.reset();
            throw new UserFatalException("The CA could not " + (recovering ? "recover" : "create")
                + " the user's keys: " + e.getMessageChain(), e);
        }
    }

    /**
     * The settings of the user's certificate type, for the credential writer.
     */
    EntrustCertTypeSettings getNewUserPassword() {
        // Null until verifyUser has created the transaction.
        return credentialData == null ? null : credentialData.getCertTypeSettings();
    }

    /**
     * Forgets what the transaction holds once the credential is stored and written.
     */
    void releaseResources() {
        if (credentialData != null) {
            // reset drops the records' private keys, so this must run only after the store holds
            // them.
            credentialData.reset();
        }
    }

    /**
     * A failure after the transaction: the keys received are destroyed.
     */
    void handleFailure(Exception failure) {
        CmpProtocolHandler.traceLog.trace("Creating or recovering the digital identity failed after the CA issued its certificates", failure);
        // Only the store is closed here. The transaction is reset by releaseResources or
        // releaseSessions.
        if (credentialStore != null) {
            credentialStore.close();
            credentialStore = null;
        }
    }

    /**
     * Releases the transaction and the credential's secrets.
     */
    void releaseSessions() {
        if (credentialData != null) {
            credentialData.reset();
        }
        // After the reset, so the store is closed even when the transaction held nothing.
        wipeSecrets();
    }
}
