/*
 * Acts as an LdapDirectory that routes every lookup either through an SMProxy-backed directory or
 * straight to the directories listed in the same ini configuration. isAvailable chooses which one
 * becomes activeDirectory, according to the ProxyOrder and to TCP probes bounded by
 * connectTimeout. getAttr and getCRLs then delegate to that choice. The choice stays fixed until
 * isAvailable is called again. If the proxy configuration cannot be built, the object falls back
 * to direct-only behaviour.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.smproxy.ProxyOrder;
import com.solrator.toolkit.smproxy.SMProxyConfig;
import com.solrator.toolkit.smproxy.SMProxyException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.x509.X509CRL;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.text.ParseException;

import javax.naming.NamingException;

public class JNDIWithSMProxy implements LdapDirectory {
	
	/**
	 * Stays null when the proxy configuration could not be built; every use outside isAvailable
	 * checks for that.
	 */
	private SMProxyDirectory		proxyDirectory		= null;
	private LdapDirectory			directDirectory		= null;
	/**
	 * Null until isAvailable first runs; afterwards holds whichever of the two directories was
	 * last selected.
	 */
	private LdapDirectory			activeDirectory		= null;
	/**
	 * Default ordering, kept when the constructor receives a null ordering.
	 */
	private ProxyOrder 				proxyOrder			= ProxyOrder.PROXYLAST;
	/**
	 * Passed to Socket.connect in isReachable, where 0 means wait without a time limit.
	 */
	private int 					connectTimeout		= 0;
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.JNDIWithSMProxy", "JNDIWithSMProxy");
	
	public JNDIWithSMProxy(String smproxyConfig, ProxyOrder ordering) throws SMProxyException, ParseException, FileNotFoundException, MalformedURLException {
		this (new IniFile(smproxyConfig), ordering);
	}
	
	public JNDIWithSMProxy(IniFile proxyConfigFile, ProxyOrder ordering) throws SMProxyException, ParseException, FileNotFoundException, MalformedURLException {
		
	    // set general properties
		if (ordering != null) {
			proxyOrder = ordering;
		}

		// configure properties related to SMProxyDirectory
		try {
			// Any exception here forces NEVERPROXY, overriding the caller's ordering, so
			// isAvailable never touches the null proxyDirectory.
			proxyDirectory		= new SMProxyDirectory(proxyConfigFile);
			
		} catch (Exception e) {
			log.trace("Proxy configuration for JNDI is missing or invalid. Setting proxy order to NEVERPROXY", e);
			proxyOrder = ProxyOrder.NEVERPROXY;
		}
		// configure properties related to JNDIDirectory
		directDirectory   	= new com.solrator.toolkit.x509.directory.MultipleDirectories(proxyConfigFile);
	
	}	
	
	@Override
	public byte[][] getAttr(String dn, String attrName) throws NamingException {
		// Selects a directory lazily on first use; the availability result is ignored, so the call
		// is delegated even when the selection reported unavailable.
		if (activeDirectory == null) {
			isAvailable();
		}
		return activeDirectory.getAttr(dn, attrName);
	}

	@Override
	public X509CRL[] getCRLs(String dn, boolean authorityRevocationList) throws NamingException, CRLException {

		if (activeDirectory == null) {
			isAvailable();
		}
		return activeDirectory.getCRLs(dn, authorityRevocationList);
	}

	@Override
	public boolean isAvailable() {

		boolean available = false;
		switch (proxyOrder) {
		case ALWAYSPROXY: {
			log.trace("ALWAYSPROXY - Only the SMProxy connection will be attempted", TraceLevel.FINER);
			activeDirectory = proxyDirectory;
			available = activeDirectory.isAvailable();
			break;
		}
		case PROXYFIRST: {
			log.trace("PROXYFIRST - SMProxy connection will be attempted first", TraceLevel.FINER);
			if (proxyDirectory.isAvailable()) {
				// The proxy is used only if it reports itself available and its URL also accepts a
				// TCP connection; failing either check sends traffic to the direct directory.
				if (isReachable(proxyDirectory.getURL(), connectTimeout)) {
					activeDirectory = proxyDirectory;
					log.trace("Proxied connection is available", TraceLevel.FINER);			
				} else {
					activeDirectory = directDirectory;
					log.trace("Proxied connection is not available. Failing over to non-proxied connection", TraceLevel.FINER);
				}
			} else {
				activeDirectory = directDirectory;
				log.trace("Proxied connection is not available. Failing over to non-proxied connection", TraceLevel.FINER);
			}
			available = activeDirectory.isAvailable();
			break;
		}
		case PROXYLAST: {
			log.trace("PROXYLAST - SMProxy connection will be attempted last", TraceLevel.FINER);
			if (directDirectory.isAvailable()) {
				// A plain JNDIDirectory exposes its URL directly, while MultipleDirectories hands
				// out its current JNDIDirectory, whose URL is probed instead.
				if (directDirectory instanceof JNDIDirectory) {
					if (isReachable(((JNDIDirectory) directDirectory).getURL(), connectTimeout)) {
						activeDirectory = directDirectory;
						log.trace("Direct connection is available",TraceLevel.FINER);
					} else {
						activeDirectory = proxyDirectory;
						log.trace("Direct connection is not available.  Failing over to proxied connection", TraceLevel.FINER);
					}
				}
				if (directDirectory instanceof com.solrator.toolkit.x509.directory.MultipleDirectories) {
					com.solrator.toolkit.x509.directory.JNDIDirectory directory = ((com.solrator.toolkit.x509.directory.MultipleDirectories) directDirectory).getDirectory();
					if (directory != null) {
						if (isReachable(directory.getURL(), connectTimeout)) {
							activeDirectory = directDirectory;
							log.trace("Direct connection is available",TraceLevel.FINER);
						} else {
							activeDirectory = proxyDirectory;
							log.trace("Direct connection is not available.  Failing over to proxied connection", TraceLevel.FINER);
						}
					} else {
						activeDirectory = proxyDirectory;
						log.trace("Direct connection is not available.  Failing over to proxied connection", TraceLevel.FINER);
					}
				}
			} else {
				activeDirectory = proxyDirectory;
				log.trace("Direct connection is not available.  Failing over to proxied connection", TraceLevel.FINER);
			}
			// The result reflects only the directory that was just chosen; the other one is not
			// tried if this call returns false.
			available = activeDirectory.isAvailable();
			break;
		}
		case NEVERPROXY: {
			log.trace("NEVERPROXY - Only the direct connection will be attempted", TraceLevel.FINER);
			activeDirectory = directDirectory;
			available = activeDirectory.isAvailable();
			break;
		}
		default: {
			log.trace("Invalid proxy order value", TraceLevel.FINER);
			break;
		}
		}
		
		return available;
	}

	@Override
	public void setClientCredentials(X509Certificate ssaCert, X509Certificate xCert, PrivateKey key) {
		// Credentials go to both directories, so a later switch of activeDirectory keeps client
		// authentication.
		if (proxyDirectory != null) {
			proxyDirectory.setClientCredentials(ssaCert, xCert, key);
		}
		directDirectory.setClientCredentials(ssaCert, xCert, key);
				
	}
	
	/**
	 * Checks whether a TCP connection to the host of the given URL can be opened within the timeout.
	 * ldap URLs default to port 389; other URLs use their protocol's default port.
	 */
	private boolean isReachable(String url, int timeout) {
		
			// Try-with-resources closes the probe socket on both success and failure, so probing
			// leaves no open connection.
			try (Socket sock = new Socket();){
				int port;
				String hostname;
				URI ldapUri = new URI(url);
				// ldap URLs are parsed with URI because java.net.URL has no built-in ldap handler;
				// for example, an ldap URL without a port probes 389, and an https URL without a
				// port probes 443 through getDefaultPort.
				if (ldapUri.getScheme().equalsIgnoreCase("ldap")) {
					hostname = ldapUri.getHost();
					port = ldapUri.getPort() != -1?ldapUri.getPort():389;
				} else {
					URL aUrl = new URL(url);
					hostname = aUrl.getHost();
					port = aUrl.getPort()!=-1?aUrl.getPort():aUrl.getDefaultPort();
				}

				sock.connect(new InetSocketAddress(hostname, port), timeout);
				return true;
			} catch (Exception e) {
				return false;
			}
			
	}
	
	LdapDirectory getActiveDirectory() {
		return activeDirectory;
	}
	
	SMProxyConfig getProxyConfig() {
		return proxyDirectory.getSMProxyConfig();
	}

	public void setSMProxyConfig(SMProxyConfig config) throws SMProxyException {
	    if (proxyDirectory != null)
	    proxyDirectory.setSMProxyConfig(config);
    }	

	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	/**
	 * The timeout bounds the reachability probes and is also forwarded to the proxy directory; the
	 * direct directory does not receive it.
	 */
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
		if (proxyDirectory != null) {
			proxyDirectory.setConnectionTimeout(timeout);
		}
	}
}
