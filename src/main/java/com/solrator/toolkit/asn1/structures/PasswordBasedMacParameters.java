/*
 * Algorithm parameters provider for the password-based MAC. engineInit with a
 * PasswordBasedMacParameterSpec copies its four values. engineGetEncoded then writes them, in the
 * order salt, one-way function, iteration count, MAC, as the byte encoding of one SEQUENCE.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class PasswordBasedMacParameters extends AlgorithmParametersSpi
{
    private OCTET_STRING salt;
    private AlgorithmIdentifier owf;
    private INTEGER iterationCount;
    private AlgorithmIdentifier mac;

    /**
     * Kept so engineGetParameterSpec can hand back the same object that was given to engineInit;
     * it is null until then.
     */
    PasswordBasedMacParameterSpec spec;

    public PasswordBasedMacParameters()
    {
    }

    public void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        try
        {
            // A null spec also fails here, because instanceof is false for null.
            if (!(paramSpec instanceof PasswordBasedMacParameterSpec))
            {
                throw new InvalidParameterSpecException("Wrong parameter spec!");
            }
            else
            {
                this.spec = (PasswordBasedMacParameterSpec)paramSpec;
                this.salt = spec.getSalt();
                this.owf = spec.getOwf();
                this.iterationCount = spec.getIterationCount();
                this.mac = spec.getMac();
            }

            // This check runs after the copy, so when it fails the fields and spec still hold the
            // partial values.
            if (this.salt == null || this.owf == null ||
                this.iterationCount == null || this.mac == null)
            {
                throw new InvalidParameterSpecException("Not all of the parameters are set!");
            }
        }
        catch(InvalidParameterSpecException e)
        {
            throw e;
        }
    }

    public void engineInit(byte[] b) throws IOException
    {
    }

    public void engineInit(byte[] b, String format) throws IOException
    {
    }

    public AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException
    {
        return this.spec;
    }

    public byte[] engineGetEncoded() throws IOException
    {
        // engineInit must have succeeded first; otherwise owf and mac are null here and calling
        // toASN1Object on them throws NullPointerException.
        SEQUENCE params = new SEQUENCE();

        params.addComponent(this.salt);
        params.addComponent(this.owf.toASN1Object());
        params.addComponent(this.iterationCount);
        params.addComponent(this.mac.toASN1Object());

        ASN1 result = null;
        try
        {
            result = new ASN1(params);
        }
        catch(CodingException ex)
        {
            // A coding error is rethrown as an IOException that carries only the message, matching
            // the exception the AlgorithmParametersSpi method declares.
            throw new IOException(ex.getMessage());
        }

        return result.toByteArray();
    }

    public byte[] engineGetEncoded(String format) throws IOException
    {
        byte result[] = {};
        return result;
    }

    public String engineToString()
    {
        return "";
    }

}
