/*
 * Wraps one call to the owner's generatePrimeCandidate so it can run on its own thread. getResult
 * stays null until run finishes.
 */
package com.solrator.toolkit.security.provider;

class KeyPairTask implements java.lang.Runnable
{
    PrimePair result;
    final RSAKeyPairGenerator owner;

    KeyPairTask(RSAKeyPairGenerator owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        result = owner.generatePrimeCandidate();
    }

    PrimePair getResult()
    {
        return result;
    }
}
