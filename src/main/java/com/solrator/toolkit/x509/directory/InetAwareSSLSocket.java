package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.exceptions.HostnameVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket that hands every call to an underlying SSLSocket and, once connected, checks the
 * server's certificate against the host name with a HostnameVerifier. When only the address of
 * the server is known, the InetHandling decides which name is checked: the address itself, the
 * name a DNS lookup gives, the peer host of the session, or (REJECT, the default) none, which
 * fails rather than make a DNS lookup.
 */
public class InetAwareSSLSocket extends SSLSocket {

    /**
     * Every call is handed to this socket; the state inherited from SSLSocket is not used.
     */
    private final SSLSocket socket;

    private HostnameVerifier hostnameVerifier;

    /**
     * With REJECT and no host name, verifying fails rather than resolve the address.
     */
    private EntrustSSLSocketFactory.InetHandling inetHandling = EntrustSSLSocketFactory.InetHandling.REJECT;

    public InetAwareSSLSocket(SSLSocket socket) {
        this.socket = socket;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public void setInetAddressHandling(EntrustSSLSocketFactory.InetHandling inetHandling) {
        this.inetHandling = inetHandling;
    }

    /**
     * Completes the handshake and verifies the server's host name; host is the name the socket
     * was opened for, or null if only address is known.
     *
     * @return this socket
     * @exception IOException if the handshake fails or the server's certificate does not match;
     *                the socket is then closed
     */
    public Socket toSocket(String host, InetAddress address) throws IOException {
        try {
            // The check runs before the handshake, so a name that could only be found by a DNS
            // lookup fails at once. The catch below still closes the socket.
            if (hostnameVerifier != null && host == null && inetHandling == EntrustSSLSocketFactory.InetHandling.REJECT) {
                throw new IOException("Verifying the server's host name would need a DNS lookup for "
                                      + address + ", which is not allowed; set the InetHandling to allow it");
            }
            socket.startHandshake();
            SSLSession session = socket.getSession();
            // JSSE reports SSL_NULL_WITH_NULL_NULL as the cipher suite of a session whose
            // handshake did not complete. This is therefore treated as a failed handshake, even
            // though startHandshake returned.
            if (session == null || "SSL_NULL_WITH_NULL_NULL".equalsIgnoreCase(session.getCipherSuite())) {
                throw new SSLHandshakeException("The SSL handshake with the server failed");
            }
            // Without a verifier only the handshake is checked, and no name is compared.
            if (hostnameVerifier == null) {
                return this;
            }
            String name = host;
            if (name == null && address != null) {
                if (inetHandling == EntrustSSLSocketFactory.InetHandling.IPADDRESS) {
                    name = address.getHostAddress();
                } else if (inetHandling == EntrustSSLSocketFactory.InetHandling.HOSTNAME) {
                    // getHostName may make a reverse DNS lookup; this is the lookup that REJECT
                    // refuses.
                    name = address.getHostName();
                } else {
                    // Any other handling checks the host that the session reports for the peer.
                    name = session.getPeerHost();
                }
            }
            if (!hostnameVerifier.verify(name, session)) {
                throw new HostnameVerificationException("The server's certificate does not match the host name '"
                                                        + name + "'", name, session);
            }
            return this;
        } catch (IOException e) {
            // Any IOException from the steps above closes the wrapped socket, so a socket that
            // failed the handshake or the checks is never handed back open. A failure while
            // closing is kept as suppressed, so the caller sees the original cause.
            try {
                socket.close();
            } catch (IOException closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }
    }

    /**
     * Connects the underlying socket, then completes the handshake and verifies the host name of
     * the end point.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Verification happens only after this connect, so the verifier and the InetHandling have
        // to be set before connect is called.
        socket.connect(endpoint, timeout);
        if (endpoint instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) endpoint;
            // getHostString gives the name the address was created with, or else its literal,
            // without a reverse lookup. The name checked is then the one the caller connected to.
            toSocket(inet.getHostString(), inet.getAddress());
        } else {
            // Other kinds of end point give neither a name nor an address.
            toSocket(null, null);
        }
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // A timeout of 0 waits without limit, as Socket.connect defines it.
        connect(endpoint, 0);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socket.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return socket.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        socket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return socket.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return socket.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        socket.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return socket.getSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        socket.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        socket.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return socket.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        socket.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return socket.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        socket.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return socket.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        socket.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return socket.getEnableSessionCreation();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        socket.bind(bindpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public String toString() {
        return socket.toString();
    }
}
