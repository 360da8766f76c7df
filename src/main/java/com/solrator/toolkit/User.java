package com.solrator.toolkit;

import com.solrator.toolkit.credentials.CredentialReader;
import com.solrator.toolkit.credentials.CredentialWriter;
import com.solrator.toolkit.credentials.DigitalIdentity;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.credentials.UserStatus;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.MultipleDirectories;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Date;

/**
 * A user of the toolkit: logs in with a credential reader (a profile, a PKCS #12 file, ...) and
 * a password, and then gives the user's keys and certificates, a certificate verifier rooted at
 * the user's CA, the user's settings and connections. A credential writer set on the user
 * receives the user's credential when a login reads it from another kind of store and when the
 * password changes.
 */
public class User {

    private UserConfigSettings userConfigSettings = new UserConfigSettings();

    private final UserStatus status = new UserStatus();

    /**
     * The identity shares this user's status object, so getStatus reports what the identity's
     * login recorded.
     */
    private final DigitalIdentity identity = new DigitalIdentity(this, status);

    private final ClientSettings clientSettings = new ClientSettings();

    private CredentialWriter credentialWriter;

    private LdapDirectory directory;

    private ManagerTransport managerTransport;

    private CertVerifier certVerifier;

    private IniFile policyCertificate;

    public User() {
    }

    /**
     * Creates a user and logs it in from a profile (EPF) file.
     *
     * @param profile the path of the profile
     * @param password the profile's password
     * @param connections null for no connections, else the path of an initialization file whose
     *        settings {@link #setConnections(String)} reads, or a directory list "host+port,..."
     */
    public User(String profile, SecureStringBuffer password, String connections)
            throws UserFatalException, FileNotFoundException, UserBadPasswordException {
        this();
        // Connections are set before the login, because the certificate verifier made at login
        // takes the directory as it is then.
        if (connections != null) {
            if (new File(connections).isFile()) {
                setConnections(connections);
            } else {
                try {
                    directory = new MultipleDirectories(connections);
                } catch (ParseException e) {
                    throw new UserFatalException("Invalid directory list '" + connections + "'", e);
                }
            }
        }
        try {
            login(new FilenameProfileReader(profile), password);
        } catch (CertificateException e) {
            // Reported as fatal, so callers of this constructor need not handle
            // CertificateException.
            throw new UserFatalException("The user's certificates could not be read", e);
        }
    }

    /**
     * Logs in with the credential reader and the password.
     *
     * @return the difference in seconds between the clock of the user's CA and the local clock; 0
     *         as no CA is contacted at login
     * @exception UserBadPasswordException if the password is wrong (or breaks the password rules)
     * @exception UserFatalException if the credential cannot be read, or the user is logged in
     */
    public int login(CredentialReader reader, SecureStringBuffer password)
            throws UserBadPasswordException, UserFatalException, CertificateException {
        // If this throws, nothing below runs and the verifier keeps its previous value.
        identity.login(reader, password);
        try {
            X509Certificate ca = identity.getCaCertificate();
            X509Certificate root = identity.getRootCaCertificate();
            X509Certificate[] chain = identity.getCaCertificateChain();
            for (int i = 0; i < chain.length; i++) {
                // The CA certificates go into the shared certificate graph; logout does not remove
                // them.
                CertificateGraph.Graph().addCertificate(chain[i]);
            }
            // The root is preferred. When the issuing CA is itself the root, the root getter gives
            // null and the issuing CA is the trust anchor. With neither, certVerifier stays as it
            // was and getCertVerifier can return null.
            X509Certificate trustRoot = root != null ? root : ca;
            if (trustRoot != null) {
                certVerifier = new CertVerifier(trustRoot, directory, clientSettings);
            }
        } catch (UserNotLoggedInException | RuntimeException e) {
            // The failed login is undone so that no half-logged-in user remains. A logout that
            // finds nobody logged in is ignored, and the original error is the one reported.
            try {
                logout();
            } catch (UserNotLoggedInException ignore) {
                // already logged out
            }
            throw new UserFatalException("The user's CA certificates cannot be used: " + e.getMessage(), e instanceof Exception ? e : null);
        }
        // Counted only after a login that completed.
        LoginCounter.getInstance().trigger(LoginCounter.LOGIN);
        return 0;
    }

    /**
     * Logs out: the logout listeners run and the user's keys are destroyed.
     */
    public void logout() throws UserNotLoggedInException {
        try {
            // The verifier is cleared even when the identity's logout throws.
            identity.logout();
        } finally {
            certVerifier = null;
        }
    }

    public boolean isLoggedIn() {
        return identity.isLoggedIn();
    }

    /**
     * Reads the user's connections from an initialization file: the directories of the
     * 'Server' entry (or 'SecureLDAPServer') of the settings section this method reads.
     */
    public void setConnections(String iniFile) throws FileNotFoundException, UserFatalException {
        IniFile ini = new IniFile(iniFile);
        String servers = ini.getString("Entrust Settings", "Server");
        // When both entries are empty the directory is cleared, which replaces any directory set
        // earlier.
        if (servers.length() == 0 && ini.getString("Entrust Settings", "SecureLDAPServer").length() == 0) {
            directory = null;
            return;
        }
        try {
            // A directory set after login is used only by verifiers made at later logins; the
            // current verifier keeps the one it was built with.
            directory = new MultipleDirectories(ini);
        } catch (ParseException e) {
            throw new UserFatalException("Invalid directory settings in '" + iniFile + "'", e);
        }
    }

    /**
     * Sets the user's connections: the directory, and the connection to the user's CA that
     * creating, recovering and updating keys use. Either may be null.
     */
    public void setConnections(LdapDirectory directory, ManagerTransport transport) {
        // As with the ini form, this does not reach a verifier made at an earlier login.
        this.directory = directory;
        this.managerTransport = transport;
    }

    /**
     * The connection to the user's CA, or null when none is set.
     */
    public ManagerTransport getManagerTransport() {
        return managerTransport;
    }

    public void setCredentialWriter(CredentialWriter writer) {
        this.credentialWriter = writer;
    }

    public CredentialWriter getCredentialWriter() {
        return credentialWriter;
    }

    /**
     * The reader the user logged in with, or null.
     */
    public CredentialReader getCredentialReader() {
        return identity.getCredentialReader();
    }

    /**
     * Changes the user's password and writes the credential with it through the credential
     * writer, which must be set.
     */
    public void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
            throws UserBadPasswordException, UserFatalException, UserNotLoggedInException {
        identity.changePassword(oldPassword, newPassword);
    }

    /**
     * Updates the signing key pair when it needs updating, through the user's CA.
     *
     * @return false when no update is needed
     * @exception UserFatalException if the keys may not be managed or the CA cannot be reached
     */
    public boolean updateSigningKeys() throws UserNotLoggedInException, UserFatalException, UserBadPasswordException {
        // The need is worked out before updateKeys checks key management, so a user who is not
        // logged in fails on the certificate lookup first.
        return updateKeys(signingKeyUpdateRequired(), true);
    }

    /**
     * Updates the encryption key pair when it needs updating, through the user's CA.
     *
     * @return false when no update is needed
     */
    public boolean updateEncryptionKeys() throws UserNotLoggedInException, UserFatalException, UserBadPasswordException {
        return updateKeys(encryptionKeyUpdateRequired(), false);
    }

    /**
     * Whether the signing key pair needs updating: its certificate is no longer valid.
     */
    public boolean signingKeyUpdateRequired() throws UserNotLoggedInException, UserBadPasswordException {
        return expired(identity.getVerificationCertificate());
    }

    /**
     * Whether the encryption key pair needs updating: its certificate is no longer valid.
     */
    public boolean encryptionKeyUpdateRequired() throws UserNotLoggedInException, UserBadPasswordException {
        return expired(identity.getEncryptionCertificate());
    }

    public X509Certificate getVerificationCertificate() throws UserNotLoggedInException {
        return identity.getVerificationCertificate();
    }

    public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException {
        return identity.getEncryptionCertificate();
    }

    /**
     * The certificate of the CA that issued the user's certificates.
     */
    public X509Certificate getCaCertificate() throws UserNotLoggedInException {
        return identity.getCaCertificate();
    }

    /**
     * The root CA certificate, or null when the issuing CA is itself the root.
     */
    public X509Certificate getRootCaCertificate() throws UserNotLoggedInException {
        return identity.getRootCaCertificate();
    }

    /**
     * The CA certificates from the issuing CA up to the root.
     */
    public X509Certificate[] getCaCertificateChain() throws UserFatalException, UserNotLoggedInException {
        return identity.getCaCertificateChain();
    }

    public PrivateKey getSigningKey() throws UserNotLoggedInException {
        return identity.getSigningKey();
    }

    public PrivateKey getDecryptionKey() throws UserNotLoggedInException {
        return identity.getDecryptionKey();
    }

    /**
     * The decryption key of the user's certificate with the given issuer and (decimal) serial
     * number, current or historic, or null.
     */
    public PrivateKey getDecryptionKey(Name issuer, String serialNumber) throws UserNotLoggedInException {
        // A serial number that is not decimal gives null instead of an error; a null one still
        // throws NullPointerException from BigInteger.
        try {
            return identity.getDecryptionKey(issuer, new BigInteger(serialNumber));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The private key of the user's certificate with the given issuer and serial number, or null.
     */
    public PrivateKey getUserPrivateKey(Name issuer, BigInteger serialNumber) throws UserNotLoggedInException {
        return identity.getPrivateKey(issuer, serialNumber);
    }

    /**
     * The private key of one of the user's certificates, or null.
     */
    public PrivateKey getUserPrivateKey(X509Certificate certificate) throws UserNotLoggedInException {
        // The cast holds for IAIK certificates, whose issuer DN is a Name.
        return identity.getPrivateKey((Name) certificate.getIssuerDN(), certificate.getSerialNumber());
    }

    /**
     * The user's distinguished name.
     */
    public Name getUserDN() throws UserNotLoggedInException {
        return identity.getUserDN();
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public UserConfigSettings getUserConfigSettings() {
        return userConfigSettings;
    }

    /**
     * The user's directory, or null when none is set.
     */
    public LdapDirectory getDirectory() {
        return directory;
    }

    /**
     * The verifier of certificates rooted at the user's root CA (or issuing CA).
     */
    public CertVerifier getCertVerifier() throws UserNotLoggedInException {
        // Unlike the directory and settings getters, this throws for a logged-out user. A
        // logged-in user may still get null (see login).
        if (!isLoggedIn()) {
            throw new UserNotLoggedInException("The user is not logged in");
        }
        return certVerifier;
    }

    /**
     * The certificate store of the user's certificate verifier.
     */
    public CollectionCS getCertificateStore() throws UserNotLoggedInException {
        CertVerifier v = getCertVerifier();
        // No verifier means no store, so callers must accept null.
        return v == null ? null : v.getCertificateStore();
    }

    /**
     * The user's cache of policy certificates, or null.
     */
    public IniFile getPolicyCertificate() {
        return policyCertificate;
    }

    public void setPolicyCertificate(IniFile policyCertificate) {
        this.policyCertificate = policyCertificate;
    }

    /**
     * The value of an option of the user's profile, or null.
     */
    public String getOption(String name) throws UserNotLoggedInException {
        return identity.getOption(name);
    }

    /**
     * What happened during the last login that did not stop it.
     */
    public UserStatus getStatus() {
        return status;
    }

    /**
     * Adds a listener that runs when the user logs out.
     */
    public void addLogoutListener(LogoutListener listener) {
        identity.addLogoutListener(listener);
    }

    /**
     * Whether key updates may replace a version 1 key pair with a version 2 one: not unless the
     * user's policy says so, which no setting here does.
     */
    public boolean isV2KeyPairUpgradeEnabled() {
        return false;
    }

    private boolean updateKeys(boolean required, boolean signing) throws UserNotLoggedInException, UserFatalException {
        try {
            // Key management is checked even when no update is needed, so a user whose keys may
            // not be managed gets an exception rather than false.
            identity.checkKeyManagement();
        } catch (UserKeyManagementException e) {
            throw new UserFatalException(e.getMessage(), e);
        }
        if (!required) {
            return false;
        }
        // The CA connection is required only once an update is due.
        if (managerTransport == null) {
            throw new UserFatalException("The user's keys need updating, which needs a connection to the user's CA; none is set");
        }
        identity.updateKeys(managerTransport, signing);
        return true;
    }

    private static boolean expired(X509Certificate certificate) {
        // A null certificate never counts as expired. Only the end of validity is compared with
        // the current time, so a certificate not yet valid does not count either.
        return certificate != null && certificate.getNotAfter().before(new Date());
    }
}
