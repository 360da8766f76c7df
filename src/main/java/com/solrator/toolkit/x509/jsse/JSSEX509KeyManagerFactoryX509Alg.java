package com.solrator.toolkit.x509.jsse;

public class JSSEX509KeyManagerFactoryX509Alg extends JSSEX509KeyManagerFactory {

	/**
	 * Get the algorithm name used to create this key manager factory.
	 * Overridden from JSSEX509KeyManagerFactory with algorithm "X509".
	 * 
	 * @return String an algorithm name.
	 */
	@Override
	protected String getAlgorithm() {
		// This forces the "X509" algorithm for the non-Entrust provider lookup, ignoring the
		// security property.
		return "X509";
	}
}
