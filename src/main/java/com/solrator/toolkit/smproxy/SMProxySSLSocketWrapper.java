package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.exceptions.HostnameVerificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Class which represents the SSL socket owned by an SMProxy.
 *
 * <p>Its methods delegate to an underlying {@link SSLSocket}, with a few extra additions:
 *
 * <ul>
 *  <li> The input and output streams of the underlying socket are wrapped.</li>
 *
 * <li> The hostname in the server's certificate is checked with {@link #verifyHostname}
 * after the handshake, in {@link #startHandshake} or before the first stream is returned. </li>
 *
 * </ul>
 */
public final class SMProxySSLSocketWrapper extends SSLSocket
{

	/**
	 * Shared by every wrapper instance; written to only when compatibility mode limits the enabled
	 * protocols in connect.
	 */
	static TraceLog traceLog = TraceLogFactory
		.getInstance()
		.getTraceLogInstance(
			"com.solrator.toolkit.smproxy.SMProxySSLSocketWrapper",
			"SMProxySSLSocketWrapper");
		
	/**
	 * Internal SSLSocket.
	 * 
	 */
	private SSLSocket sslSocket;
	
	/**
	 * Hostname Verifier for verifying host in certificate against the specified host name.
	 * 
	 */
	private HostnameVerifier hostnameVerifier;
	
	/**
	 * Determines how DNS lookups are handled.  Default is REJECT (i.e. do not perform DNS lookups).
	 *
	 */
	private SMProxySSLSocketFactory.InetHandling inetAddressHandling = SMProxySSLSocketFactory.InetHandling.REJECT;
	
	/**
	 * The SMProxyWrapper for getting the Socket OutputStream.
	 */
	private SMProxyWrapper proxyWrapper;
	
	/**
	 * Whether the handshake is done and the hostname verified.
	 */
	private boolean hostnameVerified;
	
	/**
	 * Creates a new {@link SMProxySSLSocketWrapper} object.
	 * 
	 * @param sock The {@link SSLSocket} this object is delegating to. 
	 * @param proxyWrapper the SMProxyWrapper to get the OutputStream from.
	 */
	public SMProxySSLSocketWrapper(SSLSocket sock, SMProxyWrapper proxyWrapper)
	{
		// The socket and proxy wrapper are stored as given, and nothing is connected or handshaken
		// here. Every delegating method below assumes sock is non-null.
		sslSocket=sock;
		this.proxyWrapper=proxyWrapper;
	}
	
	
	/**
	 * See the Java API for a description
	 * of {@link SSLSocket#addHandshakeCompletedListener}
	 * @param listener {@link HandshakeCompletedListener}
	 */
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		sslSocket.addHandshakeCompletedListener(listener);
	}
	
    
	/**
	 * See the Java API for a description of {@link SSLSocket#getEnableSessionCreation}.
	 * @return boolean
	 */
	public boolean getEnableSessionCreation()
	{
		return sslSocket.getEnableSessionCreation();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getEnabledCipherSuites}.
	 * @return String[]
	 */
	public String[] getEnabledCipherSuites()
	{
		return sslSocket.getEnabledCipherSuites();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getEnabledProtocols}.
	 * @return String[]
	 */
	public String[] getEnabledProtocols()
	{
		return sslSocket.getEnabledProtocols();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getNeedClientAuth}.
	 * @return boolean
	 */
	public boolean getNeedClientAuth()
	{
		return sslSocket.getNeedClientAuth();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getSession}.
	 * @return SSLSession
	 */
	public SSLSession getSession()
	{
		return sslSocket.getSession();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getSupportedCipherSuites}.
	 * @return 	String[]
	 */
	public String[] getSupportedCipherSuites()
	{
		return sslSocket.getSupportedCipherSuites();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getSupportedProtocols}.
     * @return String[]
	 */
	public String[] getSupportedProtocols()
	{
		return sslSocket.getSupportedProtocols();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getUseClientMode}.
	 * @return boolean
	 */
	public boolean getUseClientMode()
	{
		return sslSocket.getUseClientMode();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getWantClientAuth}.
	 * @return boolean
	 */
	public boolean getWantClientAuth()
	{
		return sslSocket.getWantClientAuth();
	}
	
    
	/**
	 * See the Java API for a description of {@link SSLSocket#removeHandshakeCompletedListener}.
	 * @param listener
	 */
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) 
	{
		sslSocket.removeHandshakeCompletedListener(listener);
	}
	
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setEnableSessionCreation}.
	 * @param flag
	 */
	public void setEnableSessionCreation(boolean flag) 
	{
		sslSocket.setEnableSessionCreation(flag);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setEnabledCipherSuites}.
	 * @param suites
	 */
	public void setEnabledCipherSuites(String[] suites) 
	{
		sslSocket.setEnabledCipherSuites(suites);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setEnabledProtocols}.
	 * @param protocols
	 */
	public void setEnabledProtocols(String[] protocols) 
	{
		sslSocket.setEnabledProtocols(protocols);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setNeedClientAuth}.
	 * @param flag
	 */
	public void setNeedClientAuth(boolean flag) 
	{
		sslSocket.setNeedClientAuth(flag);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setUseClientMode}.
	 * @param flag
	 */
	public void setUseClientMode(boolean flag) 
	{
		sslSocket.setUseClientMode(flag);
	}

	/**
	 * See the Java API for a description of {@link SSLSocket#setWantClientAuth}.
	 * @param flag
	 */
	public void setWantClientAuth(boolean flag) 
	{
		sslSocket.setWantClientAuth(flag);
	}
	
	
	
	/**
	 * See the Java API for a description of {@link SSLSocket#startHandshake}.
	 * @throws IOException
	 */
	public void startHandshake() throws IOException 
	{
		// The handshake must come before the check, because until it completes the session has no
		// peer certificate to verify against.
		sslSocket.startHandshake();
		// The session's peer host is passed as the hostname. When it is null, verifyHostname
		// derives a name from the remote address according to inetAddressHandling.
		verifyHostname(sslSocket.getSession().getPeerHost(), sslSocket.getInetAddress());
		// Set only after verifyHostname returns normally. After a failed check the flag stays
		// false, so the next stream request repeats the handshake and the check.
		hostnameVerified = true;
	}
	
	/**
	 * Set whether reverse DNS lookups are permitted or not.
	 *
	 */
	public void setInetAddressHandling (final SMProxySSLSocketFactory.InetHandling inetAddressHandling)
	{
		// Passing null makes getInetAddressHandling fall back to the property. verifyHostname
		// compares this field directly rather than calling getInetAddressHandling.
		this.inetAddressHandling=inetAddressHandling; 
	}
	
	
	/**
	 * Determine whether reverse DNS lookups (using InetAddress) are permitted or not.
	 * 
	 * If no handling has been set, the value is read from the property. 
	 */
	public SMProxySSLSocketFactory.InetHandling getInetAddressHandling () throws IOException
	{
		
		// The field starts as REJECT, so the property is read only after null has been set
		// explicitly. An IOException from reading it reaches the caller unchanged.
		if (inetAddressHandling==null)
		{
			try
			{
			   return SMProxySSLSocketFactory.readInetHandlingProperty();
			}
			catch( IOException  e)
			{
				throw e;
			}
		}
		else
			return inetAddressHandling;
	}
	
	
	
	
	
	/**
	 * Connects the underlying socket, unless it is already connected.
	 * 
	 * When compatibility mode is enabled, the enabled protocols are limited to TLSv1.
	 *  
	 */
	public void connect (
						final SocketAddress endPoint,
						final int desiredTimeout
												) throws IOException
	{
		
		try
		{
			
			// A second connect on a connected socket returns at once. The endpoint type is then
			// not checked, and the compat protocol limit is not applied again.
			if (sslSocket.isConnected())
				return;
			// Any other SocketAddress type fails with an IOException before any connection
			// attempt.
			if (endPoint instanceof InetSocketAddress) 
			{

				InetSocketAddress s = (InetSocketAddress)endPoint;
				InetAddress inet=s.getAddress();
				String hostname=s.getHostName();
				// The protocol limit below is applied after the TCP connect. It still governs the
				// session because the handshake starts only later, in startHandshake,
				// verifyHostname or the stream getters.
				sslSocket.connect(endPoint,desiredTimeout);

				try 
				{
					//If in compat mode, limit the protocol to TLSv1.
					String compatProperty=System.getProperty("com.solrator.toolkit.smproxy.compat", "false"); 
					// Only "true", in any case, enables the limit. The default "false" and every
					// other value leave the enabled protocols untouched.
					if (compatProperty.equalsIgnoreCase("true"))
					{
						SMProxySSLSocketWrapper.traceLog.trace("SMProxy compatibility mode is enabled.  Protocol limited to TLS 1.0", TraceLevel.FINE);
						sslSocket.setEnabledProtocols(new String[] {"TLSv1"});
					}
				}
				catch (RuntimeException e)
				{
					throw e;
				}


			}
			else
			{
				throw new IOException ("The SockeAddress must be an instance of an InetSocketAddress");
			}
		}//try
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * The same as 
	 * {@link #connect (SocketAddress, int)}, but will wait indefinitely
	 * until a connection is established.
	 * @param endPoint SocketAddress where we are connecting to.
	 * @throws IOException if the connection could not be established.
	 */
	public void connect (final SocketAddress endPoint) throws IOException
	{
		// A timeout of 0 means Socket.connect waits without limit.
		connect (endPoint,0);
	}

	
	
	
	/**
	 * Verifies the hostname against the server's certificate after the SSL handshake. Before the handshake completes the SSLSessions
	 * are SSL_NULL_WITH_NULL_NULL, and thus there is very little for the hostname to be verified against.
	 * 
	 *  This method will start the handshake if the socket is not yet connected.
	 *  
	 *  If no hostname verifier is set, no verification is done. If no hostname is given, one is derived
	 *  from the address or the session according to the configured InetHandling.
	 *  
	 *  On failure, the underlying socket is closed.
	 *  
	 *  @return the underlying SSLSocket
	 */
	SSLSocket verifyHostname (final String hostname, final InetAddress address) throws IOException
	{
		SSLSession session;
		
		try
		{		
			// With a verifier set, no hostname and REJECT handling, this fails before the
			// handshake, because deriving a name could need a DNS lookup. The catch below closes
			// the socket for this exception.
			if ((hostnameVerifier != null) && (hostname == null) && (inetAddressHandling.equals( SMProxySSLSocketFactory.InetHandling.REJECT))) 
				throw new IOException ("A DNS lookup may be performed when trying to verify the hostname specified in the server's certificate.  This is restricted by default.  To disable this restriction, use the SMProxySSLSocketWrapper.setInetAddressHandling() method." );
		
		
			try
			{
				// The handshake is started explicitly only for an unconnected socket. For a
				// connected one, getSession below starts the initial handshake if it has not yet
				// run.
				if (!sslSocket.isConnected())
				{
					sslSocket.startHandshake();
				}
			}
			catch (SSLException e)
			{
				// Rewrapped as SSLHandshakeException so the first catch rethrows it without
				// closing the socket. Only the message of the cause is kept.
				throw new SSLHandshakeException ("The SSL Session has become invalid due to a problem during the SSL handshake: " + e.getMessage());
			}
			
			if (sslSocket.isClosed())
			{
				throw new SSLHandshakeException ("The SSL Session is closed");
			}
			
			String hostName = hostname;
			session = sslSocket.getSession();
			
			// A failed handshake leaves a session whose cipher suite is SSL_NULL_WITH_NULL_NULL,
			// so that suite is treated as a handshake failure rather than as a session to verify.
			if ((session == null) || (session.getCipherSuite().equalsIgnoreCase ("SSL_NULL_WITH_NULL_NULL")))
			{
				throw new SSLHandshakeException ("The SSL Session has become invalid due to a problem during the SSL handshake.  ");
			}

			// Without a verifier the session-validity checks above still run, but no name is ever
			// compared.
			if (hostnameVerifier == null)
			{
				return sslSocket;
			}

			// A name is derived only when none was given and an address exists. With REJECT, or
			// with no address, hostName stays null and goes to the verifier as is. HOSTNAME
			// handling can trigger a reverse DNS lookup.
			if ((hostname == null) && (address != null))
			{
				if (inetAddressHandling.equals (SMProxySSLSocketFactory.InetHandling.IPADDRESS))
				{
					hostName = address.getHostAddress();
				}
				else if (inetAddressHandling.equals( SMProxySSLSocketFactory.InetHandling.HOSTNAME)) 
				{
					hostName = address.getHostName();
				
				}
				else if (inetAddressHandling.equals( SMProxySSLSocketFactory.InetHandling.COMPAT))
				{
					hostName = session.getPeerHost(); 
				}
			}

			// The verifier receives the derived name together with the completed session. A false
			// result is reported with both.
			if (!hostnameVerifier.verify (hostName, session))
			{
				//Not the host.
				throw new HostnameVerificationException ("Hostname verification failed for hostname " + hostName + "'", hostName, session);
			}
			return sslSocket;
		}//try
		catch (SSLHandshakeException e)
		{
			// SSLHandshakeException is an IOException, so this catch must stay ahead of the next
			// one. Handshake failures propagate without closing the socket.
			throw e;
		}
		catch (IOException e)
		{
			// Other IOExceptions close the socket so that it is not left open after a failed
			// check. A failure while closing is swallowed so the original exception propagates.
			if (!sslSocket.isClosed())
			{
				try
				{
					sslSocket.close();
				}
				catch (IOException ex)
				{
					//If this gets an exception, just eat it.  Throw the original.
				}
			}
			throw e;
		}


	} //verifyHostname


	
	/*
	 * 
	 * Implementation of the Hostname Verifier setter
	 * 
	 */

	/**
	 * Sets the hostname verifier used by {@link #verifyHostname}
	 * 
	 * @param hostnameVerifier The hostnameVerifier
	 * 
	 */
	public void setHostnameVerifier (final HostnameVerifier hostnameVerifier)
	{
		// A null verifier turns off the name comparison in verifyHostname, though the handshake
		// checks there still apply.
		this.hostnameVerifier=hostnameVerifier;
	}


	/**
	 * See the Java API for a description of {@link SSLSocket#getChannel}.
	 */
	@SuppressWarnings("unused")
	public SocketChannel getChannel() 
	{
		return sslSocket.getChannel();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getInetAddress}.
	 */
	@SuppressWarnings("unused")
	public InetAddress getInetAddress() 
	{
		return sslSocket.getInetAddress();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getKeepAlive}.
	 */
	@SuppressWarnings("unused")
	public boolean getKeepAlive() throws SocketException 
	{
		return sslSocket.getKeepAlive();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getLocalAddress}.
	 */
	@SuppressWarnings("unused")
	public InetAddress getLocalAddress() 
	{
		return sslSocket.getLocalAddress();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getLocalPort}.
	 */
	@SuppressWarnings("unused")
	public int getLocalPort() 
	{
		return sslSocket.getLocalPort();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getLocalSocketAddress}.
	 */
	@SuppressWarnings("unused")
	public SocketAddress getLocalSocketAddress() 
	{
		return sslSocket.getLocalSocketAddress();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getOOBInline}.
	 */
	@SuppressWarnings("unused")
	public boolean getOOBInline() throws SocketException 
	{
		return sslSocket.getOOBInline();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getPort}.
	 */
	@SuppressWarnings("unused")
	public int getPort() 
	{
		return sslSocket.getPort();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getReceiveBufferSize}.
	 */
	@SuppressWarnings("unused")
	public int getReceiveBufferSize() throws SocketException 
	{
		return sslSocket.getReceiveBufferSize();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getRemoteSocketAddress}.
	 */
	@SuppressWarnings("unused")
	public SocketAddress getRemoteSocketAddress() 
	{
		return sslSocket.getRemoteSocketAddress();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getReuseAddress}.
	 */
	@SuppressWarnings("unused")
	public boolean getReuseAddress() throws SocketException 
	{
		return sslSocket.getReuseAddress();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getSendBufferSize}.
	 */
	@SuppressWarnings("unused")
	public int getSendBufferSize() throws SocketException 
	{
		return sslSocket.getSendBufferSize();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getSoLinger}.
	 */
	@SuppressWarnings("unused")
	public int getSoLinger() throws SocketException 
	{
		return sslSocket.getSoLinger();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getSoTimeout}.
	 */
	@SuppressWarnings("unused")
	public int getSoTimeout() throws SocketException 
	{
		return sslSocket.getSoTimeout();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getTcpNoDelay}.
	 */
	@SuppressWarnings("unused")
	public boolean getTcpNoDelay() throws SocketException 
	{
		return sslSocket.getTcpNoDelay();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#getTrafficClass}.
	 */
	@SuppressWarnings("unused")
	public int getTrafficClass() throws SocketException 
	{
		return sslSocket.getTrafficClass();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#isBound}.
	 */
	@SuppressWarnings("unused")
	public boolean isBound() 
	{
		return sslSocket.isBound();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#isClosed}.
	 */
	@SuppressWarnings("unused")
	public boolean isClosed() 
	{
		return sslSocket.isClosed();
	}

	/**
	 * See the Java API for a description of {@link SSLSocket#isConnected}.
	 */
	@SuppressWarnings("unused")
	public boolean isConnected() 
	{
		return sslSocket.isConnected();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#isInputShutdown}.
	 */
	@SuppressWarnings("unused")
	public boolean isInputShutdown() 
	{
		return sslSocket.isInputShutdown();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#isOutputShutdown}.
	 */
	@SuppressWarnings("unused")
	public boolean isOutputShutdown() 
	{
		return sslSocket.isOutputShutdown();
	}


	/**
	 * See the Java API for a description of {@link SSLSocket#sendUrgentData}.
	 */
	@SuppressWarnings("unused")
	public void sendUrgentData(int data) throws IOException 
	{
		sslSocket.sendUrgentData(data);
	}

	/**
	 * See the Java API for a description of {@link SSLSocket#setKeepAlive}.
	 */
	@SuppressWarnings("unused")
	public void setKeepAlive(boolean flag) throws SocketException 
	{
		sslSocket.setKeepAlive(flag);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setOOBInline}.
	 */
	@SuppressWarnings("unused")
	public void setOOBInline(boolean flag) throws SocketException 
	{
		sslSocket.setOOBInline(flag);
	}
	
	/**
	 * See the Java API for a description of  {@link SSLSocket#setReceiveBufferSize}.
	 */
	@SuppressWarnings("unused")
	public void setReceiveBufferSize(int size) throws SocketException 
	{
		sslSocket.setReceiveBufferSize(size);
	}


	/**
	 * See the Java API for a description of {@link SSLSocket#setReuseAddress}.
	 */
	@SuppressWarnings("unused")
	public void setReuseAddress(boolean flag) throws SocketException 
	{
		sslSocket.setReuseAddress(flag);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setSendBufferSize}.
	 */
	@SuppressWarnings("unused")
	public void setSendBufferSize(int size) throws SocketException 
	{
		sslSocket.setSendBufferSize(size);
	}
	
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setSoLinger}.
	 */
	@SuppressWarnings("unused")
	public void setSoLinger(boolean on, int timeout) throws SocketException 
	{
		sslSocket.setSoLinger(on,timeout);
	}

	/**
	 * See the Java API for a description of {@link SSLSocket#setSoTimeout}.
	 */
	@SuppressWarnings("unused")
	public void setSoTimeout(int timeout) throws SocketException 
	{
		sslSocket.setSoTimeout(timeout);
	}


	/**
	 * See the Java API for a description of {@link SSLSocket#setTcpNoDelay}.
	 */
	@SuppressWarnings("unused")
	public void setTcpNoDelay(boolean flag) throws SocketException 
	{
		sslSocket.setTcpNoDelay(flag);
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setTrafficClass}.
	 */
	@SuppressWarnings("unused")
	public void setTrafficClass(int value) throws SocketException 
	{
		sslSocket.setTrafficClass(value);
	}

	/**
	 * See the Java API for a description of {@link SSLSocket#shutdownInput}.
	 */
	@SuppressWarnings("unused")
	public void shutdownInput() throws IOException 
	{
		sslSocket.shutdownInput();
	}

	/**
	 * See the Java API for a description of {@link SSLSocket#shutdownOutput}.
	 */
	@SuppressWarnings("unused")
	public void shutdownOutput() throws IOException 
	{
		sslSocket.shutdownOutput();
	}
	
	
	/**
	 * See the Java API for a description of {@link SSLSocket#toString}.
	 */
	@SuppressWarnings("unused")
	public String toString() 
	{
		return sslSocket.toString();
	}
	
	/**
	 * See the Java API for a description of {@link SSLSocket#setPerformancePreferences}.
	 * 
	 * @param	connectionTime	Performance specifications.
	 * @param	latency			Performance specifications.
	 * @param	bandwidth		Performance specifications.
	 */
	@SuppressWarnings("unused")
	public void setPerformancePreferences(
										int connectionTime,
										int latency,
										int bandwidth) 
	{
		sslSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}


				
	/**
	 * See the Java API for a description of {@link SSLSocket#bind}.
	 */
	@SuppressWarnings("unused")
	public void bind(SocketAddress bindpoint) throws IOException 
	{
		sslSocket.bind(bindpoint);
	}

	
	/**
	 * See the Java API for a description of {@link SSLSocket#close}.
	 */
	public void close() throws IOException
	{
		sslSocket.close();
	}


	/**
	 * See the Java API for a description of {@link SSLSocket#getInputStream}.
	 */
	public InputStream getInputStream() throws IOException
	{
		// Streams are handed out only after the handshake and hostname check. On the first call a
		// failed check throws before any stream exists. Every call returns a new wrapping stream.
		if (!hostnameVerified)
			startHandshake();
		return new SMProxyInputStream (sslSocket.getInputStream());
	}


	/**
	 * See the Java API for a description of {@link SSLSocket#getOutputStream}.
	 */	
	public OutputStream getOutputStream() throws IOException
	{
		if (!hostnameVerified)
			startHandshake();
		// Every call wraps the underlying output stream anew, passing proxyWrapper along.
		return new SMProxyOutputStream (sslSocket.getOutputStream(), proxyWrapper);
	}
	
}
