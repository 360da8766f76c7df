package com.solrator.toolkit.security.fips;

import java.security.SecureRandom;

/**
 * A <b>SecureRandom</b> backed by a <b>SeededEntropySource</b> built
 * from a caller-supplied seed.
 */
final class FipsSecureRandom
    extends SecureRandom
{
    /**
     * Creates a secure random generator seeded with the given bytes.
     *
     * @param seed the seed bytes
     */
    public FipsSecureRandom( byte[] seed )
    {
        // The seeded source backs every call, and the provider is null, so getProvider returns
        // null.
        super( new SeededEntropySource( seed ), null );
    }


    private static final long serialVersionUID = 0L;

}
