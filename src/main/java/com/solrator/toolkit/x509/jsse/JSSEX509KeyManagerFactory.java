/*
 * Key manager factory SPI that chooses its key manager by the kind of keystore. An Entrust
 * keystore, recognised by class or by type name, gets a JSSEX509KeyManager built straight from it.
 * Any other keystore, including null, is handed to the first registered non-Entrust, non-IAIK
 * provider that offers a KeyManagerFactory for the algorithm from getAlgorithm(). engineInit must
 * run before engineGetKeyManagers, which wraps the single stored manager in a one-element array.
 * Subclasses fix the algorithm by overriding getAlgorithm().
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class JSSEX509KeyManagerFactory extends KeyManagerFactorySpi {
	/**
	 * Set by engineInit and returned by engineGetKeyManagers; for a delegated factory, only its
	 * first manager is kept.
	 */
	private KeyManager keyManager = null;

	static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
			"com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory", "JSSEX509KeyManagerFactory");

	@Override
	protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// if the keystore is an Entrust keystore, use this class.
		if ((ks != null) && ((ks instanceof EntrustKeyStore) || ks.getType().equalsIgnoreCase("Entrust"))) {
			if (traceLog.isFinestTraceEnabled()) {
				traceLog.trace("JSSEX509KeyManagerFactory invoked with an Entrust keystore. KeyStore Type: "
						+ ks.getType() + ", KeyStore Provider Name: " + ks.getProvider().getName(), TraceLevel.FINEST);
			}
			// The caller's password is passed through, and a KeyStoreException from building the
			// manager reaches the caller unchanged.
			keyManager = new JSSEX509KeyManager(ks, password);
		} else {
			// Providers are scanned in preference order and the first match wins. For example, if
			// the list is Entrust, P1, P2 and only P2 offers the service, Entrust is skipped by
			// name, P1 is logged as unsupported, and P2's manager is used.
			Provider[] providerList = Security.getProviders();
			// Computed once per init and used both for the service lookup and for getInstance, so
			// an overriding subclass controls both.
			String defaultName = getAlgorithm();

			if (traceLog.isFinerTraceEnabled()) {
				if (ks != null) {
					traceLog.trace(
							"JSSEX509KeyManagerFactory invoked with a non-Entrust keystore. Keystore Type: " + ks.getType()
									+ ", Keystore Provider Name: " + ks.getProvider().getName() + ", Algorithm: "
									+ defaultName, TraceLevel.FINER);
				}
				traceLog.trace(
						"Determining the first non-Entrust provider which supports the KeyManagerFactory service for algorithm "
								+ defaultName, TraceLevel.FINER);
			}
			// For the first non-Entrust provider which supports the
			// KeyManagerFactory service for the
			// user's algorithm:
			// Use an instance of KeyManagerFactory with the user's
			// algorithm and keystore.
			for (int i = 0; i < providerList.length; i++) {
				String providerName = providerList[i].getName();

				// Names are matched case-insensitively, so only other providers' factories are
				// considered.
				if (providerName.equalsIgnoreCase("Entrust_JSSE") || providerName.equalsIgnoreCase("Entrust")
						|| providerName.equalsIgnoreCase("IAIK_JSSE")) {

					// Entrust and IAIK providers are skipped.
					if (traceLog.isFinerTraceEnabled()) {
						traceLog.trace("Skipping over provider: " + providerName);
					}
					continue;
				}

				// This only checks that the service is registered; the factory is still
				// initialised and its manager list checked below.
				if (providerList[i].getService("KeyManagerFactory", defaultName) != null) {
					try {
						if (traceLog.isFinerTraceEnabled()) {
							traceLog.trace("Provider " + i + " " + providerList[i].getName()
									+ " supports the KeyManagerFactory service for algorithm " + defaultName,
									TraceLevel.FINER);
						}
						// Instantiate a KeyManagerFactory for this user
						// algorithm and init() it.
						// This extra initialization is needed because we are
						// going to extract a KeyManager from it.
						KeyManagerFactory myKSFKMF = KeyManagerFactory.getInstance(defaultName, providerList[i].getName());
						// Initialising with the caller's keystore and password loads the keys; any
						// exception from init propagates out of engineInit.
						myKSFKMF.init(ks, password);
						// A registered provider that yields no key managers is passed over, and
						// the search continues with the next provider.
						if (myKSFKMF.getKeyManagers().length <= 0) {
							traceLog.trace("KeyManagerFactory for provider " + myKSFKMF.getProvider().getName()
									+ " does not have any key managers for algorithm " + defaultName
									+ ", but is a registered provider for this algorithm.");
							continue;
						}
						// Only the first key manager is kept, and returning here ends the search.
						keyManager = myKSFKMF.getKeyManagers()[0];
						return;
					} catch (NoSuchProviderException e) {
						// NoSuchProviderException is not declared by engineInit, so it is rethrown
						// wrapped in a KeyStoreException.
						throw new KeyStoreException(e);
					}
				}
				if (traceLog.isFinerTraceEnabled()) {
					traceLog.trace("Provider " + i + " " + providerList[i].getName()
							+ " does not support the KeyManagerFactory service for algorithm " + defaultName,
							TraceLevel.FINER);
				}
			}
			// Reached when no eligible provider both supports the algorithm and yields a key
			// manager.
			throw new NoSuchAlgorithmException("Algorithm not supported: " + defaultName);
		}
	}

	@Override
	protected KeyManager[] engineGetKeyManagers() {
		// Before a successful engineInit, this array holds one null element.
		return new KeyManager[] { keyManager };
	}

	@Override
	protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
		throw new RuntimeException("Not implemented.");
	}

	/**
	 * Get the algorithm name used to create this key manager factory. Can be
	 * overridden.
	 * 
	 * @return String an algorithm name.
	 */
	protected String getAlgorithm() {
		String defaultAlgorithm;

		// The security property ssl.KeyManagerFactory.algorithm takes precedence; the JDK default
		// algorithm applies only when it is unset.
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if (algorithm != null) {
			defaultAlgorithm = algorithm;
			if (traceLog.isFineTraceEnabled()) {
				traceLog.trace(
						"JSSEX509KeyManagerFactory algorithm not specified. KeyManagerFactory default algorithm from system property will be used: "
								+ defaultAlgorithm, TraceLevel.FINE);
			}
		} else {
			if (traceLog.isFineTraceEnabled()) {
				traceLog.trace(
						"JSSEX509KeyManagerFactory algorithm not specified. KeyManagerFactory default algorithm will be used: "
								+ KeyManagerFactory.getDefaultAlgorithm(), TraceLevel.FINE);
			}
			defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		}
		return defaultAlgorithm;
	}
}
