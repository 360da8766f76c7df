/*
 * Creates plain sockets and wraps each in SMProxySocketWrapper along with a proxy wrapper kept in
 * one static field that all factory instances share. Both the constructor and setDefault replace
 * that field, so building any factory changes the wrapper that later sockets from every instance
 * receive. Factories can also be ordered by the target host and port that their classes expose
 * through static methods.
 */
package com.solrator.toolkit.smproxy;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class SMProxySocketFactory extends SocketFactory implements java.util.Comparator <SocketFactory>
{

	private static SMProxyWrapper proxyWrapper;
	
	public SMProxySocketFactory(SMProxyWrapper wrapper) {
		this.proxyWrapper = wrapper;
	}

	public static synchronized SocketFactory getDefault ()
	{
	 // Builds a new factory on each call; the constructor stores the same wrapper back, so the
	 // shared field is left unchanged.
	 return new SMProxySocketFactory(proxyWrapper);
	}

	
	@Override
	public Socket createSocket() throws IOException {
		// This socket is unconnected; the caller connects it through the wrapper's connect, which
		// accepts only an InetSocketAddress.
		Socket s = new Socket();
		return new SMProxySocketWrapper(s, proxyWrapper);
	}
	
	public static void setDefault(SMProxyWrapper wrapper) {
		proxyWrapper = wrapper;
	}
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		Socket s = new Socket (host, port);
		return new SMProxySocketWrapper(s, proxyWrapper);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException 
	{
		Socket s = new Socket (host, port);
		return new SMProxySocketWrapper(s, proxyWrapper);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		Socket s = new Socket (host, port, localHost, localPort);
		return new SMProxySocketWrapper(s, proxyWrapper);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		Socket s = new Socket (address, port, localAddress, localPort);
		return new SMProxySocketWrapper(s, proxyWrapper);
	}
	
	public int compare(SocketFactory factory1, SocketFactory factory2)
	{
		// Each check passes when this factory is an instance of the other factory's class,
		// including when this is a subclass of it.
		if ((!factory1.getClass().isInstance(this)) || (!factory2.getClass().isInstance(this)))  //not the same class of SocketFactory.
			return -1;

		Method getHost1, getHost2, getPort1, getPort2;
		String host1, host2;
		Integer port1, port2;
		try
		{
			getHost1 = factory1.getClass().getMethod("getTargetHost", (Class[]) null);
			getHost2 = factory2.getClass().getMethod("getTargetHost", (Class[]) null);
			getPort1 = factory1.getClass().getMethod("getTargetPort", (Class[]) null);
			getPort2 = factory2.getClass().getMethod("getTargetPort", (Class[]) null);

			// The methods are invoked with a null receiver, so they must be static; a missing
			// method or a failing call reaches the catch and yields -1.
			host1 = (String)getHost1.invoke(null);
			host2 = (String)getHost2.invoke(null);
			port1 = (Integer)getPort1.invoke(null);
			port2 = (Integer)getPort2.invoke(null);

		}
		catch (Exception e)
		{
			return -1;
		}

		// The OR of the two results is zero only when both are zero: the same host and port give
		// 0|0 = 0, and any difference gives a non-zero value.
		return host1.compareTo(host2)|port1.compareTo(port2);
	}
	
		
}
