package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * 
 * Singleton that contains a trust manager and a key manager used by the SMProxy.
 * 
 * The singleton also functions as a LogoutListener.
 *
 */
public class SMProxyTrustStoreSingleton
implements LogoutListener 

{
	static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.smproxy.SMProxyTrustStoreSingleton", "SMProxyTrustStoreSingleton");

	/**
	 * Singleton reference.
	 * 
	 */
	private static SMProxyTrustStoreSingleton instance =new SMProxyTrustStoreSingleton();

	/**
	 * Collection of certificates held in the trust store
	 */
	private ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

	/**
	 * The trust manager.
	 * 
	 */
	private JSSEX509TrustManager trustManager;
	
	/**
	 * The key manager.
	 * 
	 */
	private JSSEX509KeyManager keyManager;

	/**
	 * Private, so the only instance is the one returned by getSMProxyTrustStoreSingleton.
	 */
	private SMProxyTrustStoreSingleton ()
	{

	}

	/**
	 * Adds the certificate to the in memory trust store.
	 * 
	 * 
	 */
	public synchronized boolean addCertificate(X509Certificate certificate) {
		if(certificate == null)
		{
			return false;
		}
		// Duplicates are found with equals. A duplicate returns false and keeps the cached trust
		// manager.
		if(certificates.contains(certificate)) 
		{
			return false;
		}
		// Any change to the list drops the cached trust manager, so the next getTrustManager call
		// rebuilds it from the current certificates.
		trustManager = null;
		return certificates.add(certificate);
	}
	/**
	 * Removes the certificate from the in memory trust store.
	 * 
	 * 
	 */
	public synchronized boolean removeCertificate(X509Certificate certificate) {
		if(certificate == null)
		{
			return false;
		}
			boolean removed = certificates.remove(certificate);
			// The cache is dropped only if the certificate was actually present.
			if(removed)
			{
				trustManager = null;
			}
			return removed; 
	}
	/**
	 * Add multiple certificates 
	 * @param certificates
	 */
	public synchronized void addCertificates(X509Certificate[] certificates){
		if (certificates== null)
			return ;
		X509Certificate cert = null;
		// Null and duplicate entries are skipped by addCertificate without stopping the loop.
		for (int i =0 ; i< certificates.length; i++){
			cert = certificates[i];
			addCertificate (cert);
		}
		
	}

	/**
	 * Returns the trust store singleton.
	 * 
	 * 
	 * @return {@link SMProxyTrustStoreSingleton}
	 */
	public static SMProxyTrustStoreSingleton getSMProxyTrustStoreSingleton()
	{
		return instance;
	}

	/**
	 * Returns the trust store certificates.
	 * 
	 * 
	 * @return the certificates held in the trust store
	 */


	public synchronized X509Certificate[] getSMProxyTrustStoreCerts()
	{
		// Returns a new array, so changes to it do not reach the store.
		return certificates.toArray(new X509Certificate[0]);
	}

	/**
	 * clears the trust store, and renders the trust manager to be null which should be reset later
	 * when getTrustManager() method is called
	 */
	public synchronized void clearTrustStore() 
	{
		certificates.clear();
		trustManager = null;
	}


	/**
	 * Returns the trust manager, creating it from the trust store certificates if needed.
	 * 
	 * 
	 * @return {@link JSSEX509TrustManager}
	 */
	public JSSEX509TrustManager getTrustManager()
	{
		// Built lazily from the certificates. With an empty store this returns null unless a
		// manager was set through setTrustManager. A set manager stays until the list changes, the
		// store is cleared, or logout runs.
		if(trustManager == null && !certificates.isEmpty())
		{
			X509Certificate array[] = new X509Certificate[certificates.size()];
			X509Certificate caInserted[] = certificates.toArray(array);
			trustManager = new JSSEX509TrustManager(caInserted, null);
		}
		return trustManager;
	}


	/**
	 * Sets the trust manager.
	 * 
	 * 
	 */
	public void setTrustManager(JSSEX509TrustManager trustManager)
	{
		this.trustManager = trustManager;
	}

	/**
	 * Returns the key manager.
	 * 
	 * 
	 * @return {@link JSSEX509KeyManager}
	 */
	public JSSEX509KeyManager getKeyManager()
	{
		return keyManager;
	}

	/**
	 * Sets the key manager.
	 * 
	 * 
	 */
	public void setKeyManager(JSSEX509KeyManager keyManager)
	{
		this.keyManager = keyManager;
	}
	
	/**
	 * See {@link LogoutListener#logout}.
	 */
	@SuppressWarnings("unused") 
	public void logout()//Unset the trust manager and the key manager.
	{
		// The certificates survive logout, so the next getTrustManager call rebuilds from them.
		// The key manager stays null until it is set again.
		trustManager = null;
		keyManager = null;
	}

}
