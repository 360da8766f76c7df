package com.solrator.toolkit.x509.jsse;

public class JSSEX509KeyManagerFactoryIbmX509Alg extends JSSEX509KeyManagerFactory {

	/**
	 * Get the algorithm name used to create this key manager factory.
	 * Overridden from JSSEX509KeyManagerFactory with algorithm "IbmX509".
	 * 
	 * @return String an algorithm name.
	 */
	@Override
	protected String getAlgorithm() {
		// This forces the "IbmX509" algorithm for the non-Entrust provider lookup, ignoring the
		// security property.
		return "IbmX509";
	}
}
