package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.smproxy.SMProxyConfig;
import com.solrator.toolkit.smproxy.SMProxyException;
import com.solrator.toolkit.smproxy.SMProxyHostnameVerifier;
import com.solrator.toolkit.smproxy.SMProxySSLSocketWrapper;
import com.solrator.toolkit.smproxy.SMProxySocketWrapper;
import com.solrator.toolkit.smproxy.SMProxyType;
import com.solrator.toolkit.smproxy.SMProxyWrapper;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.jsse.JSSEUtils;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import iaik.asn1.DerCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A Manager transport implementation that communicates with a Manager system
 * through an SM proxy using the Entrust PKIX-CMP protocol.  The connection to
 * the proxy is either plain or secured with SSL/TLS, depending on the
 * configuration.
 */
public class SMProxyManagerTransport extends ManagerTransport {

    static TraceLog traceLog = TraceLogFactory.getInstance()
            .getTraceLogInstance( "com.solrator.toolkit.util.SMProxyManagerTransport", "SMProxyManagerTransport" );

    private int port;
    private String host;

    private SMProxyConfig config;

    private SMProxyWrapper wrapper;
    private Socket socket;

    private long nonce;

    private boolean connected = false;

    // SSL context re-used on subsequent sessions
    private SSLContext sslContext = null;

    // client side SSL credentials
    private X509Certificate [] clientCertificates;
    private PrivateKey clientPrivateKey;


    /**
     * Constructs an SMProxyManagerTransport object using the URL of the proxy read from
     * an INI file. The URL is taken from the <code>SMManagerProxyURL</code> entry of the
     * <code>[Entrust Settings]</code> section, or from the <code>SMProxyURL</code> entry
     * if the former is not present. SSL is enabled when the protocol of the URL is https.
     * @param iniFile - the INI file containing the proxy URL.
     * @throws MalformedURLException if the URL is malformed.
     * @throws SMProxyException Exception generated when invoking configuration settings.
     * @see IniFile
     */

    public SMProxyManagerTransport( IniFile iniFile )
        throws SMProxyException, MalformedURLException {
        this( readProxyUrl( iniFile ) );
    }


    /**
     * Constructs an SMProxyManagerTransport object for the proxy at the given URL.
     * SSL is enabled when the protocol of the URL is https. If the URL has no port,
     * the default port of its protocol is used.
     * @param cmpURL the URL of the proxy
     * @exception SMProxyException Exception generated when invoking configuration settings.
     */
    public SMProxyManagerTransport( URL cmpURL )
        throws SMProxyException {
        long timeStamp = new Date().getTime();

        try {
            this.nonce = timeStamp;

            this.wrapper = new SMProxyWrapper( new SMProxyType(
                SMProxyType.SMType.ENTRUST_CMP), nonce);
            this.host = cmpURL.getHost();
            this.wrapper.setSMProxyHost(this.host);

            if ( cmpURL.getPort() < 0 ) {
                this.port = cmpURL.getDefaultPort();
            } else {
                this.port = cmpURL.getPort();
            }

            this.config = new SMProxyConfig();

            this.config.setSSLEnabled( cmpURL.getProtocol().equalsIgnoreCase( "https" ) );

        } catch (RuntimeException ex) {
            throw ex;
        }
    }


    /**
     * Constructs an SMProxyManagerTransport object using the an insecure (plain text) connection.
     * @param host The name of the host of this SMProxyManagerTransport connection.
     * @param port The port to connect to on the host.
     * @throws SMProxyException Exception generated when invoking configuration settings.
     */
    public SMProxyManagerTransport( String host, int port )
        throws SMProxyException {
        long timeStamp = new Date().getTime();

        this.nonce = timeStamp;

        this.wrapper = new SMProxyWrapper( new SMProxyType(
                SMProxyType.SMType.ENTRUST_CMP), nonce);

        this.host = host;
        this.port = port;

        this.wrapper.setSMProxyHost(this.host);
    }

    /**
     * Constructs an SMProxyManagerTransport object using the given 
     * SMProxyConfig configuration, which decides whether SSL is used and may supply
     * the SSL protocol versions, key manager and trust manager.
     * @param host The name of the host of this proxy connection.
     * @param port The port to connect to on the host.
     * @param config An SMProxyConfig
     * @throws IOException if the transport cannot be set up
     */
    public SMProxyManagerTransport( String host, int port, SMProxyConfig config )
        throws IOException {
        long timeStamp = new Date().getTime();

        this.nonce = timeStamp;

        this.wrapper = new SMProxyWrapper( new SMProxyType(
                SMProxyType.SMType.ENTRUST_CMP), nonce);

        this.host = host;
        this.port = port;

        this.config = config;

        this.wrapper.setSMProxyHost(this.host);
    }


    /**
     * Closes the session.
     */
    public synchronized void endSession() {

        // close the connection...
        traceLog.entering( this.getClass().getSimpleName(), "endSession()" );

        if ( this.socket != null ) {
            try {
                this.socket.close();

            } catch (IOException e) {
                traceLog.trace( "Error closing CMP proxy socket", e );
            }
        }

        // call ManagerTransport method....
        super.endSession();

        traceLog.exiting( this.getClass().getSimpleName(), "endSession()" );

    } // endSession


    /**
     * Sends data to the Manager system.
     * @param outBuf The bytes to send to the Manager system
     * @exception IOException if the connection has not been configured or the write fails
     *
     */
    public synchronized void dataReady( byte[] outBuf )
        throws IOException {

        if ( this.socket == null )
            throw new IOException( "No data can be sent to the Manager "
                                   + "because the OutputStream connection "
                                   + "has not been configured" );

        OutputStream outStream = this.socket.getOutputStream();

        outStream.write( outBuf );
        outStream.flush();

    } // dataReady


    public synchronized void beginNewSession() {

        traceLog.entering( this.getClass().getSimpleName(), "beginNewSession()" );

        try {

            if ( nonce == 0L || nonce == Long.MAX_VALUE ) {
                nonce = new Date().getTime();
            }

            this.wrapper.setNonce( nonce++ );

            try {

                if ( this.socket != null ) {
                    this.socket.close();
                    this.socket = null;
                }
            } catch (IOException e ) {
                traceLog.trace( "beginNewSession() - Error closing existing CMP proxy socket!: " + e.getMessage() );
            }

            if ( this.config != null && this.config.getSSLEnabled() ) {

                if (this.sslContext == null) {

                    KeyManager[] keyManagers = new KeyManager[1];
                    TrustManager[] trustManagers = new TrustManager[1];

                    if ( this.config.getKeyManager() != null ) {
                        keyManagers[0] = this.config.getKeyManager();

                    }  else if (this.clientCertificates != null && this.clientPrivateKey != null ) {
                        keyManagers[0] = new JSSEX509KeyManager( this.clientCertificates, this.clientPrivateKey );
                    }

                    if ( this.config.getTrustManager() != null ) {
                        trustManagers[0] = this.config.getTrustManager();

                    } else if ( this.clientCertificates != null ) {
                        trustManagers[0] = new JSSEX509TrustManager( this.clientCertificates, null );
                    }

                    try {

                        if ( this.config.getSSLProtocols() != null &&  this.config.getSSLProtocols().length > 0 ) {
                            // a protocol version has been specified so make a context using
                            // the last one in the array
                            this.sslContext = SSLContext.getInstance( this.config.getSSLProtocols()[ this.config.getSSLProtocols().length - 1 ] );

                        } else {
                            // no protocol version has been specified (typical default setting),
                            // check for SMProxy compatibilty mode.
                            String compatibilityMode = System.getProperty("com.solrator.toolkit.smproxy.compat","false");
                            if (compatibilityMode.equalsIgnoreCase("true")) {
                                traceLog.trace("SMProxy compatibility mode is requested.  Protocol limited to TLS 1.0", TraceLevel.FINE);
                                try {
                                    this.sslContext = SSLContext.getInstance("TLSv1");
                                } catch (NoSuchAlgorithmException ex) {
                                    traceLog.trace("Failed to set SMProxy compatibility mode. TLS 1.0 is not supported by the JVM.", ex);
                                }
                            } else {
                                // otherwise just get the best available protocol version from the JVM
                                try {
                                    this.sslContext = JSSEUtils.getSSLContext();
                                } catch (NoSuchAlgorithmException ex) {
                                    traceLog.trace("Unable to select a valid protocol version,  TLS is not supported by the JVM.", ex);
                                }
                            }
                        }

                        // initialize the context with the given key and trust managers
                        if ( keyManagers[0] != null ) {
                            this.sslContext.init( keyManagers, trustManagers[0] != null ? trustManagers : null, Entrust.getDefaultSecureRandomInstance() );
                        } else {
                            this.sslContext.init( null, trustManagers[0] != null ? trustManagers : null, Entrust.getDefaultSecureRandomInstance());
                        }

                    } catch (KeyManagementException e) {
                        traceLog.trace( "beginNewSession() - Error initializing SSLContext!: " + e.getMessage() );
                        throw new SMProxyException( "beginNewSession() - Error initializing SSLContext!", e );
                    } catch (NoSuchAlgorithmException e) {
                        traceLog.trace( "beginNewSession() - Error initializing SSLContext!: " + e.getMessage() );
                        throw new SMProxyException( "beginNewSession() - Error initializing SSLContext!", e );
                    } catch (SecurityException ex) {
                        traceLog.trace( "beginNewSession() - Error initializing SSLContext!: " + ex.getMessage());
                        throw new SMProxyException("beginNewSession() - Error initializing SSLContext!", ex);
                    }
                } else {
                    traceLog.trace("Reusing SSL context", TraceLevel.FINEST);
                }

                SSLSocketFactory socketFactory = this.sslContext.getSocketFactory();
                // connect host + client socket
                SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket( new Socket( host, port ), host, port, true );
                this.socket = new SMProxySSLSocketWrapper( sslSocket, wrapper );
                ((SMProxySSLSocketWrapper)this.socket).setHostnameVerifier( new SMProxyHostnameVerifier() );
                ((SMProxySSLSocketWrapper)this.socket).setInetAddressHandling( SMProxyHostnameVerifier.getInetHandlingForName(host) );

                this.socket.setSoTimeout( getSoTimeout() );

                this.socket.setSoLinger( (getSoLinger() >= 0), Math.max( getSoLinger(), 0 ) );
                InetSocketAddress inetSockAddr = new InetSocketAddress( host, port );
                this.socket.connect( inetSockAddr, getSoConnectTimeout() );

                // force handshake now
                ((SMProxySSLSocketWrapper)this.socket).startHandshake();

            } else {
                // Non-SSL
                this.socket = new SMProxySocketWrapper( new Socket(), wrapper );

                this.socket.setSoTimeout( getSoTimeout() );

                this.socket.setSoLinger( (getSoLinger() >= 0), Math.max( getSoLinger(), 0 ) );
                InetSocketAddress inetSockAddr = new InetSocketAddress( host, port );
                this.socket.connect( inetSockAddr, getSoConnectTimeout() );
            }

            super.setStreams( this.socket.getInputStream(), this.socket.getOutputStream(), this.host );

            connected = true;

        } catch (IOException e) {
            traceLog.trace( "beginNewSession() - IOException configuring CMP proxy SSL socket!: " + e.getMessage() );

        } catch (CertificateException e) {
            traceLog.trace( "beginNewSession() - CertificateException configuring CMP proxy SSL socket!: " + e.getMessage() );
        } catch (SMProxyException e) {
            traceLog.trace( "beginNewSession() - SMProxyException configuring CMP proxy SSL socket!: " + e.getMessage() );
        }

        traceLog.exiting( this.getClass().getSimpleName(), "beginNewSession()" );
    }


    /**
     * Returns the address of the Manager.
     * @return The address of the Manager.
     */
    public String getAddress() {
        return this.host;
    }


    /**
     * Sets the client certificate chain and private key that are used to authenticate to the
     * Manager system.
     * @param clientCertChain Chain of Certs of client.
     * @param key The private key corresponding to the client certificate.
     */
    public void setClientCredentials( X509Certificate[] clientCertChain, PrivateKey key ) {
        this.clientCertificates = clientCertChain;
        this.clientPrivateKey = key;
    }


    /**
     * Returns the client certificates that are used to authenticate to the
     * Manager system.
     * @return clientcerts The client certificates or null if no client
     * certificates are used to authenticate to the Manager system.
     */
    public X509Certificate[] getClientCredentials() {
        return this.clientCertificates;
    }


    /**
     * Checks to see if the SM is available and thus if communication is possible.
     */
    public synchronized boolean isAvailable() {
        boolean available = false;

        // with SSL and no session established yet, only check that the proxy accepts connections
        if ( this.config != null && this.config.getSSLEnabled() && !connected ) {
            // check the socket connection
            try ( Socket socket = new Socket() ) {
                socket.connect( new InetSocketAddress( host, port ), getSoConnectTimeout() );
                available = true;

            } catch ( Exception e ) {
                available = false;
            }

        } else {
            // open a fresh session
            beginNewSession();

            try {
                OutputStream propietaryStream = getOutputStream();
                if ( propietaryStream == null ) {
                    available = false;
                    return available;
                }

                propietaryStream.write( m );

                byte[] resp = readPKIXCMPResponse( true );
                PKIMessage pkiMessage = new PKIMessage( DerCoder.decode( resp ) );
                int type = pkiMessage.getBody().getType();
                available = (type == 22 || type == 23);

            } catch ( Exception ex ) {
                available = false;

            } finally {
                endSession();
            }
        }
        return available;
    }


    /**
     * Internal routine. Does nothing in this class.
     */
    void cleanup() {
    }

    public SMProxyConfig getSMProxyConfig() {
        return this.config;
    }

    public void setSMProxyConfig( SMProxyConfig config ) {
        this.config = config;
    }


    static URL readProxyUrl( IniFile iniFile )
    throws MalformedURLException {
        String urlStr = iniFile.getString( "Entrust Settings", "SMManagerProxyURL",
                                           iniFile.getString( "Entrust Settings", "SMProxyURL" ) );
        return new URL( urlStr );
    }
}
