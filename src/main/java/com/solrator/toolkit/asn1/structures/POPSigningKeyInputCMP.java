/*
 * Builds the POPSigningKeyInputCMP SEQUENCE from a PMACVALUE and a SubjectPublicKeyInfo, in that
 * order. Setters mark the object modified. toASN1Object builds the SEQUENCE when none exists yet
 * or a setter has run, and otherwise returns the cached one.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/*

POPSigningKeyInputCMP ::= SEQUENCE {
    publicKeyMAC    PMACValue,
    publicKey       SubjectPublicKeyInfo }

*/

public class POPSigningKeyInputCMP
{
    private PMACVALUE publicKeyMAC;
    private SubjectPublicKeyInfo publicKey;

    private SEQUENCE encoded;
    
    private boolean modified;
    
    /**
     * Creates an empty POPSigningKeyInputCMP. Use <CODE>toASN1Object()</CODE> to get the
     * ASN.1 encoded POPSigningKeyInputCMP.
     **/
    public POPSigningKeyInputCMP() {
    }
    
    public void decode(ASN1Object object) throws CodingException {
    }
    public ASN1Object toASN1Object() throws CodingException {
        if (encoded == null || modified) {
            buildEncoding();
        }
        return encoded;
    }


    public void setPublicKeyMAC(PMACVALUE pMacValue) {
        modified = true;
        publicKeyMAC = pMacValue;
    }

    public PMACVALUE getPublicKeyMAC() {
        return publicKeyMAC;
    }

    public void setPublicKey(
        SubjectPublicKeyInfo subjectPublicKeyInfo) {
        modified = true;
        publicKey = subjectPublicKeyInfo;
    }

    public SubjectPublicKeyInfo getPublicKey() {
        return publicKey;
    }



    private void buildEncoding() throws CodingException {
        try {
            // Both parts must be set; otherwise a NullPointerException is thrown and no new
            // SEQUENCE is stored.
            if (publicKeyMAC == null ||
                publicKey == null) {
                throw new NullPointerException();
            }
            else {
                encoded = new SEQUENCE();
                // Each part supplies its own encoding through its toASN1Object, which may itself
                // return a cached SEQUENCE.
                encoded.addComponent(publicKeyMAC.toASN1Object());
                encoded.addComponent(publicKey.toASN1Object());
            }
        }
        catch(CodingException ex) {
            throw ex;
        }
    }

}
