/*
 * Writes a digital identity onto a PKCS#11 token, and optionally an APF file beside it, using the
 * session context that prepareWrite stores in credential. getKeyGenerator and loadCredential copy
 * the library connection, slot, session handle and key info list from that context.
 * createTokenWriter opens one read-write session and keeps it in session, where later calls reuse
 * it. loadCredential then either builds a new identity or updates an existing one. writeCredential
 * runs that load, writes the APF file when hasAuxProf is 1, destroys private keys labelled "DELETE
 * THIS" and closes the session. The auxiliary secret is shared between these steps and is wiped by
 * reset.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class CredentialWriterImpl extends CredentialWriterBase {
    /**
     * Size in bytes of the random auxiliary secret made when there is no secret yet.
     */
    static final int AUX_SECRET_LENGTH = 16;

    /**
     * Size in bytes of the random salt. It is made only for a new identity written during recovery
     * and is stored Base64-encoded on the token.
     */
    static final int SALT_LENGTH = 8;

    PKCS11LibraryConnection connection;

    JNIPKCS11 pkcs11;

    long slotId;

    /**
     * Handle taken from the session context and passed on to each TokenSession. It is kept apart
     * from session, which this class opens itself.
     */
    long sessionHandle;

    /**
     * Read-write session opened by createTokenWriter; 0 means none is open. Every exit from
     * writeCredential and every failure in loadCredential closes it and sets it back to 0.
     */
    long session;

    byte[] salt;

    /**
     * Name/value pairs serialised by mapToString into the "Protected" string object. During
     * recovery this holds only the password history.
     */
    Map protectedValues;

    Map tokenAttributes;

    /**
     * Flag written as the "HasAuxProf" string: 1 or 0. When it is 1, writeCredential also writes
     * the APF file.
     */
    int hasAuxProf;

    /**
     * Random auxiliary secret, stored on the token as "AuxProtSecret" and given to the APF writer.
     * reset wipes it.
     */
    byte[] auxSecret;

    /**
     * Value from EntrustProfileProtectionAlgorithms.getKeySize for macAlgorithm, or the value read
     * from the existing credential. It is stored under "Protection".
     */
    int protection;

    String macAlgorithm;

    /**
     * 0 means not chosen yet. loadCredential first takes the stored count and falls back to 2.
     */
    int hashCount;

    CredentialBase credential;

    List keyInfoList;

    /**
     * When true, user certificates are written with the negated flag false; the same holds for CA
     * certificates under publicCACerts.
     */
    boolean publicUserCerts;

    boolean publicCACerts;

    boolean auxProtEnabled;

    private boolean writeHistoryKeys;

    private boolean includeIntermediates;

    /**
     * Versions above 3 add per-key attribute objects on the token and extra key and intermediate
     * sections in the APF file.
     */
    int profileVersion;

    private SecureRandom random;

    /**
     * A null directory stays null; when not recovering, loadCredential later fills it and a null
     * baseName from the stored credential. Auxiliary protection and history-key writing start
     * enabled; intermediate certificates start disabled.
     */
    CredentialWriterImpl(String directory, String baseName, int hashCount) {
        setPath(directory);
        this.baseName = baseName;
        this.hashCount = hashCount;
        this.auxProtEnabled = true;
        this.writeHistoryKeys = true;
        this.includeIntermediates = false;
    }

    @Override
    void setPasswords(SecureStringBuffer normalUserPassword, SecureStringBuffer soUserPassword) throws UserFatalException, UserBadPasswordException {
        // prepareWrite must have run first, so credential can be cast to SessionContext. This
        // method opens and closes its own session and does not touch the session field.
        SessionContext context = (SessionContext) credential;
        JNIPKCS11 pkcs11 = context.getJNIP11();
        long slotId = context.getSlotId();
        long session = 0;
        try {
            session = pkcs11.openSession(slotId, true);
            // 256 is CKF_PROTECTED_AUTHENTICATION_PATH: the PIN is entered on the device itself
            if (pkcs11.getTokenInfo(slotId).isFlagSet(256L)) pkcs11.setPin(session, null, null); else pkcs11.setPin(session, normalUserPassword.toString(), soUserPassword.toString());
        } catch (UserFatalException ufe) {
            // A bad PIN is found by the substring "CKR_PIN_INCORRECT" in the message and reported
            // as UserBadPasswordException. Every other failure is wrapped as a fatal error.
            if (ufe.getMessage().indexOf("CKR_PIN_INCORRECT") != -1) throw new UserBadPasswordException("Incorrect Password!");
            throw new UserFatalException("Unable to change the Normal User's PIN on the token", ufe);
        } finally {
            try {
                // Runs even when openSession failed and session is still 0; any error from closing
                // is ignored.
                pkcs11.closeSession(session);
            } catch (Exception jnie) {
            }
        }
    }

    @Override
    boolean isWritable() {
        return true;
    }

    @Override
    void prepareWrite(CredentialBase credential) throws UserFatalException {
        // Only token-based kinds are accepted. The creator and recoverer kinds also need user name
        // and path set beforehand; any other kind is rejected.
        CredentialBase tclcCredential = credential.asBase();
        switch(tclcCredential.getKind()) {
            case TOKEN_READER:
                {
                    break;
                }
            case TOKEN_CREDENTIAL_CREATOR:
            case TOKEN_CREDENTIAL_RECOVERER:
            case TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER:
                {
                    if (baseName == null || directory == null) throw new UserFatalException("The values 'Entrust User' and 'Entrust Path' are required by the TokenWriter when a Digital Identity is being created/recovered");
                    break;
                }
            default:
                throw new UserFatalException("Invalid credential-reader credential-writer combination; a TokenWriter cannot be used to write a Digital Identity that was read using the credential-reader");
        }
        // The base form is stored; every later method casts it to SessionContext or
        // TokenCredentials.
        this.credential = tclcCredential;
    }

    @Override
    KeyGenerationUtil getKeyGenerator(final String desiredKeySize) throws UserFatalException {
        // Caches the token connection state and returns a TokenSession built without a sign/verify
        // key. Its session, opened here, is then reused by loadCredential.
        SessionContext context = (SessionContext) credential;
        connection = context.getP11LibConn();
        pkcs11 = context.getJNIP11();
        slotId = context.getSlotId();
        sessionHandle = context.getSessionHandle();
        keyInfoList = context.getAPFKeyInfo();
        return createTokenWriter(null);
    }

    @Override
    void writeCredential(CredentialEntry entry, EntrustCertTypeSettings certProfile, boolean updatingDigitalIdentity) throws UserFatalException {
        // On any failure, keys labelled "DELETE THIS" are still destroyed and the session is
        // closed before the original throwable is rethrown. Errors during this cleanup are
        // swallowed so they do not hide it.
        try {
            loadCredential(entry);
            // The APF file is written only after the token write has succeeded.
            if (hasAuxProf == 1) writeApfFile();
        } catch (Throwable t) {
            try {
                long[] handles = pkcs11.getPrivateKeyHandles(session, "DELETE THIS");
                for (int i = 0; i < handles.length; i++) {
                    pkcs11.destroyObject(session, handles[i]);
                }
            } catch (Exception jnie) {
            } finally {
                try {
                    pkcs11.closeSession(session);
                } catch (Exception jnie) {
                }
                session = 0;
            }
            throw t;
        }
        // Keys relabelled as "DELETE THIS" during the write are removed once it is done
        try {
            long[] handles = pkcs11.getPrivateKeyHandles(session, "DELETE THIS");
            for (int i = 0; i < handles.length; i++) {
                pkcs11.destroyObject(session, handles[i]);
            }
        } catch (Exception jnie) {
        } finally {
            try {
                pkcs11.closeSession(session);
            } catch (Exception jnie) {
            }
            session = 0;
        }
    }

    @Override
    CredentialWriterType getWriterType() {
        return CredentialWriterType.TOKEN_WRITER;
    }

    @Override
    void reset() {
        try {
            if (auxSecret == null) return;
            SecureUtils.wipe(auxSecret);
            auxSecret = null;
        } catch (ClassCastException cce) {
            throw cce;
        }
    }

    final void setAuxProtEnabled(boolean enable) {
        auxProtEnabled = enable;
    }

    final void setWriteHistoryKeys(boolean enable) {
        writeHistoryKeys = enable;
    }

    final void setIncludeIntermediates(boolean enable) {
        includeIntermediates = enable;
    }

    private TokenSession createTokenWriter(final CredentialEntry signVerifyKey) throws UserFatalException {
        // init receives the stored credential entries, the key info list and the optional
        // sign/verify key.
        TokenSession tokenSession = new TokenSession();
        try {
            tokenSession.init(credential.getSession().getCredentialEntries(), keyInfoList, signVerifyKey);
            // A session is opened only when none is open, so getKeyGenerator and loadCredential
            // share one session.
            if (session == 0) session = pkcs11.openSession(slotId, true);
        } catch (UserFatalException ufe) {
            throw ufe;
        }
        tokenSession.attach(connection, pkcs11, slotId, session, sessionHandle);
        return tokenSession;
    }

    private void setPath(String path) {
        try {
            // Relative paths are resolved against the current working directory; null clears the
            // path.
            if (path != null) directory = (new File(path)).getAbsolutePath(); else directory = null;
        } catch (ClassCastException cce) {
            throw cce;
        }
    }

    void loadCredential(CredentialEntry signVerifyKey) throws UserFatalException {
        // All token state is read again from the context, so this works even when getKeyGenerator
        // was not called first.
        SessionContext context = (SessionContext) credential;
        connection = context.getP11LibConn();
        pkcs11 = context.getJNIP11();
        slotId = context.getSlotId();
        sessionHandle = context.getSessionHandle();
        publicUserCerts = context.isPublicUserCerts();
        publicCACerts = context.isPublicCACerts();
        keyInfoList = context.getAPFKeyInfo();
        profileVersion = context.getEntrustProfileVersion();
        TokenSession tokenSession = null;
        boolean newDigitalIdentity = false;
        boolean recovering = credential.isRecoverer();
        try {
            tokenSession = createTokenWriter(signVerifyKey);
            // Update path: the values already stored on the token are copied from
            // TokenCredentials.
            if (!recovering) {
                TokenCredentials tc = (TokenCredentials) credential;
                auxSecret = tc.getAuxProtSecret();
                protectedValues = tc.getProtectedEntries();
                tokenAttributes = tc.getTokenEntries();
                hasAuxProf = tc.getHasAuxProf();
                // With auxiliary protection on, the flag is forced to 1, but a new secret is
                // generated only when the token had none, so an existing secret is kept.
                if (auxProtEnabled) {
                    hasAuxProf = 1;
                    if (auxSecret == null) {
                        if (random == null) random = Entrust.getDefaultSecureRandomInstance();
                        auxSecret = new byte[AUX_SECRET_LENGTH];
                        random.nextBytes(auxSecret);
                    }
                }
                // A value already set through setProtectionAlgorithm wins. Otherwise the stored
                // algorithm and protection are used, and "pbeWithSHA1AndCAST5-CBC" is the last
                // fallback.
                if (macAlgorithm == null) {
                    macAlgorithm = tc.getMacAlgorithm();
                    protection = tc.getProtection();
                    if (macAlgorithm == null) setProtectionAlgorithm("pbeWithSHA1AndCAST5-CBC");
                }
                // Example: with 0 from the constructor and a stored count of 5, hashCount becomes
                // 5. A stored count of 0 gives 2.
                if (hashCount == 0) {
                    hashCount = tc.getHashCount();
                    if (hashCount == 0) hashCount = 2;
                }
                if (directory == null) setPath(tc.getDirectory());
                if (baseName == null) baseName = tc.getBaseName();
            } else {
                // Recovering onto a token with no private "Password Token" string object means a
                // new identity must be built from scratch.
                newDigitalIdentity = tokenSession.findStringObject(true, "Password Token", false) == null;
                if (macAlgorithm == null) setProtectionAlgorithm(getPbeAlgorithm(credential.getUser().getClientSettings().getProfileProtectionPolicy()));
                if (hashCount == 0) hashCount = 2;
                protectedValues = new HashMap();
                protectedValues.put("pwHistory", Util.toASCIIString(Util.Base64Encode(credential.getSession().getPasswordHistory().encode())));
                tokenAttributes = new HashMap();
                // This records protection as set by setProtectionAlgorithm just above, so the
                // stored value matches the chosen algorithm.
                tokenAttributes.put("Protection", new Integer(protection));
                tokenAttributes.put("Profile Version", new Integer(profileVersion));
                hasAuxProf = 1;
                if (!auxProtEnabled) hasAuxProf = 0;
                // Only a new identity gets a fresh salt and secret. When recovering an existing
                // one, salt and auxSecret keep whatever they held before.
                if (newDigitalIdentity) {
                    if (random == null) random = Entrust.getDefaultSecureRandomInstance();
                    salt = new byte[SALT_LENGTH];
                    random.nextBytes(salt);
                    auxSecret = new byte[AUX_SECRET_LENGTH];
                    random.nextBytes(auxSecret);
                }
            }
            // The secret goes to the token session only when user or CA certificates are public.
            if (publicUserCerts || publicCACerts) tokenSession.setAuxSecret(auxSecret);
            // A new identity made by recovery gets every object written from scratch; all other
            // cases update the existing objects.
            if (recovering && newDigitalIdentity) writeAttributes(tokenSession); else writeUpdatedAttributes(tokenSession, signVerifyKey);
        } catch (Exception e) {
            // On any error the secret is wiped, and only a newly built identity is rolled back.
            // The session is then closed and the error wrapped as fatal.
            reset();
            if (recovering && newDigitalIdentity && tokenSession != null) tokenSession.rollback();
            try {
                pkcs11.closeSession(session);
            } catch (Exception jnie) {
            }
            session = 0;
            throw new UserFatalException("An error occured while writing to an Entrust Digital Identity on a PKCS#" + "11 device", e);
        } finally {
            if (tokenSession != null) {
                // The token session is released whether or not the write succeeded.
                tokenSession.release();
                tokenSession = null;
            }
        }
    }

    void writeAttributes(TokenSession tokenSession) throws UserFatalException {
        pkcs11.setStringObject(session, false, "Entrust User", baseName);
        // Depends on salt having been generated for a new identity in loadCredential.
        pkcs11.setByteArrayObject(session, false, "Entrust Salt", Util.Base64Encode(salt));
        try {
            // A failure here, including a null directory, becomes the "canonical format"
            // UserFatalException.
            directory = (new File(directory)).getCanonicalPath();
        } catch (Exception e) {
            throw new UserFatalException("Unable to convert the 'Entrust Path' into canonical format", e);
        }
        pkcs11.setStringObject(session, false, "Entrust Path", directory);
        pkcs11.setStringObject(session, true, "Protected", mapToString(protectedValues));
        CredentialStore s = credential.getSession();
        pkcs11.setStringObject(session, true, "Options", mapToString(s.getOptions().getOptionMap()));
        pkcs11.setStringObject(session, true, "Password Token", mapToString(tokenAttributes));
        pkcs11.setByteArrayObject(session, true, "AuxProtSecret", auxSecret);
        pkcs11.setStringObject(session, true, "HasAuxProf", Integer.toString(hasAuxProf));
        X509Certificate caCertificate = s.getCaCertificate();
        // The CA certificate is written private unless publicCACerts is set; the root is written
        // only when present.
        tokenSession.writeCertificate(caCertificate, !publicCACerts, "CA Certificates", null, true);
        X509Certificate root = s.getRootCertificate();
        if (root != null) tokenSession.writeCertificate(root, !publicCACerts, "ROOT CA", null, true);
        List intermediateCAs = s.getIntermediateCertificates();
        // Intermediates are written only when enabled, each labelled by its computed identifier
        // and not marked primary.
        if (includeIntermediates && intermediateCAs != null) {
            X509Certificate[] intermediates = (X509Certificate[]) intermediateCAs.toArray(new X509Certificate[0]);
            for (int i = 0; i < intermediates.length; i++) {
                String label = CredentialEntry.computeIdentifier(intermediates[i]);
                tokenSession.writeCertificate(intermediates[i], !publicCACerts, "Intermediate CA Certificates", label, false);
            }
        }
        List keyList = s.getCredentialEntries();
        boolean wrapTransferCapable = credential.getUser().getClientSettings().getProtectKeyTransfer();
        // The entries are walked from last to first.
        for (ListIterator i = keyList.listIterator(keyList.size()); i.hasPrevious(); ) {
            CredentialEntry entry = (CredentialEntry) i.previous();
            KeyAttributes2 attrs = entry.getAttributes();
            String keyIdentifier = entry.getIdentifier();
            String usage = attrs.getUsage();
            // A current key already on the token is only relabelled. A ConfinedPrivateKey makes
            // the cast fail, so it is imported and the entry's key is replaced with the token key.
            if (attrs.isCurrent()) {
                TokenPrivateKey tokenKey = null;
                try {
                    tokenSession.labelPrivateKey((TokenPrivateKey) entry.getPrivateKey(), keyLabel(usage), keyIdentifier);
                } catch (ClassCastException cce) {
                    try {
                        tokenKey = tokenSession.importPrivateKey((ConfinedPrivateKey) entry.getPrivateKey(), keyLabel(usage), keyIdentifier, attrs.getPermissions(), wrapTransferCapable, true);
                        entry.setPrivateKey(tokenKey);
                    } catch (ClassCastException cce2) {
                        throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's current keys must be either TokenPrivateKeys or ConfinedPrivateKeys: " + cce2.toString());
                    }
                }
                String baseCertLabel = certificateLabel(usage);
                boolean primaryCert;
                // Only Verification and Encryption certificates are primary, for example "Signing
                // Certificate" and "User Certificate".
                if ("Verification".equals(usage) || "Encryption".equals(usage)) primaryCert = true; else primaryCert = false;
                X509Certificate certificate = entry.getCertificate();
                tokenSession.writeCertificate(certificate, !publicUserCerts, baseCertLabel, keyIdentifier, primaryCert);
                // The identifier of the current Encryption key is recorded in "Certificate
                // History".
                if (usage.equals("Encryption")) pkcs11.setStringObject(session, true, "Certificate History", keyIdentifier);
                if (profileVersion > 3) tokenSession.writeKeyAttributes(attrs, keyIdentifier);
            } else if (writeHistoryKeys) {
                TokenPrivateKey tokenKey = null;
                try {
                    tokenKey = tokenSession.importPrivateKey((ConfinedPrivateKey) entry.getPrivateKey(), keyLabel(usage), keyIdentifier, attrs.getPermissions(), wrapTransferCapable, false);
                    entry.setPrivateKey(tokenKey);
                    if (profileVersion > 3) {
                        try {
                            tokenSession.writeKeyAttributes(attrs, keyIdentifier);
                        } catch (UserFatalException ufe1) {
                            try {
                                pkcs11.destroyObject(session, tokenKey.getObjectHandle());
                            } catch (UserFatalException ufe2) {
                            }
                        }
                    }
                } catch (UserFatalException ufe) {
                } catch (ClassCastException cce) {
                    throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's history keys must be ConfinedPrivateKeys: " + cce.toString());
                }
            }
        }
    }

    private void writeUpdatedAttributes(TokenSession tokenSession, CredentialEntry signVerifyKey) throws UserFatalException {
        // Update path: objects are written only for values that are set.
        if (baseName != null) tokenSession.writeString(baseName, false, "Entrust User");
        if (directory != null) {
            try {
                directory = (new File(directory)).getCanonicalPath();
            } catch (Exception e) {
                throw new UserFatalException("Unable to convert the 'Entrust Path' into canonical format", e);
            }
            tokenSession.writeString(directory, false, "Entrust Path");
        }
        // The password history is encoded again, PEM-wrapped, and replaces any earlier pwHistory
        // entry.
        String pwHistory = Util.toASCIIString(Util.Base64Encode(credential.getSession().getPasswordHistory().encode()));
        pwHistory = new PEMString(pwHistory).getPemString();
        protectedValues.put("pwHistory", pwHistory);
        tokenSession.writeString(mapToString(protectedValues), true, "Protected");
        CredentialStore s = credential.getSession();
        tokenSession.writeString(mapToString(s.getOptions().getOptionMap()), true, "Options");
        tokenSession.writeString((mapToString(tokenAttributes)), true, "Password Token");
        // "AuxProtSecret" is created only when absent, so an existing secret on the token is never
        // overwritten.
        if (hasAuxProf == 1 || auxSecret != null) {
            long handle = pkcs11.getByteArrayHandle(session, true, "AuxProtSecret");
            if (handle == 0) pkcs11.setByteArrayObject(session, true, "AuxProtSecret", auxSecret);
        }
        tokenSession.writeString(Integer.toString(hasAuxProf), true, "HasAuxProf");
        X509Certificate caCertificate = s.getCaCertificate();
        tokenSession.updateCertificate(caCertificate, !publicCACerts, "CA Certificates", null, true);
        X509Certificate root = s.getRootCertificate();
        if (root != null) tokenSession.updateCertificate(root, !publicCACerts, "ROOT CA", null, true);
        List intermediateCAs = s.getIntermediateCertificates();
        if (includeIntermediates && intermediateCAs != null) {
            X509Certificate[] intermediates = (X509Certificate[]) intermediateCAs.toArray(new X509Certificate[0]);
            for (int i = 0; i < intermediates.length; i++) {
                String label = CredentialEntry.computeIdentifier(intermediates[i]);
                // Each intermediate is added only if no certificate with its label is already on
                // the token.
                if (tokenSession.findCertificate(!publicCACerts, "Intermediate CA Certificates", label, false, false) == null) tokenSession.writeCertificate(intermediates[i], !publicCACerts, "Intermediate CA Certificates", label, false);
            }
        }
        List keys = s.getCurrentKeys();
        boolean wrapTransferCapable = credential.getUser().getClientSettings().getProtectKeyTransfer();
        for (ListIterator i = keys.listIterator(keys.size()); i.hasPrevious(); ) {
            CredentialEntry entry = (CredentialEntry) i.previous();
            KeyAttributes2 attrs = entry.getAttributes();
            String keyIdentifier = entry.getIdentifier();
            String usage = attrs.getUsage();
            long keyHandle = 0;
            TokenPrivateKey tokenKey = null;
            try {
                tokenKey = (TokenPrivateKey) entry.getPrivateKey();
                // A certificate whose ID equals the key identifier bytes means this key is already
                // on the token. In that case labelling and certificate writing are skipped.
                keyHandle = pkcs11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(keyIdentifier));
                if (keyHandle == 0) tokenSession.labelPrivateKey(tokenKey, keyLabel(usage), keyIdentifier);
            } catch (ClassCastException cce) {
                try {
                    ConfinedPrivateKey entrustKey = (ConfinedPrivateKey) entry.getPrivateKey();
                    // A copy of the entry is added at the end of the key info list, which the APF
                    // file saves.
                    keyInfoList.add(new CredentialEntry(entry));
                    // mark the most recent earlier key info with the same usage
                    for (ListIterator ki = keyInfoList.listIterator(keyInfoList.size() - 1); ki.hasPrevious(); ) {
                        CredentialEntry info = (CredentialEntry) ki.previous();
                        KeyAttributes2 infoAttrs = info.getAttributes();
                        if (usage != null && usage.equals(infoAttrs.getUsage())) {
                            infoAttrs.setSuperseded(Boolean.TRUE);
                            break;
                        }
                    }
                    tokenKey = tokenSession.importPrivateKey(entrustKey, keyLabel(usage), keyIdentifier, attrs.getPermissions(), wrapTransferCapable, true);
                    entry.setPrivateKey(tokenKey);
                } catch (ClassCastException mce) {
                    throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's current keys must be either TokenPrivateKeys or ConfinedPrivateKeys: " + mce.toString());
                }
            }
            // Only keys that were not on the token get certificates. For a primary usage, the old
            // certificate under the base label is relabelled first.
            if (keyHandle == 0) {
                String baseCertLabel = certificateLabel(usage);
                boolean primaryCert;
                if ("Verification".equals(usage) || "Encryption".equals(usage)) primaryCert = true; else primaryCert = false;
                if (primaryCert) tokenSession.relabelCertificate(!publicUserCerts, baseCertLabel, null, true);
                X509Certificate certificate = entry.getCertificate();
                tokenSession.writeCertificate(certificate, !publicUserCerts, certificateLabel(usage), keyIdentifier, primaryCert);
                // The old "Certificate History" object is destroyed before the new identifier is
                // stored, so only one exists.
                if (usage.equals("Encryption")) {
                    keyHandle = pkcs11.getStringHandle(session, true, "Certificate History");
                    if (keyHandle != 0) pkcs11.destroyObject(session, keyHandle);
                    pkcs11.setStringObject(session, true, "Certificate History", keyIdentifier);
                }
                if (profileVersion > 3) tokenSession.writeKeyAttributes(attrs, keyIdentifier);
            }
        }
        // Second pass: only non-current entries are handled here.
        List userKeyList = s.getCredentialEntries();
        for (ListIterator i = userKeyList.listIterator(userKeyList.size()); i.hasPrevious(); ) {
            CredentialEntry entry = (CredentialEntry) i.previous();
            KeyAttributes2 attrs = entry.getAttributes();
            if (attrs.isCurrent()) continue;
            boolean assumeEnabled = true;
            // Encryption history keys are never treated as enabled. Example: permissions 2 give
            // 2|3 = 3, so enabled; 4 give 7, so not enabled; null means enabled.
            if ("Encryption".equals(attrs.getUsage())) assumeEnabled = false; else {
                Integer keyPermissions = attrs.getPermissions();
                // enabled only when no permission bits other than the lowest two are set
                if (keyPermissions != null) assumeEnabled = (keyPermissions.intValue() | 3) == 3;
            }
            String keyIdentifier = entry.getIdentifier();
            try {
                // For an enabled token key, the key is marked "DELETE THIS" for writeCredential to
                // destroy, unless it is the sign/verify key. Its attributes are removed and the
                // entry is taken out of the list. Software keys fail the cast and skip all of
                // this.
                TokenPrivateKey key = (TokenPrivateKey) entry.getPrivateKey();
                if (assumeEnabled) {
                    if (!entry.equals(signVerifyKey)) pkcs11.setNewLabel(session, key.getObjectHandle(), "DELETE THIS");
                    if (profileVersion > 3) tokenSession.removeKeyAttributes(keyIdentifier);
                    // Removes the element last returned by previous(), so the backward walk can go
                    // on.
                    i.remove();
                }
            } catch (ClassCastException cce) {
            }
            // If a certificate with this key identifier exists, it is relabelled under its usage's
            // base label with the primary flag for that usage.
            if (pkcs11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(keyIdentifier)) != 0) {
                String usage = attrs.getUsage();
                String baseCertLabel = certificateLabel(usage);
                boolean primaryCert;
                if ("Verification".equals(usage) || "Encryption".equals(usage)) primaryCert = true; else primaryCert = false;
                tokenSession.relabelCertificate(!publicUserCerts, baseCertLabel, keyIdentifier, primaryCert);
            }
            // Keys that are not enabled keep their attribute objects, which are updated in place.
            if (profileVersion > 3 && !assumeEnabled) tokenSession.updateKeyAttributes(attrs, keyIdentifier);
        }
    }

    private String mapToString(Map map) {
        // Each entry becomes one "key=value" line, ended with a newline, in the map's iteration
        // order. An empty map gives an empty string; for example, Protection mapped to 5 gives
        // "Protection=5\n".
        StringBuffer sb = new StringBuffer();
        Set entrySet = map.entrySet();
        java.util.Iterator i = entrySet.iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
            sb.append('\n');
        }
        return sb.toString();
    }

    static String keyLabel(String usage) {
        try {
            // Verification maps to "Signing Key" and Encryption to "Private Keys"; any other
            // usage, null included, maps to "Keys".
            if ("Verification".equals(usage)) {
                return "Signing Key";
            }
        } catch (ClassCastException cce) {
            throw cce;
        }
        try {
            if ("Encryption".equals(usage)) {
                return "Private Keys";
            }
        } catch (ClassCastException cce) {
            throw cce;
        }
        return "Keys";
    }

    static String certificateLabel(String usage) {
        try {
            // Verification maps to "Signing Certificate" and Encryption to "User Certificate";
            // anything else, null included, maps to "Certificates".
            if ("Verification".equals(usage)) return "Signing Certificate";
        } catch (ClassCastException cce) {
            throw cce;
        }
        try {
            if ("Encryption".equals(usage)) return "User Certificate";
        } catch (ClassCastException cce) {
            throw cce;
        }
        return "Certificates";
    }

    private void writeApfFile() throws UserFatalException {
        // The whole APF content is built in memory and then written to baseName plus ".apf" in
        // directory, replacing any existing file.
        ApfReader apfReader = new ApfReader();
        try {
            apfReader.setProtection(macAlgorithm, protection, hashCount);
            apfReader.setAuxSecret(auxSecret);
            apfReader.putInt("Password Token", "Protection", protection);
            CredentialStore session = credential.getSession();
            try {
                apfReader.putInt("Password Token", "Profile Version", profileVersion);
                apfReader.putString("Password Token", "MAC Algorithm", macAlgorithm);
                apfReader.putInt("Password Token", "HashCount", hashCount);
                // Private keys from the key info list are always saved; key attributes and
                // intermediates only for versions above 3.
                CredentialStorage.savePrivateKeys(apfReader, keyInfoList);
                if (profileVersion > 3) {
                    CredentialStorage.saveKeys(apfReader, keyInfoList);
                    CredentialStorage.saveIntermediateCertificates(apfReader, session.getIntermediateCertificates());
                }
            } catch (Exception e) {
                throw e;
            }
            File apf = new File(directory, baseName + ".apf");
            FileOutputStream out = new FileOutputStream(apf);
            try {
                apfReader.writeStream(out);
            } finally {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            // Any failure while building, opening or writing becomes one fatal error. The reader's
            // contents are wiped in every case.
            throw new UserFatalException("An error occured while writing to an Entrust Digital Identity in APF format", e);
        } finally {
            apfReader.wipe();
            apfReader = null;
        }
    }

    void setProtectionAlgorithm(String macAlgorithm) {
        // Once set, this algorithm and protection stop loadCredential from using stored or policy
        // values.
        protection = EntrustProfileProtectionAlgorithms.getKeySize(macAlgorithm);
        this.macAlgorithm = macAlgorithm;
    }
}
