/*
 * Holds an algorithm identifier and a public key BIT STRING, and converts them to and from a
 * two-element SEQUENCE. decode takes the parts from positions 0 and 1. Setters raise a modified
 * flag so toASN1Object rebuilds; otherwise it returns the cached SEQUENCE.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/*
   SubjectPublicKeyInfo  ::=  SEQUENCE  {
        algorithm            AlgorithmIdentifier,
        subjectPublicKey     BIT STRING  }
 */

public class SubjectPublicKeyInfo implements ASN1Type
{
    private iaik.asn1.structures.AlgorithmID algorithm;
    private BIT_STRING subjectPublicKey;

    private SEQUENCE encoded;
    
    private boolean modified;
    
    public SubjectPublicKeyInfo()
    {
    }

    public void decode(ASN1Object asn1) throws CodingException
    {
        // Position 0 is parsed into an AlgorithmID and position 1 is cast to BIT_STRING, which
        // throws ClassCastException for any other type. The cache is not touched, so on a fresh
        // object the first toASN1Object builds from the decoded parts.
        algorithm = new iaik.asn1.structures.AlgorithmID(asn1.getComponentAt(0));
        subjectPublicKey = (BIT_STRING)asn1.getComponentAt(1);
    }

    public ASN1Object toASN1Object() throws CodingException
    {
        try
        {
            // Built on the first call and cached. Later calls return the same SEQUENCE until a part
            // is set again.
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

    public void setAlgorithm(iaik.asn1.structures.AlgorithmID algId)
    {
        this.algorithm = algId;
        this.modified = true;
    }

    public iaik.asn1.structures.AlgorithmID getAlgorithm()
    {
        return this.algorithm;
    }

    public void setSubjectPublicKey(BIT_STRING subjectPublicKey)
    {
        this.subjectPublicKey = subjectPublicKey;
        this.modified = true;
    }

    public BIT_STRING getSubjectPublicKey()
    {
        return this.subjectPublicKey;
    }

    private void buildEncoding() throws CodingException
    {
        // Encoding needs both parts; a missing one throws NullPointerException and leaves the
        // previous cache and flag as they were.
        if (this.algorithm == null || this.subjectPublicKey == null)
        {
            throw new NullPointerException();
        }
        
        this.encoded = new SEQUENCE();
        this.encoded.addComponent(this.algorithm.toASN1Object());
        this.encoded.addComponent(this.subjectPublicKey);
        // The flag is cleared only after a complete build, so a failed build is tried again on the
        // next call.
        this.modified = false;
    }
}
