package iaik.security.jsse.net;

import iaik.security.jsse.utils.Util;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * This class can be used to create a SSLServerSocket.
 */
public class IAIKSSLServerSocketWrapper extends SSLServerSocket {

    /** The context. */
    private SSLServerContext context;

    /** use client mode. */
    private boolean useClientMode = false;

    /** enable session creation. */
    private boolean enableSessionCreation = true;

    /** client authentication wanted. */
    private boolean wantClientAuth = true;

    /**
     * Instantiates a new IAIKSSLServerSocketWrapper.
     * 
     * @param port
     *            the port on which to listen.
     * @param context
     *            the SSLServerContext for performing the handshake.
     * @throws IOException
     *             on IO error.
     */
    protected IAIKSSLServerSocketWrapper(int port, SSLServerContext context)
            throws IOException {
        super(port);
        // The context is used by this socket alone; every setter below changes it directly.
        this.context = context;
    }

    /**
     * Instantiates a new IAIKSSLServerSocketWrapper.
     * 
     * @param port
     *            the port on which to listen.
     * @param backlog
     *            the backlog.
     * @param context
     *            the SSLServerContext for performing the handshake.
     * @throws IOException
     *             on IO error.
     */
    protected IAIKSSLServerSocketWrapper(int port, int backlog,
            SSLServerContext context) throws IOException {
        super(port, backlog);
        this.context = context;
    }

    /**
     * Instantiates a new IAIKSSLServerSocketWrapper.
     * 
     * @param port
     *            the port on which to listen.
     * @param backlog
     *            the backlog.
     * @param address
     *            the network address at which to listen.
     * @param context
     *            the SSLServerContext for performing the handshake.
     * @throws IOException
     *             on IO error.
     */
    protected IAIKSSLServerSocketWrapper(int port, int backlog,
            InetAddress address, SSLServerContext context) throws IOException {
        super(port, backlog, address);
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    public Socket accept() throws IOException {

        // Blocks until a plain TCP connection arrives.
        Socket s = super.accept();

        // The accepted socket is given this server socket's own context object, not a clone of it.
        IAIKSSLSocketWrapper sslSocket = new IAIKSSLSocketWrapper(s, 
                this.context);
        sslSocket.init(s, this.context, false);
        // The flag is copied at accept time, so a later setEnableSessionCreation only affects
        // later accepts.
        sslSocket.setEnableSessionCreation(this.enableSessionCreation);

        return sslSocket;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getEnabledCipherSuites() {
        CipherSuite[] ccs = this.context.getEnabledCipherSuiteList().toArray();
        String[] s = new String[ccs.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = ccs[i].toString();
        }
        return s;
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabledCipherSuites(String[] suites) {
        // The whole enabled list is replaced, not merged with the current one.
        this.context.setEnabledCipherSuiteList(Util.fromStringArray(suites));
        this.context.updateCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    public String[] getSupportedCipherSuites() {
        // The static override set through the factories is not consulted here.
        CipherSuiteList list = new CipherSuiteList(3);
        String[] ss = new String[list.size()];
        for (int i=0; i<list.size(); i++) {
            ss[i] = list.elementAt(i).getName();
        }
        return ss;
    }

    /**
     * {@inheritDoc}
     */
    public void setNeedClientAuth(boolean value) {
        // Need and want share one context flag; wantClientAuth records which setter last turned it
        // on. Passing false clears the request for both.
        context.setRequestClientCertificate(value);
        if (value) {
            if (this.context.getChainVerifier() != null) {
                this.context.getChainVerifier().removeTrustedCertificate(null);
            }
            wantClientAuth = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean getNeedClientAuth() {
        // Need is reported only while a certificate is requested and the last setter to turn it on
        // was setNeedClientAuth.
        return context.getRequestClientCertificate() && wantClientAuth == false;
    }

    /**
     * {@inheritDoc}
     */
    public void setUseClientMode(boolean mode) {
        this.useClientMode = mode;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getUseClientMode() {
        return this.useClientMode;
    }

    /**
     * {@inheritDoc}
     */
    public void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }

    /**
     * {@inheritDoc}
     */
    public void setWantClientAuth(boolean value) {
        this.context.setRequestClientCertificate(value);
        if (value) {
            if (this.context.getChainVerifier() != null) {
                this.context.getChainVerifier().addTrustedCertificate(null);
            }
            this.wantClientAuth = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean getWantClientAuth() {
        // Want is reported only while a certificate is requested and wantClientAuth is true.
        return (this.context.getRequestClientCertificate() && this.wantClientAuth == true);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getSupportedProtocols() {
        return ProtocolVersions.getAllProtocolNames();
    }

    /**
     * {@inheritDoc}
     */
    public String[] getEnabledProtocols() {

        return ProtocolVersions.getEnabledProtocolNames(this.context);
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabledProtocols(String[] protocols) {

        ProtocolVersions.setEnabledProtocols(protocols, this.context);
    }

}
