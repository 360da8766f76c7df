/*
 * Holds the four inputs of a password-based MAC: salt, one-way function identifier, iteration
 * count and MAC identifier. The setters do no checks; PasswordBasedMacParameters.engineInit
 * rejects the spec unless all four are non-null.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;

import java.security.spec.AlgorithmParameterSpec;

public class PasswordBasedMacParameterSpec implements AlgorithmParameterSpec
{
    private OCTET_STRING salt;
    private AlgorithmIdentifier owf;
    private INTEGER iterationCount;
    private AlgorithmIdentifier mac;

    public PasswordBasedMacParameterSpec()
    {
    }

    public void setIterationCount(INTEGER count)
    {
        this.iterationCount = count;
    }

    public INTEGER getIterationCount()
    {
        return this.iterationCount;
    }

    public void setOwf(AlgorithmIdentifier owf)
    {
        this.owf = owf;
    }

    public AlgorithmIdentifier getOwf()
    {
        return this.owf;
    }

    public void setMac(AlgorithmIdentifier mac)
    {
        this.mac = mac;
    }

    public AlgorithmIdentifier getMac()
    {
        return this.mac;
    }

    public void setSalt(OCTET_STRING salt)
    {
        this.salt = salt;
    }

    public OCTET_STRING getSalt()
    {
        return this.salt;
    }
}
