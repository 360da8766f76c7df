/*
 * Pairs an algorithm identifier with a BIT STRING value and encodes them as a two-element
 * SEQUENCE, algorithm first. Setters raise a modified flag so toASN1Object rebuilds the cached
 * SEQUENCE.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class PMACVALUE implements ASN1Type
{
    private AlgorithmIdentifier algId;
    private BIT_STRING value;
    
    private SEQUENCE encoded;
    
    /**
     * True after any setter, until buildEncoding completes.
     */
    private boolean modified;
    
    public PMACVALUE()
    {
    }
    
    public void decode(ASN1Object asn1) throws CodingException
    {
    }
    
    public ASN1Object toASN1Object() throws CodingException
    {
        try
        {
            // The encoding is built on the first call and cached. Later calls return the same
            // SEQUENCE until a part is set again.
            if (this.encoded == null || this.modified)
            {
                this.buildEncoding();
            }
            
            return this.encoded;
        }
        catch(CodingException ex)
        {
            throw ex;
        }
    }
    
    public void setAlgId(AlgorithmIdentifier algId)
    {
        this.algId = algId;
        this.modified = true;
    }

    public AlgorithmIdentifier getAlgId()
    {
        return this.algId;
    }

    public void setValue(BIT_STRING value)
    {
        this.value = value;
        this.modified = true;
    }

    public BIT_STRING getValue()
    {
        return this.value;
    }

    private void buildEncoding() throws CodingException
    {
        // Both parts are required; a missing one shows up as a NullPointerException rather than a
        // CodingException.
        if (this.algId == null || this.value == null)
        {
            throw new NullPointerException();
        }
        
        this.encoded = new SEQUENCE();
        this.encoded.addComponent(this.algId.toASN1Object());
        this.encoded.addComponent(this.value);
        // Clearing the flag lets later toASN1Object calls reuse this SEQUENCE.
        this.modified = false;
    }
}
