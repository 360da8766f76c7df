package com.solrator.toolkit.security.crypto.ec;

/**
 * Indicates the stated format of EC domain parameters.
 */
public enum EcParameterFormat {

    /**
     * Explicitly stated curve parameters.
     */
    specified,
    /**
     * A named curve in place of explicitly stated values.
     */
    named,
    /**
     * Domain parameters inherited from the CA.
     */
    implicitCA
}
