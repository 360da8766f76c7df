package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.x509.X509Certificate;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Every call is forwarded to a KeyManagerDelegate. After logout the delegate is null, and every
 * method then returns null instead of offering credentials.
 */
public class JSSEX509KeyManager extends X509ExtendedKeyManager 
implements X509KeyManager, LogoutListener {
    private KeyManagerDelegate delegate = null;

    /**
     * The constructor to set a static certificate and private key.
     * @param certificateChain The certificate chain
     * @param privateKey The private key
     * @throws CertificateException a certificate could not be processed
     */
    public JSSEX509KeyManager(Certificate[] certificateChain, PrivateKey privateKey) 
    throws CertificateException {
        delegate = new KeyManagerDelegate(certificateChain, privateKey);
    }

    /**
     * The constructor to set certificates and private keys from a keystore.
     * @param keyStore The keystore
     */
    public JSSEX509KeyManager(KeyStore keyStore) {
        delegate = new KeyManagerDelegate(keyStore);
    }

    /**
     * The constructor to set certificates and private keys from a keystore.
     * @param keyStore The keystore
     * @param password The password for the private keys
     */
    public JSSEX509KeyManager(KeyStore keyStore, char[] password) throws KeyStoreException {
        delegate = new KeyManagerDelegate(keyStore, password);
    }

    /**
     * The constructor to use the verification certificate, CA certificate chain and
     * private key of an Entrust user.
     * @param user The user
     * @throws UserNotLoggedInException the user is not logged in.
     * @throws UserFatalException a fatal error happened during login.
     * @throws CertificateException a certificate could not be processed
     */
    public JSSEX509KeyManager(User user) 
    throws UserNotLoggedInException, CertificateException, UserFatalException {
        if (user == null) {
            throw new IllegalArgumentException("An Entrust user is required (cannot be null)");
        }
        // The chain is the verification certificate first, followed by the CA chain in its given
        // order; a CA chain of length n gives a chain of length n + 1.
        X509Certificate[] x509CertificateChain = user.getCaCertificateChain();
        java.security.cert.X509Certificate[] certificateChain = 
            new java.security.cert.X509Certificate[x509CertificateChain.length + 1];
        certificateChain[0] = user.getVerificationCertificate();
        for (int i = 0; i < x509CertificateChain.length; i++) {
            certificateChain[i + 1] = x509CertificateChain[i];
        }
        // The private key is the one matching the verification certificate, so the key and the
        // leaf of the chain belong together.
        PrivateKey privateKey = user.getUserPrivateKey(user.getVerificationCertificate());
        delegate = new KeyManagerDelegate(certificateChain, privateKey);
        // The listener is registered only after the delegate is built, so a failure above leaves
        // no listener pointing at a half-built manager.
        user.addLogoutListener(this);
    }
    
    /**
     * @param keyType The key algorithm type name(s), ordered with the most-preferred first
     * @param issuers The list of acceptable CA issuer subject names or null if it does not
     * matter which issuers are used
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        if (delegate == null) {
            return null;
        }
        return delegate.getClientAliases(keyType, issuers);
    }

    /**
     * @param keyType The key algorithm type name(s), ordered with the most-preferred first
     * @param issuers The list of acceptable CA issuer subject names or null if it does not
     * matter which issuers are used
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        if (delegate == null) {
            return null;
        }
        return delegate.getServerAliases(keyType, issuers);
    }

    /**
     * @param alias The alias name for the certificate chain
     */
    @Override
    public java.security.cert.X509Certificate[] getCertificateChain(String alias) {
        if (delegate == null) {
            return null;
        }
        return delegate.getCertificateChain(alias);
    }

    /**
     * @param alias The alias name for the private key
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (delegate == null) {
            return null;
        }
        return delegate.getPrivateKey(alias);
    }

    /**
     * @param keyType The key algorithm type name(s), ordered with the most-preferred first
     * @param issuers The list of acceptable CA issuer subject names or null if it does not
     * matter which issuers are used
     * @param socket The socket to be used for this SSL connection
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        if (delegate == null) {
            return null;
        }
        return delegate.chooseClientAlias(keyType, issuers, socket);
    }

    /**
     * @param keyType The key algorithm type name
     * @param issuers The list of acceptable CA issuer subject names or null if it does not
     * matter which issuers are used
     * @param socket The socket to be used for this SSL connection
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (delegate == null) {
            return null;
        }
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }
    
    /**
     * @param keyType The key algorithm type name(s), ordered with the most-preferred first
     * @param issuers The list of acceptable CA issuer subject names or null if it does not
     * matter which issuers are used
     * @param engine The SSLEngine to be used for this SSL connection
     */
    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        // Like the socket-based methods, this one returns null after logout.
        if (delegate == null) {
            return null;
        }
        return delegate.chooseEngineClientAlias(keyType, issuers, engine);
    }
    
    /**
     * @param keyType The key algorithm type name
     * @param issuers The list of acceptable CA issuer subject names or null if it does not
     * matter which issuers are used
     * @param engine The SSLEngine to be used for this SSL connection
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        // Same as the client engine method: after logout this returns null.
        if (delegate == null) {
            return null;
        }
        return delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }
    
    @Override
    public void logout() {
        // Dropping the delegate withdraws the user's key and chain from later handshakes; the
        // logout cannot be undone on this instance.
        delegate = null;
    }
}
