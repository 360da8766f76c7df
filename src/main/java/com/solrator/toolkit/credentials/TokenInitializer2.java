/*
 * Writes a Digital Identity read from a profile or PKCS#12 source onto a PKCS#11 token, at most
 * once per successful write. prepareWrite must run first: it checks the reader kind and that no
 * write has completed, and stores the reader as the source. writeCredential then copies the
 * eligible entries, opens token sessions, fills protected values and token attributes with the
 * password history, protection and profile version, generates a fresh salt and aux secret, and
 * writes them through writeAttributes. A successful write registers a SessionLogoutListener on the
 * user; password-change and key-management calls always throw.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class TokenInitializer2 extends CredentialWriterImpl {
    private SecureStringBuffer primaryPassword;
    private SecureStringBuffer secondaryPassword;
    private String keyLabel;
    private boolean writePending;
    private TokenDeletionMechanism deletionMechanism;
    private boolean autoConfigure;

    /**
     * Label form: no secondary password is kept, and the non-null keyLabel later tells
     * TokenSession.create that a key label is in use.
     */
    TokenInitializer2(long slotId, PKCS11LibraryConnection connection, SecureStringBuffer primaryPassword, String keyLabel, String directory, String baseName, int hashCount) {
        super(directory, baseName, hashCount);
        this.connection = connection;
        this.slotId = slotId;
        this.primaryPassword = primaryPassword;
        this.keyLabel = keyLabel;
        this.writePending = true;
    }

    /**
     * Secondary-password form: keyLabel stays null, so TokenSession.create receives false for its
     * label flag.
     */
    TokenInitializer2(long slotId, PKCS11LibraryConnection connection, SecureStringBuffer primaryPassword, SecureStringBuffer secondaryPassword, String directory, String baseName, int hashCount) {
        super(directory, baseName, hashCount);
        this.connection = connection;
        this.slotId = slotId;
        this.primaryPassword = primaryPassword;
        this.secondaryPassword = secondaryPassword;
        this.writePending = true;
    }

    @Override
    void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) throws UserFatalException {
        throw new UserFatalException("Password-change operation is not supported with a TokenInitializer");
    }

    /**
     * True until writeCredential completes; a failed write leaves it true, so prepareWrite still
     * accepts another attempt.
     */
    @Override
    boolean isWritable() {
        return this.writePending;
    }

    /**
     * Accepts only credentials read by a stream profile, filename profile or PKCS12 reader, and
     * only while no write has completed; the reader unwrapped by asBase becomes the source that
     * writeCredential copies.
     */
    @Override
    void prepareWrite(CredentialBase source) throws UserFatalException {
        CredentialBase reader = source.asBase();

        try {
            switch(reader.getKind()) {
            case STREAM_PROFILE_READER:
            case FILENAME_PROFILE_READER:
            case PKCS12_READER:
                break;
            default:
                throw new UserFatalException("Invalid credential-reader credential-writer combination; a TokenInitializer cannot be used to write a Digital Identity that was read using the credential-reader");
            }
        } catch (UserFatalException e) {
            throw e;
        }

        try {
            if (!this.writePending) {
                throw new UserFatalException("The credential-writer is only capable of a single write operation, which has already been done");
            }
        } catch (UserFatalException e) {
            throw e;
        }

        this.credential = reader;
    }

    @Override
    KeyGenerationUtil getKeyGenerator(String desiredKeySize) throws UserFatalException {
        throw new UserFatalException("Key-Management operations are not supported with a TokenInitializer");
    }

    @Override
    CredentialWriterType getWriterType() {
        return CredentialWriterType.TOKEN_INITIALIZER;
    }

    /**
     * Besides the base reset, disposes each copied key-info entry and removes it, leaving the list
     * allocated but empty.
     */
    @Override
    void reset() {
        super.reset();
        if (this.keyInfoList != null) {
            Iterator iterator = this.keyInfoList.iterator();

            while(iterator.hasNext()) {
                CredentialEntry entry = (CredentialEntry)iterator.next();

                try {
                    if (entry != null) {
                        entry.dispose();
                    }
                } catch (ClassCastException e) {
                    throw e;
                }

                iterator.remove();
            }
        }

    }

    /**
     * Read only when writeCredential passes it to TokenSession.create, so it must be set before
     * writing.
     */
    void setDeletionMechanism(TokenDeletionMechanism mechanism) {
        this.deletionMechanism = mechanism;
    }

    /**
     * Whether the client policy is configured automatically; the write itself does not read it.
     */
    void setAutoConfigure(boolean autoConfigure) {
        this.autoConfigure = autoConfigure;
    }

    /**
     * With the user's public-token-certs setting, decides whether the token session is given the
     * aux secret.
     */
    void setPublicCACerts(boolean publicCACerts) {
        this.publicCACerts = publicCACerts;
    }

    @Override
    void writeCredential(CredentialEntry entry, EntrustCertTypeSettings certProfile, boolean updatingDigitalIdentity) throws UserFatalException {
        // Version 3 stays when the source is not a BaseProfileReader, because the cast then fails
        // and the exception is ignored.
        this.profileVersion = 3;

        try {
            this.profileVersion = ((BaseProfileReader)this.credential).getProfileVersion();
        } catch (ClassCastException e) {
            // not a profile reader; the default profile version applies
        }

        // Builds a fresh list of copies of the source session's entries; reset disposes these
        // copies, not the source entries.
        this.keyInfoList = new ArrayList();
        Iterator iterator = this.credential.getSession().getCredentialEntries().iterator();

        while(iterator.hasNext()) {
            CredentialEntry current = (CredentialEntry)iterator.next();
            Integer recordType = current.getAttributes().getPermissions();
            // only entries without permissions and those with permissions 8 or 4 are copied
            if (recordType != null && recordType.intValue() != 8 && recordType.intValue() != 4) {
                continue;
            }

            try {
                this.keyInfoList.add(new CredentialEntry(current));
            } catch (ClassCastException e) {
                throw e;
            }
        }

        User user = this.credential.getUser();
        this.publicUserCerts = user.getClientSettings().getPublicTokenCerts();
        TokenSession session = null;

        try {
            long[] sessionHandles = null;
            this.pkcs11 = this.connection.getJNIPKCS11();
            // Opens sessions with the source credential's password plus this initializer's
            // passwords and label; element 0 becomes sessionHandle and element 1 the session
            // field.
            sessionHandles = TokenSession.openSessions(this.pkcs11, this.slotId, this.credential.getPassword(), this.primaryPassword, this.secondaryPassword, this.keyLabel);

            try {
                this.sessionHandle = sessionHandles[0];
                this.session = sessionHandles[1];
                session = TokenSession.create(this.connection, this.pkcs11, this.slotId, this.sessionHandle, this.session, null != this.keyLabel, this.deletionMechanism);
                // A protection algorithm set beforehand is kept; otherwise one is derived from the
                // user's profile protection policy.
                if (null == this.macAlgorithm) {
                    this.setProtectionAlgorithm(CredentialWriterBase.getPbeAlgorithm(this.credential.getUser().getClientSettings().getProfileProtectionPolicy()));
                }
            } catch (ClassCastException e) {
                throw e;
            }

            try {
                // A hash count of zero from the constructor falls back to 2.
                if (0 == this.hashCount) {
                    this.hashCount = 2;
                }
            } catch (ClassCastException e) {
                throw e;
            }

            this.protectedValues = new HashMap();
            // The source session's password history goes to the token as Base64 text of its DER
            // encoding, stored under pwHistory.
            String passwordHistory = Util.toASCIIString(Util.Base64Encode(this.credential.getSession().getPasswordHistory().encode()));

            try {
                this.protectedValues.put("pwHistory", passwordHistory);
                this.tokenAttributes = new HashMap();
                this.tokenAttributes.put("Protection", new Integer(this.protection));
                this.tokenAttributes.put("Profile Version", new Integer(this.profileVersion));
                // hasAuxProf ends as 1 when auxiliary protection is enabled and 0 otherwise.
                this.hasAuxProf = 1;
                if (!this.auxProtEnabled) {
                    this.hasAuxProf = 0;
                }
            } catch (ClassCastException e) {
                throw e;
            }

            SecureRandom random = Entrust.getDefaultSecureRandomInstance();

            try {
                // Fresh salt (8 bytes) and aux secret (16 bytes) for every write; the session is
                // given the secret only when user or CA certificates are public.
                this.salt = new byte[8];
                random.nextBytes(this.salt);
                this.auxSecret = new byte[16];
                random.nextBytes(this.auxSecret);
                if (this.publicUserCerts || this.publicCACerts) {
                    session.setAuxSecret(this.auxSecret);
                }
            } catch (ClassCastException e) {
                throw e;
            }

            // writePending is cleared only after writeAttributes returns, so an exception during
            // the write keeps the initializer writable.
            this.writeAttributes(session);
            this.writePending = false;
        } catch (Exception e) {
            try {
                this.reset();
                if (null != session) {
                    session.rollback();
                }
            } catch (ClassCastException e1) {
                throw e1;
            }

            try {
                TokenSession.cleanup(this.pkcs11, this.session, this.slotId);
            } catch (Exception e1) {
                // best-effort cleanup
            }

            try {
                this.pkcs11.closeSession(this.sessionHandle);
                this.pkcs11.closeSession(this.session);
            } catch (Exception e1) {
                // best-effort cleanup
            }

            this.session = 0L;
            throw new UserFatalException("An error occured while writing an Entrust Digital Identity to a PKCS#11 device", e);
        } finally {
            // Runs on success and failure alike: closes the token session object, then wipes and
            // drops both initializer passwords, so they are null after the first attempt.
            if (null != session) {
                session.close();
                session = null;
            }

            try {
                if (null != this.primaryPassword) {
                    this.primaryPassword.wipe();
                    this.primaryPassword = null;
                }
            } catch (ClassCastException e) {
                throw e;
            }

            try {
                if (null != this.secondaryPassword) {
                    this.secondaryPassword.wipe();
                    this.secondaryPassword = null;
                }
            } catch (ClassCastException e) {
                throw e;
            }

        }

        // Reached only after a successful write, since the failure path throws; the listener
        // releases the sessions when the user logs out.
        user.addLogoutListener(new SessionLogoutListener(this.connection, this.slotId, this.sessionHandle, false));
    }
}
