package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.x509.X509CRL;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * An LDAP directory reached through JNDI: ldap://host:port, or ldaps://host:port when the LDAPS
 * configuration enables SSL (the SSL sockets then come from EntrustSSLSocketFactory). The
 * connection is opened on first use by a DirectoryConnector thread, which tries the other LDAP
 * version if the configured one fails, and is opened again once if it is lost.
 */
public class JNDIDirectory implements LdapDirectory {

    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.x509.directory.JNDIDirectory", "JNDIDirectory");

    private static final String SIMPLE_AUTHENTICATION = "simple";

    private DirectoryEndpoint endpoint;
    private String ldapVersion = "3";
    /** Milliseconds to wait for the connection; 0 waits without limit. */
    private int connectTimeout = 0;
    /** Milliseconds a search may take; 0 means no limit. */
    private int searchTimeout = 0;
    /** Milliseconds to wait for an answer on the socket; 0 waits without limit. */
    private int soTimeout = 0;
    private LDAPSConfig ldapsConfig = new LDAPSConfig();
    private ProxyMode proxyMode = ProxyMode.NONE;
    /** A complete JNDI environment that replaces the one built from the settings, or null. */
    private Hashtable environment;
    private String principal;
    private SecureStringBuffer credentials;
    private InitialDirContext context;

    public JNDIDirectory(String host, int port) {
        // A null host, including one passed to getInstance, fails here.
        if (host == null)
            throw new IllegalArgumentException("'host' cannot be null");
        this.endpoint = new DirectoryEndpoint(this, host, port, "ldap");
    }

    /**
     * Copies the settings of another directory; the copy opens its own connection.
     */
    public JNDIDirectory(JNDIDirectory directory) {
        // The LDAPS configuration, environment and credentials are shared with the other
        // directory, not copied; the connection is not shared.
        this.endpoint = new DirectoryEndpoint(this, directory.endpoint.getHost(), directory.endpoint.getPort(), "ldap");
        this.ldapVersion = directory.ldapVersion;
        this.connectTimeout = directory.connectTimeout;
        this.searchTimeout = directory.searchTimeout;
        this.soTimeout = directory.soTimeout;
        this.ldapsConfig = directory.ldapsConfig;
        this.proxyMode = directory.proxyMode;
        this.environment = directory.environment;
        this.principal = directory.principal;
        this.credentials = directory.credentials;
    }

    /**
     * Returns the directory at host and port. A host given as a URL (an HTTP tunnel to an SM
     * proxy) gives the proxy directory of getInstance(URL), and the port is not used.
     *
     * @param environment a complete JNDI environment to use instead of the one built from the
     *            settings, or null
     * @exception NamingException if the host is a URL that cannot be used
     */
    public static JNDIDirectory getInstance(String host, int port, Hashtable environment) throws NamingException {
        // The host is taken as a URL only when a scheme comes before "://"; the port is then
        // ignored.
        if (host != null && host.indexOf("://") > 0) {
            try {
                return getInstance(new URL(host));
            } catch (MalformedURLException e) {
                ConfigurationException ce = new ConfigurationException("Invalid directory URL '" + host + "'");
                ce.setRootCause(e);
                throw ce;
            }
        }
        JNDIDirectory directory = new JNDIDirectory(host, port);
        directory.environment = environment;
        return directory;
    }

    /**
     * Returns the directory reached through the SM proxy at the given URL. The proxy directory is
     * loaded by name, as a build may leave out the SM proxy support.
     *
     * @exception NamingException if the proxy directory cannot be made
     */
    public static JNDIDirectory getInstance(URL proxyUrl) throws NamingException {
        try {
            // InvocationTargetException is caught first: it means the proxy directory's
            // constructor failed. Other reflective failures mean the class or its URL constructor
            // is absent.
            return (JNDIDirectory) Class.forName("com.solrator.toolkit.x509.directory.SMProxyDirectory")
                    .getConstructor(new Class[] { URL.class }).newInstance(new Object[] { proxyUrl });
        } catch (InvocationTargetException e) {
            ConfigurationException ce = new ConfigurationException("The SM proxy directory at " + proxyUrl
                    + " cannot be used: " + e.getTargetException().getMessage());
            ce.setRootCause(e.getTargetException());
            throw ce;
        } catch (ReflectiveOperationException e) {
            ConfigurationException ce = new ConfigurationException("SM proxy directories are not available in this build");
            ce.setRootCause(e);
            throw ce;
        }
    }

    /**
     * Returns the URL of the directory, for example "ldap://host:389".
     */
    public String getURL() {
        // ldaps is used only when SSL is enabled and no SM proxy is used; through a proxy the URL
        // stays ldap.
        String scheme = (ldapsConfig != null && ldapsConfig.isSSLEnabled() && proxyMode == ProxyMode.NONE) ? "ldaps" : "ldap";
        return new DirectoryEndpoint(this, endpoint.getHost(), endpoint.getPort(), scheme).toUrl();
    }

    @Override
    public synchronized boolean isAvailable() {
        try {
            if (context != null) {
                try {
                    // Reading namingContexts from the root entry checks that the open connection
                    // still answers. If it does not, the connection is dropped and a new one
                    // opened.
                    context.getAttributes("", new String[] { "namingContexts" });
                    return true;
                } catch (NamingException e) {
                    closeQuietly();
                }
            }
            connect();
            return true;
        } catch (NamingException e) {
            log.trace("The directory at " + getURL() + " is not available: " + e.getMessage(), TraceLevel.FINE);
            return false;
        }
    }

    /**
     * Returns the values of an attribute of an entry, or null if the entry has none. Values of
     * the attribute with options (such as "userCertificate;binary") are included; string values
     * are returned in UTF-8.
     *
     * @exception NamingException if the entry does not exist or the directory cannot be read
     */
    @Override
    public synchronized byte[][] getAttr(String dn, String attr) throws NamingException {
        // Null arguments return null without opening a connection.
        if (dn == null || attr == null)
            return null;
        connect();
        // A lost or closed connection is opened again once and the read repeated. A second
        // failure, or any other NamingException, goes to the caller.
        try {
            return read(dn, attr);
        } catch (CommunicationException e) {
            log.trace("The connection to " + getURL() + " was lost; connecting again", TraceLevel.FINE);
        } catch (ServiceUnavailableException e) {
            log.trace("The connection to " + getURL() + " was closed; connecting again", TraceLevel.FINE);
        }
        closeQuietly();
        connect();
        return read(dn, attr);
    }

    private byte[][] read(String dn, String attr) throws NamingException {
        // OBJECT_SCOPE reads only the entry named by dn. A count limit of 0 means no limit, and
        // only attr is asked for.
        SearchControls controls = new SearchControls(SearchControls.OBJECT_SCOPE, 0, searchTimeout,
                new String[] { attr }, false, false);
        // Adding the DN as one component of a CompositeName keeps JNDI from reading a '/' in the
        // DN as a separator between names.
        NamingEnumeration results = context.search(new CompositeName().add(dn), "(objectClass=*)", controls);
        List<byte[]> values = new ArrayList<byte[]>();
        try {
            while (results.hasMore()) {
                Attributes attributes = ((SearchResult) results.next()).getAttributes();
                for (NamingEnumeration all = attributes.getAll(); all.hasMore();) {
                    Attribute attribute = (Attribute) all.next();
                    String id = attribute.getID();
                    // Matches the attribute by name or with options, ignoring case. For attr
                    // "userCertificate", both "usercertificate" and "userCertificate;binary" are
                    // kept, but "userCertificateX" is not.
                    if (!id.equalsIgnoreCase(attr) && !id.toLowerCase().startsWith(attr.toLowerCase() + ";"))
                        continue;
                    for (NamingEnumeration v = attribute.getAll(); v.hasMore();) {
                        Object value = v.next();
                        if (value instanceof byte[])
                            values.add((byte[]) value);
                        else if (value != null)
                            values.add(value.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } finally {
            results.close();
        }
        return values.isEmpty() ? null : values.toArray(new byte[values.size()][]);
    }

    /**
     * Reads the CRLs of a CA's entry: its authorityRevocationList if the flag is set, else its
     * certificateRevocationList. Returns null if the entry has none.
     *
     * @exception CRLException if a value is not a CRL
     */
    @Override
    public X509CRL[] getCRLs(String dn, boolean authorityRevocationList) throws NamingException, CRLException {
        if (dn == null)
            return null;
        byte[][] data = getAttr(dn, authorityRevocationList ? "authorityRevocationList" : "certificateRevocationList");
        if (data == null)
            return null;
        X509CRL[] crls = new X509CRL[data.length];
        // One CRL per value; a value that is not a CRL fails the whole call.
        for (int i = 0; i < data.length; i++)
            crls[i] = new X509CRL(data[i]);
        return crls;
    }

    @Override
    public void setClientCredentials(X509Certificate clientCert, X509Certificate parentCaCert, PrivateKey clientKey) {
        // Null certificates are skipped. If both are null the chain is empty, and the next method
        // only logs.
        List<X509Certificate> chain = new ArrayList<X509Certificate>(2);
        if (clientCert != null)
            chain.add(clientCert);
        if (parentCaCert != null)
            chain.add(parentCaCert);
        setClientCredentials(chain.toArray(new X509Certificate[chain.size()]), clientKey);
    }

    /**
     * Sets the certificate chain and key that LDAPS connections authenticate the client with.
     * The SSL socket factory is created by JNDI, so the credentials apply to every LDAPS
     * connection opened afterwards.
     */
    public void setClientCredentials(X509Certificate[] chain, PrivateKey clientKey) {
        if (chain == null || chain.length == 0 || clientKey == null) {
            log.trace("No client credentials were given", TraceLevel.BASIC);
            return;
        }
        try {
            // An in-memory PKCS12 store. The same empty password is given to setKeyEntry and to
            // factory.init, so the key can be read back.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            char[] password = new char[0];
            keys.setKeyEntry("client", clientKey, password, chain);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            KeyManager[] managers = factory.getKeyManagers();
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509KeyManager) {
                    // Only the first X509KeyManager is used. It becomes the default of
                    // EntrustSSLSocketFactory, shared by every LDAPS connection opened afterwards,
                    // not only by this directory's.
                    EntrustSSLSocketFactory.setDefault(null, (X509KeyManager) managers[i], null,
                            EntrustSSLSocketFactory.DEFAULT_SSL_PROVIDER);
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the method returns without an error.
            log.trace("The client credentials cannot be used: " + e.getMessage(), TraceLevel.BASIC);
        }
    }

    /**
     * Sets the LDAP version, "2" or "3", tried first when connecting.
     *
     * @exception NamingException if the version is neither
     */
    public synchronized void setLdapVersion(String version) throws NamingException {
        if (!"2".equals(version) && !"3".equals(version))
            throw new ConfigurationException("Unsupported LDAP version '" + version + "'");
        ldapVersion = version;
        // Closing makes the next use connect again with the new version.
        closeQuietly();
    }

    /**
     * Sets how long, in milliseconds, to wait for the connection; 0 waits without limit.
     */
    public void setConnectionTimeout(int timeout) {
        // Negative values count as 0, that is, no limit.
        connectTimeout = Math.max(0, timeout);
    }

    /**
     * Sets how long, in milliseconds, a search may take; 0 means no limit.
     */
    public void setSearchTimeout(int timeout) {
        searchTimeout = Math.max(0, timeout);
    }

    /**
     * Sets how long, in milliseconds, to wait for an answer on the connection; 0 waits without
     * limit.
     */
    public synchronized void setSoConnectionTimeout(int timeout) {
        soTimeout = Math.max(0, timeout);
        // Closing makes the next connection use the new timeout.
        closeQuietly();
    }

    public LDAPSConfig getLDAPSConfig() {
        return ldapsConfig;
    }

    public synchronized void setLDAPSConfig(LDAPSConfig config) {
        // A null configuration is replaced by the default one.
        ldapsConfig = (config == null) ? new LDAPSConfig() : config;
        // Closing makes the next connection use the new configuration.
        closeQuietly();
    }

    synchronized void setProxyMode(ProxyMode mode) {
        proxyMode = mode;
        closeQuietly();
    }

    /**
     * Binds as the given entry with simple authentication; a null principal binds anonymously.
     * The secure credentials are used if given, otherwise the plain ones.
     *
     * @exception NamingException if the directory refuses the bind
     */
    public synchronized void setAuthentication(String principal, String credentials, SecureStringBuffer secureCredentials)
            throws NamingException {
        this.principal = principal;
        if (secureCredentials != null)
            this.credentials = new SecureStringBuffer(secureCredentials);
        else
            this.credentials = (credentials == null) ? null : new SecureStringBuffer(credentials);
        // The old connection is closed and a new one opened at once, so a refused bind fails here
        // rather than on the next read.
        closeQuietly();
        connect();
    }

    public synchronized void close() throws NamingException {
        if (context != null) {
            try {
                context.close();
            } finally {
                // The context is cleared even if closing fails, so the next connect opens a new
                // one.
                context = null;
            }
        }
    }

    private void closeQuietly() {
        try {
            close();
        } catch (NamingException e) {
            log.trace("Closing the connection to " + getURL() + " failed: " + e.getMessage(), TraceLevel.FINEST);
        }
    }

    /**
     * Opens the connection if there is none, waiting at most the connect timeout.
     */
    private void connect() throws NamingException {
        if (context != null)
            return;
        // Without a principal no authentication method is set, so the bind is anonymous.
        DirectoryConnector connector = new DirectoryConnector(getURL(), environment,
                principal == null ? null : SIMPLE_AUTHENTICATION, principal, credentials, ldapVersion,
                getAuthenticationType(), connectTimeout, soTimeout);
        // A daemon thread, so a connector still waiting for the server does not keep the JVM
        // running.
        connector.setDaemon(true);
        connector.start();
        try {
            // join(0) waits without limit, which matches a connect timeout of 0.
            connector.join(connectTimeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new CommunicationException("Interrupted while connecting to " + getURL());
        }
        // The connector is still working after the timeout; it is left to run, and this attempt
        // fails.
        if (connector.isAlive())
            throw new CommunicationException("No connection to " + getURL() + " within " + connectTimeout + " ms");
        if (connector.exceptionOccured())
            throw connector.getException();
        context = connector.getInitialDirContext();
        // The connector may have fallen back to the other LDAP version; the version that worked is
        // kept for later connections.
        ldapVersion = connector.getLdapVersion();
    }

    private AuthenticationType getAuthenticationType() {
        // The proxy modes use SM proxy authentication, with SSL for SSLPROXY. Only without a proxy
        // does the LDAPS configuration choose EntrustSSL; null leaves plain LDAP.
        switch (proxyMode) {
            case PROXY:
                return new SMProxyAuthenticationType(false);
            case SSLPROXY:
                return new SMProxyAuthenticationType(true);
            default:
                if (ldapsConfig != null && ldapsConfig.isSSLEnabled())
                    return new EntrustSSLAuthenticationType("com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory");
                return null;
        }
    }
}
