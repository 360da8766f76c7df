package com.solrator.toolkit.exceptions;

/**
 * Indicates an attempt to specify an EC domain that is not a supported named EC domain.
 */
public class UnsupportedECDomainException extends java.lang.Exception {
    
    /**
     * A null domainName appears as "null" in the message.
     */
    public UnsupportedECDomainException(String domainName) {
        super("The EC domain '" + domainName + "' is not recognized as a supported named EC domain");
    }

    /**
     * The size is in bits, as the message states.
     */
    public UnsupportedECDomainException(int domainFieldSize) {
        super(
                "The EC domain with field size '" + domainFieldSize + "' (in bits) "
                + "does not correspond to a supported named EC domain");
    }

    public UnsupportedECDomainException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
