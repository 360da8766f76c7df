package com.solrator.toolkit.exceptions;

/**
 * Indicates that an operation could not be performed because the Entrust JCA/JCE cryptographic service provider (CSP)
 * has not been registered/installed
 */
public class EntrustProviderMissingException extends SecurityException {

    /**
     * The message is fixed; no cause or detail can be given.
     */
    public EntrustProviderMissingException() {
        super(
                "The Entrust JCA/JCE cryptographic service provider (CSP) is not installed;"
                + " the Entrust CSP is required for the operation that was attempted"
                + " (certain Toolkit functionality requires the Entrust CSP)");
    }
}
