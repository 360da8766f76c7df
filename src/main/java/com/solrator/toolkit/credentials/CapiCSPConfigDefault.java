package com.solrator.toolkit.credentials;

/**
 * Provides default Cryptographic Service Provider (CSP) configuration information for CAPI
 * credentials.
 */
public class CapiCSPConfigDefault extends CapiCSPConfigESP {

    /**
     * Constructor.
     * @param defaultCsp The name of the default CSP to use for non-smart-card certificates.
     */
    public CapiCSPConfigDefault(String defaultCsp) {
		super(defaultCsp);
	}

	/**
	 * Determines the Smart Card CSP to use based on the specified SCC name. When the list is non-empty,
	 * the first CSP is used.
	 * @param sccName SCC name.
	 * @param availableSmartCardCSPs A list of the Smart Card CSPs available on the system.
	 * @return A smart card CSP to use for creating a key for the specified Smart Card.
	 * Null will be returned if {@code availableSmartCardCSPs} is empty.
	 */
	@Override
	public String getAnySCCSPSelection(String sccName, String[] availableSmartCardCSPs) {
	    // An empty list yields null; a null array throws NullPointerException.
	    String anySCCSPName = null;
	    if (availableSmartCardCSPs.length > 0) {
	        anySCCSPName = availableSmartCardCSPs[0];
	    }

		return anySCCSPName;
	}
}
