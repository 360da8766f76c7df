package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * The proof that the requester holds the private key of the key to be certified (RFC 4211,
 * section 4; implicit tags).
 *
 * <pre>
 * ProofOfPossession ::= CHOICE {
 *     raVerified      [0] NULL,
 *     signature       [1] POPOSigningKey,
 *     keyEncipherment [2] POPOPrivKey,
 *     keyAgreement    [3] POPOPrivKey }
 * </pre>
 */
public class ProofOfPossession implements ASN1Type {

    /**
     * These numbers are both the type values and the context tags. toASN1Object and decode use
     * type directly as the tag.
     */
    public static final int raVerified = 0;
    public static final int signature = 1;
    public static final int keyEncipherment = 2;
    public static final int keyAgreement = 3;

    private int type;
    private Object value;

    /**
     * @param type one of the four kinds
     * @param value null for raVerified, a POPOSigningKey for signature, a POPOPrivKey otherwise
     */
    public ProofOfPossession(int type, Object value) {
        switch (type) {
            case raVerified:
                // For raVerified the value argument is ignored and stored as null.
                value = null;
                break;
            case signature:
                if (!(value instanceof POPOSigningKey)) {
                    throw new IllegalArgumentException("ProofOfPossession - a 'signature' needs a POPOSigningKey");
                }
                break;
            case keyEncipherment:
            case keyAgreement:
                if (!(value instanceof POPOPrivKey)) {
                    throw new IllegalArgumentException("ProofOfPossession - this type needs a POPOPrivKey");
                }
                break;
            default:
                throw new IllegalArgumentException("ProofOfPossession - invalid type: " + type);
        }
        this.type = type;
        this.value = value;
    }

    public ProofOfPossession(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            // A component that is not context-specific tagged fails the cast and is reported as a
            // CodingException.
            CON_SPEC c = (CON_SPEC) obj;
            type = c.getAsnType().getTag();
            switch (type) {
                case raVerified:
                    // The content of [0] is not checked to be a NULL.
                    value = null;
                    break;
                case signature:
                    // The [1] tag is implicit and replaces the SEQUENCE tag, so the content must
                    // be forced to a SEQUENCE before it is read.
                    c.forceImplicitlyTagged(ASN.SEQUENCE);
                    value = new POPOSigningKey((ASN1Object) c.getValue());
                    break;
                case keyEncipherment:
                case keyAgreement:
                    // a CHOICE cannot be tagged implicitly: the tag wraps it
                    value = new POPOPrivKey((ASN1Object) c.getValue());
                    break;
                default:
                    throw new CodingException("invalid type: " + type);
            }
        } catch (Exception e) {
            throw new CodingException("ProofOfPossession decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        switch (type) {
            case raVerified:
                // true makes [0] replace the NULL tag, as the implicit schema requires.
                return new CON_SPEC(type, new NULL(), true);
            case signature:
                // The signature alternative is tagged implicitly, the form decode reads with
                // forceImplicitlyTagged.
                return new CON_SPEC(type, ((POPOSigningKey) value).toASN1Object(), true);
            default:
                // POPOPrivKey is a CHOICE, so its tag is explicit and wraps it. decode reads it
                // with c.getValue() directly.
                return new CON_SPEC(type, ((POPOPrivKey) value).toASN1Object());
        }
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
