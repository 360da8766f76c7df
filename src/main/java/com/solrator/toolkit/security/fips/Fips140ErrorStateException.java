package com.solrator.toolkit.security.fips;

/**
 * ErrorStateException defines a security exception thrown when an internal error occurs in the cryptographic module.
 */
public class Fips140ErrorStateException
    extends SecurityException
{
    /**
     * Package-private, so only this package can throw it. It is unchecked, being a
     * SecurityException.
     */
    Fips140ErrorStateException(String s)
    {
        super(s);
    }
}
