/*
 * Wraps a failed lookup of an algorithm the provider is meant to support as a SecurityException.
 * The message names the algorithm, and the lookup exception is kept as the cause.
 */
package com.solrator.toolkit.exceptions;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Indicates that no implementation could be found for an algorithm the provider is supposed to support
 */
public class EntrustProviderTamperedException extends SecurityException {

    public EntrustProviderTamperedException(String algorithm, final NoSuchAlgorithmException e) {
        super("The Entrust JCA/JCE cryptographic service provider has been tampered with: "
                + "An implementation for a supported " + algorithm + " algorithm could not be found", e);
    }

    /**
     * Builds the same message as the other constructor; only the cause type differs, so either a
     * missing-algorithm or a missing-padding failure can be passed. A null algorithm appears as
     * "null" in the text.
     */
    public EntrustProviderTamperedException(String algorithm, final NoSuchPaddingException e) {
        super("The Entrust JCA/JCE cryptographic service provider has been tampered with: "
                + "An implementation for a supported " + algorithm + " algorithm could not be found", e);
    }
}
