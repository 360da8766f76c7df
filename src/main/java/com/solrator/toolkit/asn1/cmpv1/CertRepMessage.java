package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * The body of an initialization, certification or key update response.
 *
 * <pre>
 * CertRepMessage ::= SEQUENCE {
 *     caPubs      [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
 *     response        SEQUENCE OF CertResponse }
 * </pre>
 */
public class CertRepMessage implements ASN1Type {

    private static final int CA_PUBS_TAG = 1;

    /**
     * After decode this is never null. It is an empty array when the CA sent no caPubs.
     */
    private X509Certificate[] caPubs;
    private CertResponse[] response;

    /**
     * Only a decoding constructor exists; instances come from received messages.
     */
    public CertRepMessage(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * The CA certificates the CA published with the response; empty when none.
     */
    public X509Certificate[] getCaPubs() {
        return caPubs.clone();
    }

    public CertResponse[] getResponse() {
        return response.clone();
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            if (!obj.isA(ASN.SEQUENCE)) {
                throw new CodingException("must be a SEQUENCE");
            }
            int n = obj.countComponents();
            int i = 0;
            // caPubs defaults to empty so getCaPubs and toASN1Object never see null when the
            // optional field is absent.
            caPubs = new X509Certificate[0];
            // With two components, the first must be the [1] caPubs. With one component, it is the
            // response. A first component that is not a CON_SPEC fails the cast and is reported as
            // a CodingException.
            if (n == 2) {
                CON_SPEC c = (CON_SPEC) obj.getComponentAt(i++);
                if (c.getAsnType().getTag() != CA_PUBS_TAG) {
                    throw new CodingException("invalid tag '" + c.getAsnType().getTag() + "'");
                }
                ASN1Object certs = (ASN1Object) c.getValue();
                // An empty [1] SEQUENCE decodes to an empty array, the same as an absent caPubs.
                caPubs = new X509Certificate[certs.countComponents()];
                for (int k = 0; k < caPubs.length; k++) {
                    caPubs[k] = new X509Certificate();
                    caPubs[k].decode(certs.getComponentAt(k));
                }
            } else if (n != 1) {
                throw new CodingException("must have 1 or 2 components, has " + n);
            }
            // i is 1 after caPubs and 0 without it.
            ASN1Object responses = obj.getComponentAt(i);
            if (!responses.isA(ASN.SEQUENCE)) {
                throw new CodingException("'response' must be a SEQUENCE");
            }
            response = new CertResponse[responses.countComponents()];
            for (int k = 0; k < response.length; k++) {
                response[k] = new CertResponse(responses.getComponentAt(k));
            }
        } catch (Exception e) {
            throw new CodingException("CertRepMessage decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // caPubs is written only when it holds at least one certificate, as SIZE (1..MAX)
        // requires.
        if (caPubs.length > 0) {
            SEQUENCE certs = new SEQUENCE();
            for (X509Certificate c : caPubs) {
                certs.addComponent(c.toASN1Object());
            }
            seq.addComponent(new CON_SPEC(CA_PUBS_TAG, certs));
        }
        SEQUENCE responses = new SEQUENCE();
        for (CertResponse r : response) {
            responses.addComponent(r.toASN1Object());
        }
        seq.addComponent(responses);
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
