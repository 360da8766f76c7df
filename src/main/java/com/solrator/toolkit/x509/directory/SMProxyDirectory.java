/*
 * Extends JNDIDirectory so that LDAP traffic goes through a proxy given by host and port, by URL,
 * or by a URL read from an ini file. Each constructor builds a proxy wrapper and passes its config
 * to setSMProxyConfig. That method chooses SSL or plain proxy mode and passes the wrapper, and for
 * SSL the config's trust and key managers, to the matching socket factory's static setDefault.
 * Client credentials go into a shared trust-store singleton as a trust manager and, when client
 * authentication is on, a key manager. With SSL, availability is a plain TCP connect to the proxy;
 * otherwise the parent's check decides.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.smproxy.SMProxyConfig;
import com.solrator.toolkit.smproxy.SMProxyException;
import com.solrator.toolkit.smproxy.SMProxySSLSocketFactory;
import com.solrator.toolkit.smproxy.SMProxySocketFactory;
import com.solrator.toolkit.smproxy.SMProxyTrustStoreSingleton;
import com.solrator.toolkit.smproxy.SMProxyType;
import com.solrator.toolkit.smproxy.SMProxyWrapper;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class SMProxyDirectory extends JNDIDirectory {
    /**
     * Every constructor sets this through setSMProxyConfig with a non-null value.
     */
    private SMProxyConfig config;
    private SMProxyWrapper proxyWrapper;
    /**
     * The proxy host and port are the target of the TCP probe in isAvailable.
     */
    private String proxyHost;
    private int proxyPort;
    private static int reserved;
    private static int connectTimeout;
    /**
     * Assigned once by the static initialiser at the end of the class.
     */
    static TraceLog traceLog;

    public SMProxyDirectory(String smProxyHost, int smProxyPort) throws SMProxyException {
        this(smProxyHost, smProxyPort, new SMProxyConfig(false));
    }

    SMProxyDirectory(String smProxyHost, int smProxyPort, SMProxyConfig httpsConfig) throws SMProxyException {
        // The parent is built with the proxy's own host and port, not a directory server's.
        super(smProxyHost, smProxyPort);
        if (smProxyHost == null) {
            throw new SMProxyException("'smProxyHost' cannot be null");
        } else {
            try {
                if (httpsConfig == null) {
                    throw new SMProxyException("'httpsConfig' cannot be null");
                }
            } catch (SMProxyException e) {
                throw e;
            }

            Date d = new Date();
            // The wrapper is tagged with the LDAP proxy type and the current time in milliseconds.
            this.proxyWrapper = new SMProxyWrapper(new SMProxyType(SMProxyType.SMType.ENTRUST_LDAP), d.getTime());
            this.proxyWrapper.setSMProxyHost(smProxyHost);
            this.proxyHost = smProxyHost;
            this.proxyPort = smProxyPort;
            // This must follow the wrapper's creation, because setSMProxyConfig passes
            // proxyWrapper on to the socket factory.
            this.setSMProxyConfig(httpsConfig);
        }
    }

    public SMProxyDirectory(IniFile iniFile) throws SMProxyException, MalformedURLException {
        this(readProxyUrl(iniFile));
    }

    public SMProxyDirectory(URL proxyUrl) throws SMProxyException {
        this(proxyUrl.getHost(), proxyUrl.getPort() < 0 ? proxyUrl.getDefaultPort() : proxyUrl.getPort(), new SMProxyConfig("https".equalsIgnoreCase(proxyUrl.getProtocol())));
    }

    public void setSMProxyConfig(SMProxyConfig config) throws SMProxyException {
        try {
            if (config == null) {
                throw new SMProxyException("config must not be null");
            }
        } catch (SMProxyException e) {
            throw e;
        }

        this.config = config;
        if (this.config.getSSLEnabled()) {
            this.setProxyMode(ProxyMode.SSLPROXY);
            SMProxySSLSocketFactory.setDefault(this.config.getTrustManager(), this.config.getKeyManager(), this.proxyWrapper);
            if (this.config.getSSLProtocols() != null) {
                // Protocols from the config are applied first, so the compatibility property below
                // overrides them when both are set.
                SMProxySSLSocketFactory.setEnabledProtocols(this.config.getSSLProtocols());
            }

            String smp = System.getProperty("com.solrator.toolkit.smproxy.compat", "false");
            // The property is compared case-insensitively, and any value but "true" leaves the
            // protocols alone.
            if (smp.equalsIgnoreCase("true")) {
                traceLog.trace("SMProxy compatibility mode is enabled.  Protocol limited to TLS 1.0", TraceLevel.FINE);
                SMProxySSLSocketFactory.setEnabledProtocols(new String[]{"TLSv1"});
            }
        } else {
            this.setProxyMode(ProxyMode.PROXY);
            // In plain mode only the wrapper is installed; the config's trust and key managers are
            // not passed on.
            SMProxySocketFactory.setDefault(this.proxyWrapper);
        }
    }

    @Override
    public void setLDAPSConfig(LDAPSConfig config) {
        // This override does not store the LDAPS configuration; it only traces it, leaving the
        // proxy socket factories in charge of the connection.
        traceLog.trace("LDAPS configuration was provided but cannot be used with SMProxy", TraceLevel.FINEST);
    }

    public SMProxyConfig getSMProxyConfig() {
        return this.config;
    }

    @Override
    public void setClientCredentials(X509Certificate signingCert, X509Certificate encryptionCert, PrivateKey signingPrivateKey) {
        // All three must be non-null. The chain is the signing certificate followed by the
        // encryption certificate, paired with the signing key below.
        if (signingCert != null && encryptionCert != null && signingPrivateKey != null) {
            X509Certificate[] chain = new X509Certificate[]{signingCert, encryptionCert};
            this.setClientCredentials(chain, signingPrivateKey);
        } else {
            traceLog.trace("One of the provided parameters is null", TraceLevel.BASIC);
        }

    }

    @Override
    public void setClientCredentials(X509Certificate[] chain, PrivateKey signingPrivateKey) {
        if (chain == null) {
            traceLog.trace("Chain value is null", TraceLevel.BASIC);
            return;
        }

        SMProxyTrustStoreSingleton smpTrustManager = SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton();
        // The same chain serves as the trusted certificates and, with client auth, as the key
        // chain; both go into the shared singleton, not into this object.
        smpTrustManager.setTrustManager(new JSSEX509TrustManager(chain, null));
        // Client authentication is read from a static SMProxyConfig setting, not from this
        // instance's config.
        if (SMProxyConfig.getClientAuth()) {
            try {
                smpTrustManager.setKeyManager(new JSSEX509KeyManager(chain, signingPrivateKey));
            } catch (CertificateException e) {
                // A key-manager failure is only traced, and the trust manager set above stays in
                // place.
                traceLog.trace("Unable to set JSSEX509KeyManager: " + e.getMessage(), TraceLevel.BASIC);
            }
        }

    }

    @Override
    public synchronized boolean isAvailable() {
        try {
            if (this.config != null && this.config.getSSLEnabled()) {
                // With SSL only a plain TCP connection to the proxy is probed.
                boolean connected;
                try {
                    Socket sock = new Socket();
                    Throwable primaryError = null;

                    try {
                        // A successful connect returns true. Any failure, such as a refused
                        // connection or an unknown host, returns false through the outer catch.
                        // The socket is closed in every case, and a close error is added as
                        // suppressed to a connect error.
                        sock.connect(new InetSocketAddress(this.proxyHost, this.proxyPort), connectTimeout);
                        connected = true;
                    } catch (Throwable t) {
                        primaryError = t;
                        throw t;
                    } finally {
                        if (sock != null) {
                            if (primaryError != null) {
                                try {
                                    sock.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                sock.close();
                            }
                        }

                    }

                    return connected;
                } catch (Exception e) {
                    return false;
                }
            } else {
                // Without SSL, or before a config exists, the parent's availability check decides.
                return super.isAvailable();
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Registers the shared singleton as a logout listener on the user, then installs a trust
     * manager and, with client auth, a key manager built from that user. UserNotLoggedInException
     * reaches the caller, while key-manager failures are only traced.
     */
    public void setClientCredentials(User user) throws UserNotLoggedInException {
        SMProxyTrustStoreSingleton smpTrustManager = SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton();

        try {
            user.addLogoutListener(smpTrustManager);
            smpTrustManager.setTrustManager(new JSSEX509TrustManager(user));
            if (SMProxyConfig.getClientAuth()) {
                try {
                    smpTrustManager.setKeyManager(new JSSEX509KeyManager(user));
                } catch (UserFatalException e) {
                    traceLog.trace("Unable to set JSSEX509KeyManager: " + e.getMessage(), TraceLevel.BASIC);
                } catch (CertificateException e) {
                    traceLog.trace("Unable to set JSSEX509KeyManager: " + e.getMessage(), TraceLevel.BASIC);
                }
            }

        } catch (UserNotLoggedInException e) {
            throw e;
        }
    }

    static URL readProxyUrl(IniFile iniFile) throws MalformedURLException {
        // The server-proxy URL key is read first, with the plain proxy URL key as its fallback; a
        // malformed value makes new URL throw MalformedURLException.
        String url = iniFile.getString("Entrust Settings", "SMServerProxyURL", iniFile.getString("Entrust Settings", "SMProxyURL"));
        return new URL(url);
    }

    static {
        // Runs once at class load, so traceLog is set before any constructor or setter traces
        // through it.
        traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.SMProxyDirectory", "SMProxyDirectory");
    }
}
