package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that wraps each socket from a JSSE delegate in an InetAwareSSLSocket,
 * applying this instance's hostname verifier, IP-address handling, protocols and cipher suites.
 */
public class EntrustSSLSocketFactory extends SSLSocketFactory {

	static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory", "EntrustSSLSocketFactory");
    private static X509TrustManager trustManager;
    private static X509KeyManager keyManager;
    private static SecureRandom random;
    private SSLSocketFactory delegate;
	private String[] enabledCipherSuites = null;
	private String[] protocols = null;
	private HostnameVerifier hostnameVerifier = new EntrustHostnameVerifier();;
    
    /**
     * The default SSL provider name for the {@link EntrustSSLSocketFactory}. An empty name
     * means that no specific provider is requested.
     */
	public static final String DEFAULT_SSL_PROVIDER = "";

	/**
	 * Used both by getDefault() and as the second fallback in the constructor, so setDefault()
	 * changes which provider new factories try.
	 */
	private static String defaultProvider = DEFAULT_SSL_PROVIDER;
	/**
	 * Null means the system property is read again for every socket, so a property change affects
	 * later sockets.
	 */
	private InetHandling inetHandling = null;
	
	public static enum InetHandling { HOSTNAME, IPADDRESS, REJECT, COMPAT };

	/**
	 * Creates a factory whose SSL context is taken from the given provider. If that fails, the
	 * provider set through <code>setDefault()</code> is tried, and then the platform default.
	 * 
	 * @param tms trust managers
	 * @param kms key managers
	 * @param srand not used; a new SecureRandom is created for the SSL context
	 * @param Provider to use with the SSL Stack
	 */
    public EntrustSSLSocketFactory(TrustManager [] tms, KeyManager[] kms, SecureRandom srand, String Provider) {
        // Any failure here is only printed; delegate then stays null and every later createSocket
        // or cipher-suite query throws NullPointerException.
        try {
        	// create a new SSLContext using the default protocol "TLS"
        	SSLContext sslctxt;
        	try {
        		// With an empty provider name getInstance throws, so the default-provider path
        		// falls through to defaultProvider and then to the platform default.
        		sslctxt= SSLContext.getInstance("TLS", Provider);
        	} catch (Exception e) {
        		try {
        			sslctxt = SSLContext.getInstance("TLS", defaultProvider);
        		} catch (Exception e2) {
        			// Last resort; if even this fails, the outer catch leaves delegate null.
        			sslctxt = SSLContext.getInstance("TLS");
        		}
        	}
        	
        	// initialize the SSLContext with key managers (for client authentication)
        	// and trust managers (for server cert authentication), using a fresh SecureRandom.
            sslctxt.init(kms, tms, new SecureRandom());

            // create the delegate SSL Socket Factory
        	delegate = sslctxt.getSocketFactory();
        	
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Reads the handling mode from a system property, case-insensitively; an unset property gives
     * REJECT, any unrecognized value throws, so a typo fails socket creation instead of silently
     * defaulting.
     */
    public static InetHandling readInetHandlingProperty() throws SocketException {
    	InetHandling result = InetHandling.REJECT;
		String inetHandlingSpec = System.getProperty("com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory.InetHandling", "REJECT");
		if (inetHandlingSpec.equalsIgnoreCase("IPADDRESS")) {
			result = InetHandling.IPADDRESS;
		} else if (inetHandlingSpec.equalsIgnoreCase("REJECT")) {
			result = InetHandling.REJECT;
		} else if (inetHandlingSpec.equalsIgnoreCase("HOSTNAME")) {
			result = InetHandling.HOSTNAME;
		} else if (inetHandlingSpec.equalsIgnoreCase("COMPAT")) {
			result = InetHandling.COMPAT;
		} else {
			throw new SocketException("System property 'com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory.InetHandling' is incorrectly specified as '" + inetHandlingSpec + "'.  Must be one of HOSTNAME, IPADDRESS, COMPAT or REJECT");
		}
		return result;
    }

    
    /**
	 * This version of the constructor sets the underlying use of the SSL Socket Factory to the provider
	 * set using its {@link EntrustSSLSocketFactory#defaultProvider} value and can be settable through the use of 
	 * <code>setDefault()</code> method
	 * 
     * @param tms
     * @param kms
     * @param srand
     */
    public EntrustSSLSocketFactory(TrustManager[] tms, KeyManager[] kms, SecureRandom srand) {
        this(tms, kms, srand, DEFAULT_SSL_PROVIDER);
    }
    
    /**
     * Create an {@link EntrustSSLSocketFactory} using the default properties.
     * 
     * @return Default {@link EntrustSSLSocketFactory}.
     */
    public static synchronized SocketFactory getDefault() {
        
        // Rebuilds the LDAPS trust manager on every call so certificates added to the shared store
        // since the last call are picked up; a trust manager supplied through setDefault() that is
        // not an LDAPSTrustManager is kept as is.
        if ((trustManager != null && trustManager instanceof LDAPSTrustManager) || trustManager == null) {
        	X509Certificate[] certs = LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().getLDAPSTrustStoreCerts();
        	trustManager = new LDAPSTrustManager(certs);
        
        }
        
        if (random == null) {
        	random = new SecureRandom();
        }

        // keyManager may be null, giving a one-element array holding null.
        return new EntrustSSLSocketFactory(new TrustManager[] { trustManager }, new KeyManager[] { keyManager }, random, defaultProvider);
    }

    /**
     * Set default values for use when using getDefault to acquire the most current  {@link EntrustSSLSocketFactory}.
     * 
     * @param tm new default X509TrustManager
     * @param km new default X509KeyManager
     * @param sr new default SecureRandom
     * @param provider for EntrustSSLSocketFactory socket
     */
    public static void setDefault(X509TrustManager tm, X509KeyManager km, SecureRandom sr, String provider) {
        // Plain static assignments without synchronization; they take effect for factories created
        // afterwards, not for existing ones.
        trustManager = tm;
        keyManager = km;
        random = sr;
        defaultProvider = provider;
    }
    

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// wrap the socket channel created by the delegate in our own SSLSocket, 
		// set the hostname verifier for this socket and
		// apply all of the parameters specified in this SSL socket factory instance
		InetAwareSSLSocket sock = new InetAwareSSLSocket((SSLSocket) delegate.createSocket(s, host, port, autoClose));
		// Verifier and handling are set before configureSocket and toSocket so the wrapper can use
		// them when the connection is finished.
		sock.setHostnameVerifier(hostnameVerifier);
		if (inetHandling != null) {
			sock.setInetAddressHandling(inetHandling);
		} else {
			sock.setInetAddressHandling(readInetHandlingProperty());
		}
		
		configureSocket(sock);
		// Passing the host name (and no address) lets the wrapper check the peer by name.
		return sock.toSocket(host, null);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// wrap the socket channel created by the delegate in our own SSLSocket, 
		// set the hostname verifier for this socket and
		// apply all of the parameters specified in this SSL socket factory instance
		InetAwareSSLSocket sock = new InetAwareSSLSocket((SSLSocket) delegate.createSocket(address, port, localAddress, localPort));
		sock.setHostnameVerifier(hostnameVerifier);
		if (inetHandling != null) {
			sock.setInetAddressHandling(inetHandling);
		} else {
			sock.setInetAddressHandling(readInetHandlingProperty());
		}
		
		configureSocket(sock);
		// Only an address is known here, so the wrapper's IP-address handling decides how the peer
		// is checked.
		return sock.toSocket(null, address);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		// wrap the socket channel created by the delegate in our own SSLSocket, 
		// set the hostname verifier for this socket and
		// apply all of the parameters specified in this SSL socket factory instance
		InetAwareSSLSocket sock = new InetAwareSSLSocket((SSLSocket) delegate.createSocket(address, port));
		sock.setHostnameVerifier(hostnameVerifier);
		if (inetHandling != null) {
			sock.setInetAddressHandling(inetHandling);
		} else {
			sock.setInetAddressHandling(readInetHandlingProperty());
		}
		
		configureSocket(sock);
		return sock.toSocket(null, address);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		// wrap the socket channel created by the delegate in our own SSLSocket, 
		// set the hostname verifier for this socket and
		// apply all of the parameters specified in this SSL socket factory instance
		
		InetAwareSSLSocket sock = new InetAwareSSLSocket((SSLSocket) delegate.createSocket(host, port, localHost, localPort));
		// Unlike the other overloads, no InetAddress handling is set on this path or the
		// createSocket(String, int) path; the wrapper keeps whatever it starts with.
		sock.setHostnameVerifier(hostnameVerifier);
		configureSocket(sock);
		return sock.toSocket(host, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		// wrap the socket channel created by the delegate in our own SSLSocket, 
		// set the hostname verifier for this socket and
		// apply all of the parameters specified in this SSL socket factory instance
		InetAwareSSLSocket sock = new InetAwareSSLSocket((SSLSocket) delegate.createSocket());
		sock.setHostnameVerifier(hostnameVerifier);
		if (inetHandling != null) {
			sock.setInetAddressHandling(inetHandling);
		} else {
			sock.setInetAddressHandling(readInetHandlingProperty());
		}
		
		configureSocket(sock);
		// Returned unconnected, so no host or address is passed to toSocket yet.
		return sock;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// wrap the socket channel created by the delegate in our own SSLSocket, 
		// set the hostname verifier for this socket and
		// apply all of the parameters specified in this SSL socket factory instance
		InetAwareSSLSocket sock = new InetAwareSSLSocket((SSLSocket) delegate.createSocket(host, port));
		sock.setHostnameVerifier(hostnameVerifier);
		configureSocket(sock);
		return sock.toSocket(host, null);
	}
    
	/**
	 * Get the default cipher suites supported by this socket factory
	 * @return array of supported cipher suites
	 */
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	/**
	 * Get the supported cipher suites supported by this socket factory. 
	 * @return the supported cipher suites
	 */
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
	
	/**
	 * <p>
	 * Set the cipher suites to be used with subsequently created sockets. A <code>null</code> value
	 * is ignored.
	 * </p>
	 * 
	 * @param ciphers
	 *            the cipher suites to use
	 */
	public void setEnabledCipherSuites(String[] ciphers) {
		// Null cannot clear a previous setting; once set, the list stays in force for later
		// sockets.
		if (ciphers != null) {
			enabledCipherSuites = ciphers;
		}
	}


	public void setInetAddressHandling(InetHandling inetHandling) {
		this.inetHandling  = inetHandling;
	}
	
	public InetHandling getInetAddressHandling() throws IOException {
		if (inetHandling == null) {
			return readInetHandlingProperty();
		} else {
			return inetHandling;
		}
	}
	
	public void setHostnameVerifier(HostnameVerifier hnv) {
		this.hostnameVerifier = hnv;
	}
	
	/**
	 * Configure an underlying <code>SSLSocket</code> with all of the settings
	 * pertaining to this SSL socket factory instance. 
	 * 
	 * @param sock - the socket to configure.
	 */
	void configureSocket(SSLSocket sock) {
		// add handshake complete listener
		sock.addHandshakeCompletedListener(new HandshakeCompleteInfo());
		
		// apply protocols if any have been set
		if (protocols != null) {
			// Protocols set through setProtocols are applied verbatim, with no SSLv2Hello
			// filtering.
			sock.setEnabledProtocols(protocols);
		} else {
			// enable all supported protocols except SSLv2Hello
			String[] supported_protocols = sock.getSupportedProtocols();
			// Example: supported {SSLv2Hello, TLSv1, TLSv1.2} becomes enabled {TLSv1, TLSv1.2}.
			Vector vect = new Vector();
			for (int i=0; i < supported_protocols.length; i++) {
				if (!supported_protocols[i].equalsIgnoreCase("SSLv2Hello"))
					vect.addElement(supported_protocols[i]);
			}
			
			String[] active_protocols = new String[vect.size()];
			vect.copyInto(active_protocols);
			sock.setEnabledProtocols(active_protocols);
		}

		// apply cipher suites if any specified
		if (enabledCipherSuites != null) {
			sock.setEnabledCipherSuites(enabledCipherSuites);
		} else {
			// if very strong crypto from the toolkit, try to use strong crypto ciphers
			try {
				// Throws when very strong crypto is not permitted; the catch below then keeps the
				// socket's existing enabled suites.
				Initializer.assertVeryStrongCryptoAllowed();
				
				log.trace("Very Strong Crypto is permitted.  Will try to set strong Cipher Suites: ");
				// put the 256-bit AES suites in front of the currently enabled ones
				List<String> activeSuites = Arrays.asList(sock.getEnabledCipherSuites());
				ArrayList<String> actSuites = new ArrayList<String>(activeSuites);
				// Each insert is at index 0, so the final order is RSA, DHE_RSA, DHE_DSS, then the
				// previously enabled suites; a suite already enabled appears twice.
				actSuites.add(0, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
				actSuites.add(0, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
				actSuites.add(0, "TLS_RSA_WITH_AES_256_CBC_SHA");
				
				String[] suitesToSet = new String[0];
				suitesToSet = actSuites.toArray(suitesToSet);
				// If the socket rejects any of these names, the exception is only traced and the
				// enabled suites stay unchanged.
				sock.setEnabledCipherSuites(suitesToSet);
			} catch (Exception e) {
				log.trace("A problem occured when trying to set strong Cipher Suites.  Default Cipher Suites will be used: " + e);
			}
		}
		
	}

	public String[] getProtocols() {
		return protocols;
	}

	public void setProtocols(String[] protocols) {
		// Null restores the default of all supported protocols except SSLv2Hello.
		this.protocols = protocols;
	}
	
}
