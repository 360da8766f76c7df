package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * Wraps a plain Socket, delegating to it and wrapping its streams. Unlike the SSL wrapper it
 * performs no handshake or hostname check.
 */
public final class SMProxySocketWrapper extends Socket
{

	/**
	 * Underlying socket object.  This SMProxySocketWrapper is forwarding methods to this object.
	 * 
	 */
	private Socket socket;

	/**
	 * The SMProxyWrapper for getting the Socket OutputStream.
	 */
	private SMProxyWrapper proxyWrapper;
	
	/**
	 * The SMProxyInputStream.
	 */
	private SMProxyInputStream inputStream;
	
	/**
	 * Determines how DNS lookups are handled.  If not set, the value is read from the property.
	 *
	 */
	private EntrustSSLSocketFactory.InetHandling inetAddressHandling;
	
	/** 
	 * Creates a new wrapper around the given socket.
	 * @param s
	 * 
	 */
	public SMProxySocketWrapper(final Socket s, final SMProxyWrapper proxyWrapper) {
		// Stored as given; the socket may be connected or not, depending on which factory method
		// created it.
		socket = s; 
		this.proxyWrapper = proxyWrapper;
	}

	/**
	 * Set whether reverse DNS lookups are permitted or not.
	 *
	 */
	public void setInetAddressHandling (final EntrustSSLSocketFactory.InetHandling inetAddressHandling)
	{
		// Null means getInetAddressHandling reads the property. Unlike the SSL wrapper, this field
		// starts out null.
		this.inetAddressHandling=inetAddressHandling; 
	}

	/**
	 * Determine whether reverse DNS lookups (using InetAddress) are permitted or not.
	 * 
	 * If no handling has been set, the value is read from the property. 
	 */
	public EntrustSSLSocketFactory.InetHandling getInetAddressHandling () throws IOException
	{
		// With no handling set, the property value is returned on each call and is never stored in
		// the field.
		if (inetAddressHandling==null)
		{
			try
			{
				return EntrustSSLSocketFactory.readInetHandlingProperty();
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
	 * Connects the underlying socket to the given endpoint.
	 *
	 * @throws IOException if the endpoint is not an InetSocketAddress or the connection fails.
	 */
	public void connect (
	final SocketAddress endPoint,
	final int desiredTimeout
	) throws IOException 
	{
		// Only InetSocketAddress is accepted. There is no already-connected check, so a second
		// call goes straight to socket.connect.
		if (endPoint instanceof InetSocketAddress) 
		{
			InetSocketAddress s =(InetSocketAddress)endPoint;

			InetAddress inet=s.getAddress();
			socket.connect(endPoint,desiredTimeout);
			
		}
		else
		{
			throw new IOException ("The SockeAddress must be an instance of an InetSocketAddress" );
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
	 * See the Java API for a description of Socket.getChannel()
	 */
	@SuppressWarnings("unused")
	public SocketChannel getChannel() 
	{
				return socket.getChannel();
	}

	/**
	 * See the Java API for a description of Socket.getInetAddress()
	 */
	@SuppressWarnings("unused")
	public InetAddress getInetAddress() 
	{
			return socket.getInetAddress();
	}


	
	/**
	 * See the Java API for a description of Socket.getKeepAlive()
	 */
	@SuppressWarnings("unused")
	public boolean getKeepAlive() throws SocketException 
	{
		return socket.getKeepAlive();
	}

	/**
	 * See the Java API for a description of Socket.getLocalAddress()
	 */
	@SuppressWarnings("unused")
	public InetAddress getLocalAddress() 
	{
		return socket.getLocalAddress();
	}

	/**
	 * See the Java API for a description of Socket.getLocalPort()
	 */
	@SuppressWarnings("unused")
	public int getLocalPort() 
	{
		return socket.getLocalPort();
	}

	/**
	 * See the Java API for a description of Socket.getLocalSocketAddress()
	 */	
	@SuppressWarnings("unused")
	public SocketAddress getLocalSocketAddress() 
	{
		return socket.getLocalSocketAddress();
	}



	/**
	 * See the Java API for a description of Socket.getOOBInline()
	 */
	@SuppressWarnings("unused")
	public boolean getOOBInline() throws SocketException
	{
		return socket.getOOBInline();	

	}


	/**
	 * See the Java API for a description of Socket.getPort()
	 */
	@SuppressWarnings("unused")
	public int getPort()
	{
		return socket.getPort();
	}




	/**
	 * See the Java API for a description of Socket.getReceiveBufferSize()
	 */
	@SuppressWarnings("unused")
	public int getReceiveBufferSize() throws SocketException
	{
		return socket.getReceiveBufferSize();
	}


	/**
	 * See the Java API for a description of Socket.getRemoteSocketAddress()
	 */
	@SuppressWarnings("unused")
	public SocketAddress getRemoteSocketAddress() 
	{
		return socket.getRemoteSocketAddress();
	}



	/**
	 * See the Java API for a description of Socket.getReuseAddress()
	 */
	@SuppressWarnings("unused")
	public boolean getReuseAddress() throws SocketException
	{
		return socket.getReuseAddress();	
	}

	/**
	 * See the Java API for a description of Socket.getSendBufferSize()
	 */
	@SuppressWarnings("unused")
	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	/**
	 * See the Java API for a description of Socket.getSoLinger()
	 */
	@SuppressWarnings("unused")
	public int getSoLinger() throws SocketException 
	{
		return socket.getSoLinger();
	}

	/**
	 * See the Java API for a description of Socket.getSoTimeout()
	 */
	@SuppressWarnings("unused")
	public int getSoTimeout() throws SocketException 
	{
		return socket.getSoTimeout();
	}



	/**
	 * See the Java API for a description of Socket.getTcpNoDelay()
	 */
	@SuppressWarnings("unused")
	public boolean getTcpNoDelay() throws SocketException
	{
		return socket.getTcpNoDelay();
	}
	

	/**
	 * See the Java API for a description of Socket.getTrafficClass()
	 */
	@SuppressWarnings("unused")
	public int getTrafficClass() throws SocketException 
	{
		return socket.getTrafficClass();
	}


	/**
	 * See the Java API for a description of Socket.isBound()
	 */
	@SuppressWarnings("unused")
	public boolean isBound()
	{
		return socket.isBound();
	}

	/**
	 * See the Java API for a description of Socket.isClosed()
	 */
	@SuppressWarnings("unused")
	public boolean isClosed() 
	{
		return socket.isClosed();
	}

	/**
	 * See the Java API for a description of Socket.isConnected()
	 */
	@SuppressWarnings("unused")
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	/**
	 * See the Java API for a description of Socket.isInputShutdown()
	 */
	@SuppressWarnings("unused")
	public boolean isInputShutdown() 
	{
		return socket.isInputShutdown();
	}

	/**
	 * See the Java API for a description of Socket.isOutputShutdown()
	 */
	@SuppressWarnings("unused")
	public boolean isOutputShutdown()
	{
		return socket.isOutputShutdown();
	}




	/**
	 * See the Java API for a description of Socket.sendUrgentData()
	 */
	@SuppressWarnings("unused")
	public void sendUrgentData(int data)
	throws IOException
	{
		socket.sendUrgentData(data);
	}

	/**
	 * See the Java API for a description of Socket.setKeepAlive(boolean)
	 */
	@SuppressWarnings("unused")
	public void setKeepAlive(boolean flag) throws SocketException 
	{
		socket.setKeepAlive(flag);
	}
	
	/**
	 * See the Java API for a description of Socket.setOOBInline(boolean)
	 */
	@SuppressWarnings("unused")
	public void setOOBInline(boolean flag) throws SocketException
	{
		socket.setOOBInline(flag);
	}

	/**
	 * See the Java API for a description of Socket.setReceiveBufferSize()
	 */
	@SuppressWarnings("unused")
	public void setReceiveBufferSize(int size) throws SocketException 
	{
		socket.setReceiveBufferSize(size);
	}

	/**
	 * See the Java API for a description of Socket.setReuseAddress()
	 */
	@SuppressWarnings("unused")
	public void setReuseAddress (boolean flag)
	throws SocketException
	{
		socket.setReuseAddress(flag);
	}


	/**
	 * See the Java API for a description of Socket.setSendBufferSize()
	 */
	@SuppressWarnings("unused")
	public void setSendBufferSize(int size) throws SocketException 
	{
		socket.setSendBufferSize(size);	
	}


	/**
	 * See the Java API for a description of Socket.setSoLinger()
	 */
	@SuppressWarnings("unused")
	public void setSoLinger (boolean on, int timeout)
	throws SocketException
	{
		socket.setSoLinger(on,timeout);
	}

	/**
	 * See the Java API for a description of Socket.setSoTimeout()
	 */

	@SuppressWarnings("unused")
	public void setSoTimeout(int timeout) throws SocketException
	{
		socket.setSoTimeout(timeout);
	}


	/**
	 * See the Java API for a description of Socket.setTcpNoDelay()
	 */
	@SuppressWarnings("unused")
	public void setTcpNoDelay(boolean flag) throws SocketException 
	{
		socket.setTcpNoDelay(flag);
    }
	/**
	 * See the Java API for a description of Socket.setTrafficClass()
	 */
	@SuppressWarnings("unused")
	public void setTrafficClass(int value) throws SocketException
	{
			socket.setTrafficClass(value);
	}


	/**
	 * See the Java API for a description of Socket.shutdownInput()
	 */
	@SuppressWarnings("unused")
	public void shutdownInput() throws IOException
	{
		socket.shutdownInput();
	}


	/**
	 * See the Java API for a description of Socket.shutdownOutput()
	 */
	@SuppressWarnings("unused")
	public void shutdownOutput() throws IOException
	{
		socket.shutdownOutput();
	}

	/**
	 * See the Java API for a description of Socket.toString()
	 */
	@SuppressWarnings("unused")
	public String toString() 
	{
		return socket.toString();
	}

	/**
	 * See the Java API for a description of Socket.setPerformancePreferences()
	 */
	@SuppressWarnings("unused")
	public void setPerformancePreferences(
		int connectionTime, 
		int latency, 
		int bandwidth)
	{
			socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}




		




		/**
	 * See the Java API for a description of Socket.bind()
	 */
	@SuppressWarnings("unused")
	public void bind(SocketAddress bindpoint) throws IOException 
	{
		socket.bind(bindpoint);
	}

	/**
	 * See the Java API for a description of Socket.close()
	 */
	public void close( ) throws IOException
	{
		// Closes the underlying socket; the cached input stream wrapper is kept.
		socket.close();
	}


	/**
	 * See the Java API for a description of Socket.getInputStream()
	 */
	public InputStream getInputStream() throws IOException
	{
		try 
		{
			//Wrap the input stream once and reuse it.
			if (inputStream == null)
				inputStream = new SMProxyInputStream(socket.getInputStream());
		}
		catch (IOException ex)
		{
			throw ex;
		}
				
		return inputStream;
	}


	public OutputStream getOutputStream() throws IOException
	{
		new SMProxyOutputStream (socket.getOutputStream(), proxyWrapper);
		// Unlike the input stream, the output stream is not cached. Each call returns a fresh
		// wrapper that carries proxyWrapper.
		return new SMProxyOutputStream (socket.getOutputStream(), proxyWrapper);
	}
	
}
