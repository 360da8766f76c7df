package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;

/**
 * Defines a method that can be implemented to provide an application-defined filter to select certificates from
 * the Windows certificate store.
 */
public interface CapiCertFilter {
	/**
	 * Decides whether a certificate from the Windows certificate store is selected.
     * @param certContext The original CertContext.
     * @param store The store that contained the current CertContext.
     * @return {@code true} if the certificate should be selected, {@code false} otherwise.
	 */
	boolean acceptCertificate(CertContext certContext, CertStore store);
}
