package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.util.Version;

/**
 * Indicates that the use of the "very strong" cryptography algorithms has not been permitted for this JVM (specifically
 * the JCE Unlimited Strength Jurisdiction Policy files has not been installed)
 */
public class VeryStrongCryptoNotPermittedException extends SecurityException {

    /**
     * Version.JAVA_ENV_INFO is added to the message to identify the JVM that rejected the
     * algorithm.
     */
    public VeryStrongCryptoNotPermittedException(String algorithm) {
        super("The JCE Unlimited Strength Jurisdiction Policy files have not been installed; '" + algorithm
                + "' is not being permitted by the JCE " + "(" + Version.JAVA_ENV_INFO + ")");
    }
}
