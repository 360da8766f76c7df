/*
 * Holds either a UTCTime or a GeneralizedTime, set through the two overloaded setters. It returns
 * the held object itself as its ASN.1 form, so no SEQUENCE is built around it.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;

public class Time implements ASN1Type
{
    private ASN1Object time;
    
    private SEQUENCE encoded;
    
    private boolean modified;
    
    public Time()
    {
    }
    
    public void decode(ASN1Object asn1) throws CodingException
    {
    }
    
    public ASN1Object toASN1Object() throws CodingException
    {
        // With no time set, a NullPointerException is thrown instead of a CodingException.
        if (this.time != null)
        {
            return this.time;
        }
        else
        {
            throw new NullPointerException();
        }
    }
    
    public void setTime(UTCTime time)
    {
        this.modified = true;
        this.time = time;
    }

    public void setTime(GeneralizedTime time)
    {
        this.modified = true;
        this.time = time;
    }

    public ASN1Object getTime()
    {
        return this.time;
    }
}
