/*
 * Keeps a shared, duplicate-free list of trusted certificates. EntrustSSLSocketFactory.getDefault
 * copies this list into a new LDAPSTrustManager. All access to the list is synchronized on the
 * store object.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Shared store of trusted certificates from which the default LDAPSTrustManager
 * of EntrustSSLSocketFactory is built.
 * 
 */
public class LDAPSTrustStoreSingleton {
	
	static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.LDAPSTrustStoreSingleton", "LDAPSTrustStoreSingleton");
	private static LDAPSTrustStoreSingleton instance = new LDAPSTrustStoreSingleton();
	private ArrayList certificates;
	
	/**
	 * Each store built here is separate; getDefault reads only the shared instance.
	 */
	public LDAPSTrustStoreSingleton() {
		certificates = new ArrayList();
	}
	
	/**
	 * Nulls are rejected, and duplicates are detected with equals; both cases return false without
	 * changing the list.
	 */
	public synchronized boolean addCertificate(X509Certificate target) {
		if (target == null)
			return false;
		if (certificates.contains(target))
			return false;
		return certificates.add(target);
	}
	
	public synchronized boolean removeCertificate(X509Certificate target) {
		if (target == null)
			return false;
		return certificates.remove(target);
	}
	
	/**
	 * Null elements are skipped one by one through addCertificate.
	 */
	public synchronized void addCertificates(X509Certificate [] target) {
		if (target == null)
			return;
		for (int i=0; i < target.length; i++) {
			addCertificate(target[i]);
		}
	}
	
	public static LDAPSTrustStoreSingleton getLDAPSTrustStoreSingleton() {
		return instance;
	}
	
	/**
	 * Returns a fresh array, so changes made later do not reach trust managers that are already
	 * built; an empty store gives a zero-length array.
	 */
	public synchronized X509Certificate[] getLDAPSTrustStoreCerts() {
		X509Certificate [] result = null;
		result = (X509Certificate []) certificates.toArray(new X509Certificate[0]);
		return result;
	}
	
	public synchronized void clearTrustStore() {
		certificates.clear();
	}
}
