package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * Proof of possession of a signing key: a signature made with the private key of the key being
 * certified (RFC 4211, section 4.1).
 *
 * <pre>
 * POPOSigningKey ::= SEQUENCE {
 *     poposkInput         [0] POPOSigningKeyInput OPTIONAL,
 *     algorithmIdentifier AlgorithmIdentifier,
 *     signature           BIT STRING }
 * </pre>
 * Without poposkInput the signature is over the DER encoding of the request's CertRequest.
 */
public class POPOSigningKey implements ASN1Type {

    private static final int POPOSK_INPUT_TAG = 0;

    private ASN1Object poposkInput;
    private AlgorithmID algorithm;
    private byte[] signature;

    /**
     * Instances from this constructor have no poposkInput, so the signature must be over the DER
     * encoding of the CertRequest.
     */
    public POPOSigningKey(AlgorithmID algorithm, byte[] signature) {
        if (algorithm == null || signature == null) {
            throw new IllegalArgumentException("'algorithm' and 'signature' cannot be null");
        }
        this.algorithm = algorithm;
        this.signature = signature;
    }

    public POPOSigningKey(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * The POPOSigningKeyInput (the SEQUENCE under the implicit [0] tag), or null.
     */
    public ASN1Object getPoposkInput() {
        return poposkInput;
    }

    public AlgorithmID getAlgorithm() {
        return algorithm;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // poposkInput is reset so decoding a form without [0] does not keep an earlier value.
        poposkInput = null;
        try {
            if (!obj.isA(ASN.SEQUENCE)) {
                throw new CodingException("must be a SEQUENCE");
            }
            int i = 0;
            // An empty SEQUENCE throws here and is reported as a CodingException.
            ASN1Object first = obj.getComponentAt(0);
            // algorithmIdentifier is a universal SEQUENCE, so a context-specific first component
            // can only be the optional [0] poposkInput.
            if (first instanceof CON_SPEC) {
                CON_SPEC c = (CON_SPEC) first;
                if (c.getAsnType().getTag() != POPOSK_INPUT_TAG) {
                    throw new CodingException("invalid tag '" + c.getAsnType().getTag() + "'");
                }
                // The [0] tag is implicit and replaces the SEQUENCE tag, so the parser cannot tell
                // the content type. The content must be forced to a SEQUENCE before getValue.
                c.forceImplicitlyTagged(ASN.SEQUENCE);
                poposkInput = (ASN1Object) c.getValue();
                i++;
            }
            // i + 2 allows 2 components without poposkInput and 3 with it.
            if (obj.countComponents() != i + 2) {
                throw new CodingException("wrong number of components");
            }
            algorithm = new AlgorithmID(obj.getComponentAt(i));
            signature = (byte[]) ((BIT_STRING) obj.getComponentAt(i + 1)).getValue();
        } catch (Exception e) {
            throw new CodingException("POPOSigningKey decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (poposkInput != null) {
            // true makes the tag implicit, the form decode undoes with forceImplicitlyTagged.
            seq.addComponent(new CON_SPEC(POPOSK_INPUT_TAG, poposkInput, true));
        }
        seq.addComponent(algorithm.toASN1Object());
        seq.addComponent(new BIT_STRING(signature));
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
