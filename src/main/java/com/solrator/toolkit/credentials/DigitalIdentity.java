package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * The digital identity of a logged-in user: the credential a credential reader loaded (its keys,
 * certificates, options and password), where it came from, and the steps done on it (login,
 * writing it through a credential writer, changing its password, logout). The User drives it;
 * 'config' is that user, whose credential writer and client settings the steps use.
 */
public final class DigitalIdentity {

    /**
     * The user whose credential writer, client settings and password rules the login, write and
     * password-change steps use.
     */
    final User config;

    final UserStatus eventLog;

    /** The base name of the profile the identity was read from, or null. */
    String profileName;

    /** The directory of the profile the identity was read from, or null. */
    String profileDirectory;

    private CredentialReader reader;

    private CredentialBase credential;

    private final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    public DigitalIdentity(User config, UserStatus eventLog) {
        this.config = config;
        this.eventLog = eventLog;
    }

    /**
     * Whether a certificate allows its holder an unattended (server) login. The toolkit issues no
     * certificate extension that allows it, so the client policy decides.
     */
    static boolean allowsServerLogin(X509Certificate certificate) {
        return false;
    }

    /**
     * Deletes the keys of the entries of a credential that could not be written, each where it is
     * kept (a key in CryptoAPI loses its key container); a key that cannot be deleted is traced.
     */
    static void discard(List<CredentialEntry> entries, TraceLog traceLog) {
        // A key that cannot be deleted does not stop the deletion of the others.
        for (CredentialEntry entry : entries) {
            try {
                if (entry.getPrivateKey() != null) {
                    entry.getPrivateKey().delete();
                }
            } catch (KeyException e) {
                traceLog.trace("A key of the digital identity that could not be written cannot be deleted", e);
            }
        }
        // The list is emptied so its entries are not used again.
        entries.clear();
    }

    /**
     * Logs in: the reader's credential checks the password against the password rules, then
     * loads the keys and certificates with it (a wrong password is refused here), then a wrapped
     * credential saves what it has to. When the user has a credential writer that does not write
     * the kind of store the credential came from (a PKCS #12 file read and a profile writer, a
     * profile read and a PKCS #12 writer), the credential is written through it; a credential made
     * through the CA was written by its reader.
     */
    public void login(CredentialReader reader, SecureStringBuffer password)
            throws UserBadPasswordException, UserFatalException, CertificateException {
        if (reader == null) {
            throw new IllegalArgumentException("A credential reader is required (cannot be null)");
        }
        if (password == null) {
            throw new IllegalArgumentException("The user's password is required (cannot be null)");
        }
        // A second login is refused rather than replacing a loaded credential whose secrets would
        // then never be wiped.
        if (credential != null) {
            throw new UserFatalException("The user is already logged in");
        }
        CredentialBase c = reader.getVerifier();
        // Cleared before the credential is prepared, so the status holds only this login's events.
        eventLog.clear();
        c.prepareCredential(config, password);
        c.writeCredential(config, password);
        // A reader that loaded nothing leaves the session null; the identity is still logged out
        // here, since 'credential' is set only further down.
        if (c.getSession() == null) {
            throw new UserFatalException("The credential reader '" + reader.getType() + "' did not load a digital identity");
        }
        try {
            // Opened before 'credential' is set, so a failure here leaves the user logged out.
            c.open();
        } catch (FileNotFoundException e) {
            throw new UserFatalException("The digital identity could not be saved", e);
        }
        // From here on isLoggedIn() is true and the getters work.
        this.reader = reader;
        this.credential = c;
        CredentialBase base = c.asBase();
        this.profileName = base.getBaseName();
        this.profileDirectory = base.getDirectory();

        CredentialWriter writer = config.getCredentialWriter();
        // a credential made through the CA was written by its reader
        if (writer != null && !(c instanceof CmpReaderDelegate)
                && (c.needsUpdate() || !sameStore(base.getKind(), writer.getHandler().getWriterType()))) {
            try {
                write(writer);
            } catch (UserFatalException | RuntimeException e) {
                // a login whose write failed leaves the user logged out
                c.wipeSecrets();
                this.credential = null;
                this.reader = null;
                throw e;
            }
        }
    }

    /**
     * Writes the identity through the writer.
     */
    void write(CredentialWriter writer) throws UserFatalException {
        CredentialWriterBase handler = writer.getHandler();
        // A handler that cannot write (again) is refused before prepareWrite touches the
        // credential.
        if (!handler.isWritable()) {
            throw new UserFatalException("The credential writer '" + writer.getType() + "' cannot write (again)");
        }
        handler.prepareWrite(credential);
        handler.writeCredential(null, null, false);
    }

    /**
     * Changes the password: the old one must be the identity's, the new one must meet the password
     * rules; it goes into the password history and the identity is written with it through the
     * user's credential writer. When the write fails the old password stays.
     */
    public void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
            throws UserNotLoggedInException, UserBadPasswordException, UserFatalException {
        checkLoggedIn();
        if (oldPassword == null || newPassword == null) {
            throw new IllegalArgumentException("The old and the new password are required (cannot be null)");
        }
        // Checked against the password the identity was loaded with; both compared copies are
        // wiped in equal().
        if (!equal(oldPassword, credential.getPassword())) {
            throw new UserBadPasswordException("Incorrect Password!");
        }
        // The new password is checked before any state changes, so a rejected password leaves
        // everything as it was.
        config.getClientSettings().getPasswordRuleTester().validatePassword(newPassword);
        CredentialWriter writer = config.getCredentialWriter();
        // Checked before the stored password is replaced, so a missing writer changes nothing.
        if (writer == null) {
            throw new UserFatalException("A credential writer is required to change the password");
        }
        CredentialWriterBase handler = writer.getHandler();
        handler.setPasswords(oldPassword, newPassword);
        handler.prepareWrite(credential);
        // The old password is copied before the wipe below destroys it; the copy is needed to
        // restore it if the write fails.
        SecureStringBuffer previous = new SecureStringBuffer(credential.getPassword());
        CredentialStore store = credential.getSession();
        try {
            credential.getPassword().wipe();
            credential.storePassword(newPassword);
            // The first change starts the history with the new password; later changes add to it.
            if (store.getPasswordHistory() == null) {
                store.setPasswordHistory(new PasswordHistory(newPassword));
            } else {
                store.getPasswordHistory().addPassword(newPassword);
            }
            handler.writeCredential(null, null, false);
        } catch (UserFatalException | RuntimeException e) {
            // The old password is put back, so the identity stays usable with it.
            credential.getPassword().wipe();
            credential.storePassword(previous);
            throw e;
        } finally {
            // The copy of the old password is wiped on success and on failure.
            previous.wipe();
        }
    }

    /**
     * Checks that the identity's keys may be managed (updated); a PKCS #12 identity may not.
     */
    public void checkKeyManagement() throws UserNotLoggedInException, UserKeyManagementException {
        checkLoggedIn();
        credential.finish();
    }

    /**
     * Updates the current signing (or encryption) key pair through the user's CA and writes the
     * identity through the user's credential writer, when one is set.
     */
    public void updateKeys(ManagerTransport transport, boolean signing) throws UserNotLoggedInException, UserFatalException {
        checkLoggedIn();
        CmpTransaction.updateKeys(transport, config, credential.getSession(), signing);
        CredentialWriter writer = config.getCredentialWriter();
        if (writer != null) {
            write(writer);
        }
    }

    /**
     * Logs out: the logout listeners run (in the order they were added), then the keys and the
     * password are destroyed.
     */
    public void logout() throws UserNotLoggedInException {
        checkLoggedIn();
        // Listeners are copied and cleared before they run, so a listener that adds one does not
        // disturb the loop, and none runs again at a later logout.
        List<LogoutListener> listeners = new ArrayList<LogoutListener>(logoutListeners);
        logoutListeners.clear();
        try {
            for (LogoutListener l : listeners) {
                l.logout();
            }
        } finally {
            credential.wipeSecrets();
            credential = null;
            reader = null;
            profileName = null;
            profileDirectory = null;
        }
    }

    public boolean isLoggedIn() {
        return credential != null;
    }

    public void addLogoutListener(LogoutListener listener) {
        // A null listener is ignored, so the logout loop never meets one.
        if (listener != null) {
            logoutListeners.add(listener);
        }
    }

    public CredentialReader getCredentialReader() {
        return reader;
    }

    /**
     * The certificate of the current signing key pair.
     */
    public X509Certificate getVerificationCertificate() throws UserNotLoggedInException {
        CredentialEntry e = signing();
        return e == null ? null : e.getCertificate();
    }

    /**
     * The certificate of the current encryption (decryption) key pair.
     */
    public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException {
        CredentialEntry e = encryption();
        return e == null ? null : e.getCertificate();
    }

    public PrivateKey getSigningKey() throws UserNotLoggedInException {
        CredentialEntry e = signing();
        return e == null ? null : e.getPrivateKey();
    }

    public PrivateKey getDecryptionKey() throws UserNotLoggedInException {
        CredentialEntry e = encryption();
        return e == null ? null : e.getPrivateKey();
    }

    /**
     * The private key of the user's certificate with the given issuer and serial number (a current
     * or a history key), or null.
     */
    public PrivateKey getPrivateKey(Name issuer, BigInteger serialNumber) throws UserNotLoggedInException {
        checkLoggedIn();
        CredentialEntry e = credential.getSession().findEntry(issuer, serialNumber);
        return e == null ? null : e.getPrivateKey();
    }

    /**
     * The private key of the user's certificate with the given issuer and serial number, if it may
     * decrypt, or null.
     */
    public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber) throws UserNotLoggedInException {
        checkLoggedIn();
        CredentialEntry e = credential.getSession().findEntry(issuer, serialNumber);
        return e == null || !e.isDecryptionKey() ? null : e.getPrivateKey();
    }

    public X509Certificate getCaCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return credential.getSession().getCaCertificate();
    }

    public X509Certificate getRootCaCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return credential.getSession().getRootCertificate();
    }

    /**
     * The CA certificates from the user's issuing CA up: the CA, the intermediate CAs that
     * certify it in turn, and the root CA when it is known.
     */
    public X509Certificate[] getCaCertificateChain() throws UserNotLoggedInException {
        checkLoggedIn();
        CredentialStore store = credential.getSession();
        List<X509Certificate> pool = new ArrayList<X509Certificate>();
        if (store.getIntermediateCertificates() != null) {
            pool.addAll(store.getIntermediateCertificates());
        }
        if (store.getRootCertificate() != null) {
            pool.add(store.getRootCertificate());
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        X509Certificate current = store.getCaCertificate();
        // Stops when there is no CA certificate, when no issuer is found, or when a certificate
        // comes round again (an issuer loop).
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            // A self-issued certificate is the top of the chain, so nothing is searched above it.
            if (current.isSelfIssued()) {
                break;
            }
            X509Certificate next = null;
            for (X509Certificate c : pool) {
                // Issuers are matched by name only, the first match winning; intermediates are
                // searched before the root. For example, CA issued by Sub and Sub issued by Root
                // gives [CA, Sub, Root].
                if (c.getSubjectDN().equals(current.getIssuerDN())) {
                    next = c;
                    break;
                }
            }
            current = next;
        }
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    /**
     * The user's name, from the current certificates.
     */
    public Name getUserDN() throws UserNotLoggedInException {
        checkLoggedIn();
        return credential.getSession().getX500Name();
    }

    /**
     * The value of an option of the identity's profile, or null.
     */
    public String getOption(String name) throws UserNotLoggedInException {
        checkLoggedIn();
        return credential.getSession().getOptions().getOption(name);
    }

    // ----------------------------------------------------------------------------------- privates

    private CredentialEntry signing() throws UserNotLoggedInException {
        checkLoggedIn();
        return credential.getSession().getSigningEntry();
    }

    private CredentialEntry encryption() throws UserNotLoggedInException {
        checkLoggedIn();
        return credential.getSession().getEncryptionEntry();
    }

    private void checkLoggedIn() throws UserNotLoggedInException {
        if (credential == null) {
            throw new UserNotLoggedInException("The user is not logged in");
        }
    }

    /**
     * Whether a writer writes the kind of store a reader read: a profile written as a profile.
     */
    private static boolean sameStore(CredentialReaderType read, CredentialWriterType written) {
        boolean profileRead = read == CredentialReaderType.FILENAME_PROFILE_READER
                || read == CredentialReaderType.STREAM_PROFILE_READER || read == CredentialReaderType.ROAMING_READER;
        boolean profileWritten = written == CredentialWriterType.FILENAME_PROFILE_WRITER
                || written == CredentialWriterType.STREAM_PROFILE_WRITER || written == CredentialWriterType.ROAMING_WRITER;
        return profileRead && profileWritten;
    }

    private static boolean equal(SecureStringBuffer a, SecureStringBuffer b) {
        char[] x = a.toCharArray();
        char[] y = b == null ? new char[0] : b.toCharArray();
        try {
            return java.util.Arrays.equals(x, y);
        } finally {
            SecureUtils.wipe(x);
            SecureUtils.wipe(y);
        }
    }
}
