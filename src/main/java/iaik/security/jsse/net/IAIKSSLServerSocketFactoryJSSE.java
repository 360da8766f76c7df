package iaik.security.jsse.net;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SessionManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class e.g. creating SSLServerSockets out of a private key, a certificate
 * chain and a set of trusted CA certificates in a java.security.KeyStore.
 */
public class IAIKSSLServerSocketFactoryJSSE extends SSLServerSocketFactory {

    /** The supported cipher suites. */
    private static String[] supportedCipherSuites = null;

    /** The context from which to retrieve the parameters. */
    private SSLServerContext context;

    /** The key manager of this context. */
    private X509KeyManager keyManager = null;

    /** The random number generator. */
    private SecureRandom random = null;

    /** The trust manager of this context. */
    private X509TrustManager trustManager = null;

    /**
     * Constructs a IAIKSSLServerSocketFactoryJSSE according to X509KeyManager,
     * X509TrustManager and SecureRandom number generator.
     * 
     * @param trustManager
     *            the X509TrustManager or null if this factory should do no
     *            verification of peer certificates.
     * @param keyManager
     *            the X509KeyManager or null if this factory should do not
     *            offering server certificates if requested by peer.
     * @param random
     *            a random number generator or null.
     */
    public IAIKSSLServerSocketFactoryJSSE(X509TrustManager trustManager,
            X509KeyManager keyManager, SecureRandom random) {
        // A null trust manager or key manager is kept as is and switches off chain verification or
        // server credentials.
        this.trustManager = trustManager;
        this.keyManager = keyManager;
        this.random = random;

        // Without a caller-supplied generator the context is built with its no-argument
        // constructor.
        this.context = (this.random != null) ? new SSLServerContext(this.random)
                : new SSLServerContext();
        // New factories enable the CS_JSSE_RSA set; getDefaultCipherSuites reports whatever this
        // context has enabled when it is called.
        this.context.setEnabledCipherSuites(CipherSuite.CS_JSSE_RSA);
        this.context.setSessionManager(new JSSESessionManager());
        // The key manager, possibly null, is handed to the context as is, instead of its
        // credentials being copied in.
        this.context.setKeyManager(keyManager);

        if (this.trustManager != null) {
            this.context
                    .setChainVerifier(new JSSEChainVerifierJSSE(this.trustManager));
        } else {
            // With no chain verifier, peer certificate chains are not verified, as the constructor
            // documentation states.
            this.context.setChainVerifier(null);
        }
    }

    /**
     * Sets the iaik.security.ssl.SessionManager for this Socket factory.
     * 
     * @param sm
     *            the SessionManager.
     */
    public void setSessionManager(SessionManager sm) {
        // Replaces the JSSESessionManager set in the constructor; only server sockets created
        // afterwards get it, because each one clones the context.
        this.context.setSessionManager(sm);
    }

    /**
     * Load server credentials.
     * 
     * @param keyType
     *            the key type
     */
    private void loadServerCredentials(String keyType) {
        if (keyManager == null) {
            return;
        }
      
        // A null issuer list asks for every alias of this key type.
        String[] serverAliases = keyManager.getServerAliases(keyType, null);      
        for (int i=0; i<serverAliases.length; i++) {
            X509Certificate[] certificateChain = 
                keyManager.getCertificateChain(serverAliases[i]);
            PrivateKey privateKey = keyManager.getPrivateKey(serverAliases[i]);
            context.addServerCredentials(
                    certificateChain, privateKey);
        }
    }

    /**
     * The default factory of this class.
     * 
     * @return the default factory of this class.
     */
    public static ServerSocketFactory getDefault() {
        // Each call builds a new factory with no trust manager, no key manager and the default
        // random source.
        return new IAIKSSLServerSocketFactoryJSSE(null, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getDefaultCipherSuites() {
        CipherSuiteList enabledCipherSuiteList = context
                .getEnabledCipherSuiteList();
        String[] ss = new String[enabledCipherSuiteList.size()];
        for (int i = 0; i < enabledCipherSuiteList.size(); i++) {
            ss[i] = enabledCipherSuiteList.elementAt(i).getName();
        }
        return ss;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getSupportedCipherSuites() {
        // An override set by either setSupportedCipherSuites method is returned as is, without a
        // copy, and is shared by every factory of this class.
        if (supportedCipherSuites != null) {
            return supportedCipherSuites;
        }
        // Without an override a new array is built on every call.
        CipherSuiteList list = new CipherSuiteList(3);
        String[] ss = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ss[i] = list.elementAt(i).getName();
        }
        return ss;
    }

    /**
     * Sets the cipher suite names returned by getSupportedCipherSuites of all
     * factories of this class. A null list is ignored.
     * 
     * @param list
     *            the supported CipherSuiteList.
     */
    public static void setSupportedCipherSuites(CipherSuiteList list) {
        if (list != null) {
            String[] ss = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ss[i] = list.elementAt(i).getName();
            }
            // Names are copied out of the list, so later changes to the list do not alter the
            // override.
            supportedCipherSuites = ss;
        }
    }

    /**
     * Sets the cipher suite names returned by getSupportedCipherSuites of all
     * factories of this class. The array of cipher suites should not be
     * modified, because no copy of it is made.
     * 
     * @param ciphersuites
     *            an array of cipher suite names; null is ignored.
     */
    public static void setSupportedCipherSuites(String[] ciphersuites) {
        if (ciphersuites != null) {
            IAIKSSLServerSocketFactoryJSSE.supportedCipherSuites = ciphersuites;
        }
    }

    /**
     * {@inheritDoc}
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        // Each server socket gets its own clone of the context, so settings changed on the socket
        // go to the clone and not to this factory's context object.
        return new IAIKSSLServerSocketWrapper(port, (SSLServerContext) this.context
                .clone());
    }

    /**
     * {@inheritDoc}
     */
    public ServerSocket createServerSocket(int port, int backlog)
            throws IOException {
        return new IAIKSSLServerSocketWrapper(port, backlog,
                (SSLServerContext) this.context.clone());
    }

    /**
     * {@inheritDoc}
     */
    public ServerSocket createServerSocket(int port, int backlog,
            InetAddress ifAddress) throws IOException {
        return new IAIKSSLServerSocketWrapper(port, backlog, ifAddress,
                (SSLServerContext) context.clone());
    }

    /**
     * This method allows to configure which SSL/TLS versions are allowed to be
     * negotiated: 0 allows SSL 2.0 up to TLS 1.0, 1 only SSL 2.0, 2 only
     * SSL 3.0, 3 only TLS 1.0 and 4 SSL 3.0 and TLS 1.0. Other values are
     * ignored.
     * 
     * @param versions
     *            one of the values 0 to 4.
     */
    public void setVersion(int versions) {
        // Each pair gives the lowest and highest allowed version: 2 for SSL 2.0, 768 (0x0300) for
        // SSL 3.0 and 769 (0x0301) for TLS 1.0. Any other value leaves the range unchanged. Only
        // sockets created afterwards see the change.
        switch (versions) {
        case 0:
            context.setAllowedProtocolVersions(2, 769);
            break;
        case 1:
            context.setAllowedProtocolVersions(2, 2);
            break;
        case 2:
            context.setAllowedProtocolVersions(768, 768);
            break;
        case 3:
            context.setAllowedProtocolVersions(769, 769);
            break;
        case 4:
            context.setAllowedProtocolVersions(768, 769);
            break;

        }
    }

}
