package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * A CSP configuration whose choice among the smart card CSPs available is made by
 * {@link #getAnySCCSPSelection(String, String[])}, which throws no exception.
 */
public abstract class CapiCSPConfigESP extends CapiCSPConfig {

    /**
     * @param defaultCsp the name of the default (non smart card) CSP, or null for the system's
     */
    public CapiCSPConfigESP(String defaultCsp) {
        super(defaultCsp, false);
    }

    /**
     * Chooses the smart card CSP to use from the available ones, or null for none.
     */
    public abstract String getAnySCCSPSelection(String sccName, String[] availableSmartCardCSPs);

    @Override
    public String getAnySCCSPName(String sccName, String[] availableSmartCardCSPs) throws CapiException {
        // The selection declares no CapiException, so this override never throws one of its own.
        return getAnySCCSPSelection(sccName, availableSmartCardCSPs);
    }
}
