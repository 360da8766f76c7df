/*
 * Carries one prime candidate together with its xp value and the generator that produced it, so
 * results coming back from KeyPairTask stay tied to their owner.
 */
package com.solrator.toolkit.security.provider;

import java.math.BigInteger;

class PrimePair
{
    private BigInteger prime;
    private BigInteger xp;
    final RSAKeyPairGenerator owner;

    public PrimePair(RSAKeyPairGenerator owner, BigInteger prime,
            BigInteger xp)
    {
        this.owner = owner;
        this.prime = prime;
        this.xp = xp;
    }

    public BigInteger getXp()
    {
        return xp;
    }

    public BigInteger getPrime()
    {
        return prime;
    }
}
