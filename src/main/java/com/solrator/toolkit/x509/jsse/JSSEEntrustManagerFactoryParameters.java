package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.keystore.KSIniFileCreator;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.ManagerFactoryParameters;

/**
 *  This class provides an implementation of the <code>ManagerFactoryParameters</code> interface
 *  holding a keystore, an LDAP directory and client settings.
 */

public class JSSEEntrustManagerFactoryParameters
    implements ManagerFactoryParameters {
    private KeyStore keyStore;
    private LdapDirectory directory;
    private ClientSettings clientSettings;

    // Constructor from a keystore, an LDAP directory and client settings
    public JSSEEntrustManagerFactoryParameters(KeyStore keyStore, LdapDirectory directory, ClientSettings clientSettings) {
        this.keyStore = keyStore;
        this.directory = directory;
        this.clientSettings = clientSettings;
    }

    // Constructor from a keystore and an ini file containing the LDAP directory settings
    public JSSEEntrustManagerFactoryParameters(KeyStore keyStore,
                                               InputStream defaultKSIniFileStream,
                                               SecureStringBuffer profilePassword)
        throws NoSuchAlgorithmException,
            IOException,
            KeyStoreException,
            CertificateException {

        // Only the keystore is taken as given; client settings are not set by this constructor and
        // stay null until setClientSettings is called.
        this.keyStore = keyStore;

        // The ini stream and profile password are consumed here only to read the LDAP address and
        // port; neither is kept by this object.
        KSIniFileCreator creator = new KSIniFileCreator(defaultKSIniFileStream, profilePassword);

        String ldapServer = creator.getLdapAddress();
        int ldapServerPort = creator.getLdapPort();

        // The directory is always a JNDIDirectory built from the ini values, and any earlier
        // directory is replaced; setDirectory can override it afterwards.
        directory = new JNDIDirectory(ldapServer, ldapServerPort);
    }

    /**
     *  Set the LDAP directory.
     */
    public void setDirectory(LdapDirectory ldapDirectory) {
        // Null is accepted and simply stored; callers of getDirectory must then cope with a null
        // directory.
        this.directory = ldapDirectory;
    }

    /**
     * Set the ClientSettings object.
     */
    public void setClientSettings(ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
    }

    /**
     * Returns the keyStore.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Return the LdapDirectory object.
     */
    public LdapDirectory getDirectory() {
        return directory;
    }

    /**
     * Return the ClientSettings object.
     */
    public ClientSettings getClientSettings() {
        return clientSettings;
    }
}
