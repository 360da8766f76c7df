package com.solrator.toolkit.x509.jsse;

public class JSSEX509KeyManagerFactorySunX509Alg extends JSSEX509KeyManagerFactory {

	/**
	 * Get the algorithm name used to create this key manager factory.
	 * Overridden from JSSEX509KeyManagerFactory with algorithm "SunX509".
	 * 
	 * @return String an algorithm name.
	 */
	@Override
	protected String getAlgorithm() {
		// This forces the "SunX509" algorithm for the non-Entrust provider lookup, ignoring the
		// security property.
		return "SunX509";
	}
}
