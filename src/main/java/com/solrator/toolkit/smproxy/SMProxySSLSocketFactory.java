package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.directory.HandshakeCompleteInfo;
import com.solrator.toolkit.x509.jsse.JSSEUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This class extends javax.net.ssl.SSLSocketFactory to produce SSL sockets
 * for SMProxy connections.
 */
public class SMProxySSLSocketFactory extends SSLSocketFactory {




	/**  
	 * SMProxy Wrapper.
	 */
	private static SMProxyWrapper smProxyWrapper;
	

   /**  
	 * Trust Manager.
	 */  
	private static TrustManager trustManager;

    
    /**  
	 * Key Manager.
	 */  
    private static KeyManager keyManager;


	/**  
	 * Secure Random.
	 */  
	private static SecureRandom secureRandom;


	/**  
	 * The SSL Factory.
	 */  
	private SSLSocketFactory delegateSocketFactory;


    /**  
	 * The Hostname verifier.
	 */  
	private HostnameVerifier hostnameVerifier = new SMProxyHostnameVerifier();


	 /** Cipher suites. */
    private String[] cipherSuites = null;
	
    /** Protocols. */
    private static String[] protocols = null;

	
	/** SSL Context. */
    private static SSLContext sslContext = null;

    /** Trace Logger */
    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.smproxy.SMProxySSLSocketFactory", "SMProxySSLSocketFactory");



	/** 
	 * InetAddress handling used for hostname verification for this factory.
	 * <br>Allowable values are HOSTNAME, IPADDRESS, COMPAT or REJECT
	 * If this is null, the System property
	 * "com.solrator.toolkit.smproxy.SMProxySSLSocketFactory.InetHandling" will
	 * be checked.  If this system property does not exist, it will default to
	 * REJECT.
	 */
	private static InetHandling inetHandling = null;

	
	/**
	 * Constructor
	 *
	 * @param trustManagers Trust Managers for use by this factory.
	 * @param keyManagers Key Managers for use by this factory.
	 * @param random A secure random number generator for use by this factory.
	 */
	public SMProxySSLSocketFactory(TrustManager[] trustManagers, KeyManager[] keyManagers, SecureRandom random) {

		boolean tmpChanged = true;

		// Both arrays must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException here. Only element 0 of each is compared.
		if (keyManager != keyManagers[0] || trustManager != trustManagers[0] || secureRandom != random) {

			tmpChanged = true;

		}

		// The SSLContext and the managers and random it was built from are static, so every
		// instance shares them, and each constructor that initializes the context replaces what
		// earlier instances recorded.
		try {
			
	         // If the TrustManager is null, recreate the ssl context.
	         if (trustManager == null) {
		          tmpChanged = true;
	         }

			if(sslContext == null || tmpChanged) { 

				traceLog.trace("Creating new SSLContext",TraceLevel.FINEST);


				// Determine whether to use 1.0 or the default TLS protocol.
				// Compat mode off by default.  Users must turn compat mode on if they want to limit the protocol to TLS 1.0
			    
			    String compatMode = System.getProperty("com.solrator.toolkit.smproxy.compat","false");

			    // Only "true", in any case, selects TLS 1.0. Any other value, including an unset
			    // property, uses the context from JSSEUtils.
			    if (compatMode.equalsIgnoreCase("true")) {

			      traceLog.trace("SMProxy compatibility mode is requested.  Protocol limited to TLS 1.0",TraceLevel.FINE);

			      try {

			        // If TLSv1 is unavailable, sslContext keeps whatever value it held before,
			        // which is null on the first construction.
			        sslContext = SSLContext.getInstance("TLSv1");

			      } catch (NoSuchAlgorithmException e) {

			        traceLog.trace("Failed to set SMProxy compatibility mode. TLS 1.0 is not supported by the JVM.",e);

			      }

			    } 
			    else {

				    // If compat mode isn't turned on, get the default SSL context.

				   try {

						sslContext = JSSEUtils.getSSLContext();

				   }
				   catch (NoSuchAlgorithmException nsae) {
	            
					  traceLog.trace("Unable to select a valid protocol version,  TLS is not supported by the JVM.",nsae);

				   }

			    }

				 // A null first element makes init receive null for that argument, so the
				 // installed providers are searched for a default factory instead of using the
				 // array.
				 if (keyManagers[0] != null) {
		        sslContext.init(keyManagers, trustManagers[0] != null ? trustManagers : null, random);
		        
			      }

			      else {
			
		            sslContext.init(null, trustManagers[0] != null ? trustManagers : null, random);
			
	             }
		    
		    }
		    else{
				traceLog.trace("Reusing SSLContext",TraceLevel.FINEST);
		    }

			// These are recorded only after init has returned. A KeyManagementException skips them
			// and also leaves delegateSocketFactory unset for this instance.
			keyManager = keyManagers[0];
			trustManager = trustManagers[0];
			secureRandom = random;

			traceLog.trace("Using JSSE provider: " + sslContext.getProvider());
			traceLog.trace("Client TLS protocol requested: " + sslContext.getProtocol());
			delegateSocketFactory = sslContext.getSocketFactory();
		
	    } 
	    catch( KeyManagementException e) {
					
			traceLog.trace("Unable to initialize.",e);
		}

		
	}


	/**
	 * Returns the SMProxySSLSocketFactory
	 *
	 * @return SocketFactory A socket factory configured for communicating via SMProxy
	 */
	public static synchronized SocketFactory getDefault() {
		
		// Synchronized on the class so that concurrent calls see a consistent set of static
		// managers and a single lazily created random.
		traceLog.entering("SMProxySSLSocketFactory", "getDefault()");		

		KeyManager km = null;
		TrustManager tm = null;

		// Get the singleton TrustStore.
		SMProxyTrustStoreSingleton ts = SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton();

		// If a TrustManager/KeyManager has already been set, use that.

		
		if(trustManager != null) {

			// Managers given to setDefault take precedence over the trust store singleton.
			tm = trustManager;

	    }
		else {

		  // Otherwise, grab the trustManager from the TrustStore.
	      tm = ts.getTrustManager();
    
	   }


		if(keyManager != null) {

			km = keyManager;

	    }
		else {

	      km = ts.getKeyManager();
       
	   }

	   // The random is created once and then reused, so later factories pass the same instance and
	   // the constructor sees it unchanged.
	   if(secureRandom == null) {
		   secureRandom = Entrust.getDefaultSecureRandomInstance();
	   }

		traceLog.exiting("SMProxySSLSocketFactory", "getDefault()");		
		// Each call returns a new factory, but it is backed by the shared static SSLContext.
		return new SMProxySSLSocketFactory(new TrustManager[]{tm},new KeyManager[]{km}, secureRandom);

		
	}


	/**
	 * Read the 'com.solrator.toolkit.smproxy.SMProxySSLSocketFactory.InetHandling' system property to determine what value to use. If the property doesn't exist, it defaults to 'REJECT').
	 * The property must be set to one of ["HOSTNAME", "IPADDRESS", "COMPAT" , "REJECT" ]
	 * @return InetHandling
	 * @throws SocketException if the system property is incorrectly set to the wrong value.
	 */
	public static InetHandling readInetHandlingProperty() throws SocketException {

	    // Read system property to determine how InetHandling should be treated.
        // If the property is not specified, default to REJECT.
		String property = System.getProperty("com.solrator.toolkit.smproxy.SMProxySSLSocketFactory.InetHandling", "REJECT");


		// Matching is case-insensitive, and an unset property reads as REJECT.
		if(property.equalsIgnoreCase("IPADDRESS")) {

			return InetHandling.IPADDRESS;

		}

		if (property.equalsIgnoreCase("REJECT")) {

			return InetHandling.REJECT;
		}


		if (property.equalsIgnoreCase("HOSTNAME")) {

			return InetHandling.HOSTNAME;
		}


		if (property.equalsIgnoreCase("COMPAT")) {

			return InetHandling.COMPAT;
		}

		// An unrecognised value reaches createSocket as this SocketException, after the underlying
		// socket has already been created.
		throw new SocketException("System property 'com.solrator.toolkit.smproxy.SMProxySSLSocketFactory.InetHandling' is incorrectly specified as '" + property + "'.  Must be one of HOSTNAME, IPADDRESS, COMPAT or REJECT");

	}





	/**
	 * Creates a disconnected socket.
	 */
	@Override
	public Socket createSocket() throws IOException {

		// The trust manager check runs before anything is created, so a missing trust manager
		// never leaves an open socket behind.
		traceLog.entering("SMProxySSLSocketFactory", "createSocket()");		

	    // If the TrustManager is null, there is no point in attempting to connect.  There is no way
	    // to properly authenticate the server.
		// Thus, throw an IOException
		if(trustManager == null) {
			
			throw new IOException("Trust Manager must not be null");
			
		}

		// Refresh the Nonce when a new socket is created.
		refreshNonce();

		// The cast holds because the delegate comes from an SSLContext, whose socket factory
		// produces SSLSockets.
		SMProxySSLSocketWrapper sslSocket = new SMProxySSLSocketWrapper((SSLSocket)delegateSocketFactory.createSocket(), smProxyWrapper);

		sslSocket.setHostnameVerifier(hostnameVerifier);

	
		// A value set through setDefault takes precedence. Otherwise the system property is read
		// on every socket creation, so changing it affects later sockets only.
		if(inetHandling != null){

			sslSocket.setInetAddressHandling(inetHandling);

		}
	    else {
			// Read the inetHandlingForName from the System properties.  If it fails,
			// then it will be set to a default value of REJECT
		sslSocket.setInetAddressHandling(readInetHandlingProperty());}
    
		// When protocols is null, the context's default protocols stay enabled.
		if(protocols != null) {

			sslSocket.setEnabledProtocols(protocols);

		}
	
		// Configure Cipher Suites
		configureCipherSuites(sslSocket);
		traceLog.exiting("SMProxySSLSocketFactory", "createSocket()", sslSocket);		
		return sslSocket;
	}

	/**
	 * Set the static trust/keystore information.
	 * @param newTrustManager Set the static TrustManager.
	 * @param newKeyManager Set the static KeyManager.
	 * @param newSMWrapper Set the static SMProxyWrapper.
	 */
	public static void setDefault(TrustManager newTrustManager, KeyManager newKeyManager, SMProxyWrapper newSMWrapper) {

		trustManager = newTrustManager;
		keyManager = newKeyManager;
		smProxyWrapper = newSMWrapper;

		// This dereferences the wrapper, so a null newSMWrapper throws NullPointerException after
		// all three fields have already been replaced.
		refreshInetHandling();

	}

	/**
	 * Returns the cipher suites supported by the underlying factory.
	 */
	@Override
	public String[] getSupportedCipherSuites() {

		// This delegates to the factory built in the constructor and needs that construction to
		// have completed.
		return this.delegateSocketFactory.getSupportedCipherSuites();

	}
	
	
     /**
	 * Helper routine that returns true if
	 * <code>s2.equalsIgnoreCase(s1)</code> for any
	 * string <em>s2</em> in the specified string array.
	 * Returns false if this does not match any of the
	 * elements of the array.
	 */
	boolean containsIgnoreCase(String[] ary, String s1) {

		for (String s2 : ary) {

			// Every element of ary must be non-null; a null s1 matches nothing and yields false.
			if (s2.equalsIgnoreCase(s1)) {

				return true;

			}

		}
		return false;
	}


	/**
	 * Attempt to find a suitable Cipher Suite.
	 */
	void configureCipherSuites(SSLSocket sslSocket) {



		// Add a handshake completion listener.
 
	    sslSocket.addHandshakeCompletedListener(new HandshakeCompleteInfo());


	    // Explicit suites replace the socket's list entirely and bypass the strong-suite logic.
	    if (cipherSuites != null) {
	        sslSocket.setEnabledCipherSuites(cipherSuites);
			return;
		}


	    try {
	        
				
				// If this throws, the catch leaves the socket's default suites in place and only
				// logs the problem.
				Initializer.assertVeryStrongCryptoAllowed(); 
				traceLog.trace("Very Strong Crypto is permitted.  Will try to set strong Cipher Suites: ");
					

				// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before
				// inserting.
				List<String> enabled_currently   = Arrays.asList(sslSocket.getEnabledCipherSuites());
				String[]     supported_currently = sslSocket.getSupportedCipherSuites();
			
				String[] strongSuites = new String[] {
					
					"TLS_RSA_WITH_AES_256_CBC_SHA",
					"TLS_RSA_WITH_AES_256_CBC_SHA256",
					"TLS_RSA_WITH_AES_256_GCM_SHA384",
				    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",			
					"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
					"TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
					"TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
					"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
					"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384"
				};
				List<String> newEnabled = new ArrayList<String>(enabled_currently);
				
				for (String cypher : strongSuites) {
					
					if (containsIgnoreCase(supported_currently, cypher)) {
						
						// Inserting at index 0 reverses the array order among matches and puts
						// them ahead of the suites already enabled. For example, if all nine are
						// supported, TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 ends up first and
						// TLS_RSA_WITH_AES_256_CBC_SHA ninth, followed by the previous defaults.
						newEnabled.add(0, cypher);
						traceLog.trace(cypher);

					}
				}
				// The catch also covers an IllegalArgumentException from this call; in that case
				// the previously enabled suites remain.
				sslSocket.setEnabledCipherSuites(newEnabled.toArray(new String[0]));
			} catch (Exception e1) {
				
				traceLog.trace("A problem occured when trying to set strong Cipher Suites.  Default Cipher Suites will be used: " + e1);

			}
			
	}


	/** 
	 * Returns the names of cipher suites which are
	 * configured by default in this factory.  
	 *
	 */
	@Override
	public String[] getDefaultCipherSuites () {

		// This returns the field that configureCipherSuites applies, so when it is null the
		// strong-suite ordering applies instead.
		return this.cipherSuites;

	}



   /**
	 * Creates an SSL socket layered over an existing socket connected
	 * to the given host and port.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {


		traceLog.entering("SMProxySSLSocketFactory", "createSocket(Socket s, String host, int port, boolean autoClose)");		

		// If the TrustManager is null, there is no point in attempting to connect.  There is no way
	    // to properly authenticate the server.
		// Thus, throw an IOException
		if(trustManager == null) {
			
			throw new IOException("Trust Manager must not be null");
			
		}

		// Refresh the Nonce when a new socket is created.
		refreshNonce();


		// autoClose is passed through, so closing the returned socket closes s only when it is
		// true.
		SMProxySSLSocketWrapper sslSocket = new SMProxySSLSocketWrapper((SSLSocket)delegateSocketFactory.createSocket(s, host, port, autoClose), smProxyWrapper);

		sslSocket.setHostnameVerifier (hostnameVerifier);
    
		if(inetHandling != null){

				sslSocket.setInetAddressHandling(inetHandling);
		}
	    else {

			// Read the inetHandlingForName from the System properties.  If it fails,
			// then it will be set to a default value of REJECT
		sslSocket.setInetAddressHandling(readInetHandlingProperty());
		}

		if(protocols != null) {

			sslSocket.setEnabledProtocols(protocols);

		}

		// Configure Cipher Suites
		configureCipherSuites(sslSocket);
		traceLog.exiting("SMProxySSLSocketFactory", "createSocket(Socket s, String host, int port, boolean autoClose)");		
		return sslSocket;

	}

				
	/**
	 * Opens an SSL socket to a host on a specified port.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {


		traceLog.entering("SMProxySSLSocketFactory", "createSocket(String host, int port)");		
		
		// If the TrustManager is null, there is no point in attempting to connect.  There is no way
	   	// to properly authenticate the server.
		// Thus, throw an IOException
		if(trustManager == null) {
			
			throw new IOException("TrustManager used for SMProxy SSL connection must not be null");
			
		}

		// Refresh the Nonce when a new socket is created.
		refreshNonce();


		// Unlike the other variants, protocols are applied here before InetAddress handling, but
		// both are set before cipher suites are configured.
		SMProxySSLSocketWrapper sslSocket = new SMProxySSLSocketWrapper((SSLSocket)delegateSocketFactory.createSocket(host, port), smProxyWrapper);
    
		sslSocket.setHostnameVerifier (hostnameVerifier);

		if(protocols != null) {

			sslSocket.setEnabledProtocols(protocols);
		}

		if(inetHandling != null){

				sslSocket.setInetAddressHandling(inetHandling);
		}
	else {		    

			// Read the inetHandlingForName from the System properties.  If it fails,
			// then it will be set to a default value of REJECT
		sslSocket.setInetAddressHandling(readInetHandlingProperty());

		}

		// Configure Cipher Suites
		configureCipherSuites(sslSocket);
		traceLog.exiting("SMProxySSLSocketFactory", "createSocket(String host, int port)");		
		return sslSocket;

	}


	/**
	 * Opens an SSL socket to a host on a specified port.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {

		traceLog.entering("SMProxySSLSocketFactory", "createSocket(InetAddress host, int port)");		

	    // If the TrustManager is null, there is no point in attempting to connect.  There is no way
	   	// to properly authenticate the server.
		// Thus, throw an IOException
		if(trustManager == null) {
			
			throw new IOException("Trust Manager must not be null");
			
		}

		// Refresh the Nonce when a new socket is created.
		refreshNonce();

		SMProxySSLSocketWrapper sslSocket = new SMProxySSLSocketWrapper((SSLSocket)delegateSocketFactory.createSocket(host, port), smProxyWrapper);
    
		sslSocket.setHostnameVerifier (hostnameVerifier);
	
		if(inetHandling != null){

				sslSocket.setInetAddressHandling(inetHandling);
		}
	    else {
			// Read the inetHandlingForName from the System properties.  If it fails,
			// then it will be set to a default value of REJECT
		sslSocket.setInetAddressHandling(readInetHandlingProperty());
		}
    
		if(protocols != null) {

			sslSocket.setEnabledProtocols(protocols);

		}

		// Configure Cipher Suites
		configureCipherSuites(sslSocket);
		traceLog.exiting("SMProxySSLSocketFactory", "createSocket(InetAddress host, int port)");		
		return sslSocket;

	}



	/**
	 * Opens an SSL socket to a host on a specified port.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {

		traceLog.entering("SMProxySSLSocketFactory", "createSocket(String host, int port, InetAddress localHost, int localPort)");		

	         // If the TrustManager is null, there is no point in attempting to connect.  There is no way
	        	// to properly authenticate the server.
		// Thus, throw an IOException
		if(trustManager == null) {
			
			throw new IOException("Trust Manager must not be null");
			
		}

		// Refresh the Nonce when a new socket is created.
		refreshNonce();

		
		SMProxySSLSocketWrapper sslSocket = new SMProxySSLSocketWrapper((SSLSocket)delegateSocketFactory.createSocket(host, port, localHost, localPort), smProxyWrapper);
        
		sslSocket.setHostnameVerifier (hostnameVerifier);
		

	if(inetHandling != null){

			sslSocket.setInetAddressHandling(inetHandling);
		}
	    else {
		// Read the inetHandlingForName from the System properties.  If it fails,
		// then it will be set to a default value of REJECT
		sslSocket.setInetAddressHandling(readInetHandlingProperty());
			
		}

		if(protocols != null) {

			sslSocket.setEnabledProtocols(protocols);

		}


		// Configure Cipher Suites
		configureCipherSuites(sslSocket);
		traceLog.exiting("SMProxySSLSocketFactory", "createSocket(String host, int port, InetAddress localHost, int localPort)");		
		return sslSocket;

	}



	/**
	 * Opens an SSL socket from an inetAddress to a specified port.
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {

		traceLog.entering("SMProxySSLSocketFactory", "createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)");		


		// If the TrustManager is null, there is no point in attempting to connect.  There is no way
		// to properly authenticate the server.
		// Thus, throw an IOException
		if(trustManager == null) {
		
			throw new IOException("Trust Manager must not be null");
		
		}

		// Refresh the Nonce when a new socket is created.
		refreshNonce();

		SMProxySSLSocketWrapper sslSocket = new SMProxySSLSocketWrapper((SSLSocket)delegateSocketFactory.createSocket(address, port, localAddress, localPort), smProxyWrapper);

		sslSocket.setHostnameVerifier (hostnameVerifier);


		if(inetHandling != null){

				sslSocket.setInetAddressHandling(inetHandling);
		}
	    else {
		// Read the inetHandlingForName from the System properties.  If it fails,
		// then it will be set to a default value of REJECT
		sslSocket.setInetAddressHandling(readInetHandlingProperty());	

		}


		if(protocols != null) {

			sslSocket.setEnabledProtocols(protocols);

		}

		
		// Configure Cipher Suites
		configureCipherSuites(sslSocket);
		traceLog.exiting("SMProxySSLSocketFactory", "createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)");		
		return sslSocket;

	}





	/**
	 * Enumerated type to determine how InetAddress handling is done when
	 * performing hostname verification.
	 */
	public enum InetHandling {
		
		/**
		 * Only allow HOSTNAME comparison to be done during hostname verification
		 */
		HOSTNAME,
		/**
		 * Only allow IPADDRESS comparison to be done during hostname verification
		 */
		IPADDRESS,
		/**
		 * Reject the hostname verification unless the DN or subjectAlternateName
		 * <br>matches the hostname that this client is connected to. 
		 */
		REJECT,
		/**
		 * Allow either HOSTNAME or IPADDRESS comparison to be used.
		 */
		COMPAT

	}

	/**
	 * smProxyWrapper must already be set, which setDefault does immediately before calling this.
	 */
	static void refreshInetHandling () {

		// Retrieve the InetHandling for the SMProxy host from the HostnameVerifier.
	    inetHandling = SMProxyHostnameVerifier.getInetHandlingForName(smProxyWrapper.getSMProxyHost());
		
	}


     /**
	 * Override the default value for the list of protocols that sockets from this factory
	 * offer during negotiation.  By default this list is null, in which case the sockets'
	 * default protocols are used; if it is not null this list of protocols will be
	 * passed to sockets from this factory using the String array.
	 *
	 * @param newProtocols List of valid protocol names such as "TLSv1", "SSLv3", etc.
	 * @see javax.net.ssl.SSLSocket
	 */
	public static void setEnabledProtocols(String[] newProtocols) {


		// Note that this is a static method.
		// It only affects sockets created after this call.

		protocols = newProtocols;

    }


	/** 
	 * Refresh the Nonce before creating a new SSL socket for SMProxy,
	 * using the current time stamp.
	 */
	private void refreshNonce() {

		Date currentDateObject = new Date();

		// The nonce has millisecond resolution: two sockets created in the same millisecond, e.g.
		// both at 1000 ms, get the same nonce. It is stored on the static wrapper that all sockets
		// share.
		smProxyWrapper.setNonce(currentDateObject.getTime());
	}

}
