package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * Provides access to configuration information for CAPI Cryptographic Service Providers (CSPs).
 */
public abstract class CapiCSPConfig {
    /** The name of the default CSP to use for non-smart-card certificates.  Can be {@code null}.  */
	private String defaultCsp;

	/**
	 * Set to {@code true} to indicate that any smart card CSP can be used with an update
	 * of a smart card certificate.
	 */
	private boolean requestAnySCCSPOnUpdate = false;

	/**
	 * Set to true to indicate that a writer operation should fail if get previous CSP on update fails.
	 */
	private boolean failOnGetPreviousCSPFailure = false;

	/**
	 * Constructor.  Uses the default value  of {@code false} for {@code failOnGetPreviousCSPFailure}.
	 * @param defaultCsp The name of the default CSP to use for non-smart-card certificates.
	 * @param requestAnySCCSPOnUpdate Set to {@code true} to indicate that any smart card CSP can be used with an update
	 * of a smart card certificate.
	 */
	public CapiCSPConfig(String defaultCsp, boolean requestAnySCCSPOnUpdate) {
		// Keeps failOnGetPreviousCSPFailure false by default.
		this(defaultCsp, requestAnySCCSPOnUpdate, false);
	}

	/**
	 * Constructor.
	 * @param defaultCsp The name of the default CSP to use for non-smart-card certificates.
	 * @param requestAnySCCSPOnUpdate Set to {@code true} to indicate that any smart card CSP can be used with an update
	 * of a smart card certificate.
	 * @param failOnGetPreviousCSPFailure Set to {@code true} to indicate that a writer operation should fail if
	 * get previous CSP on update fails.
	 */
	public CapiCSPConfig(String defaultCsp, boolean requestAnySCCSPOnUpdate, boolean failOnGetPreviousCSPFailure) {
		this.defaultCsp = defaultCsp;
		this.requestAnySCCSPOnUpdate = requestAnySCCSPOnUpdate;
		this.failOnGetPreviousCSPFailure = failOnGetPreviousCSPFailure;
	}

	/**
	 * Determines the Smart Card CSP to use based on the specified SCC name.
	 * @param sccName SCC name.
	 * @param availableSmartCardCSPs A list of the smart card CSP names available on the system.
	 * @return A smart card CSP name to use for creating a key for the specified Smart Card.
	 */
	public abstract String getAnySCCSPName(String sccName, String[] availableSmartCardCSPs) throws CapiException;

	/**
	 * Gets the name of the default CSP to use for non-smart-card certificates.
	 * @return The name of the default CSP to use for non-smart-card certificates.
	 */
	public String getDefaultCSP() throws CapiException {
		// May return null when no default CSP was configured.
		return defaultCsp;
	}

	/**
	 * Determines if any smart card CSP should be used when updating a smart card certificate.
	 * @return {@code true} if any smart card CSP can be used when updating a smart card certificate.
	 */
	public boolean getRequestAnySCCSPOnUpdate() {
		return requestAnySCCSPOnUpdate;
	}

	/**
	 * Determines if a writer operation should fail if the call to get the name of the CSP used by the previous
	 * certificate fails.
	 * @return {@code true} if a writer operation should be aborted if the call to get the name of the CSP used by the previous
	 * certificate fails.
	 */
	public boolean getFailOnGetPreviousCSPFailure() {
		return failOnGetPreviousCSPFailure;
	}
}
