package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.SpecParametersBase;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * The parameters of ecdsa-with-Specified (ANSI X9.62): the hash algorithm, the opaque form of {@link EcdsaWithSpecifiedParameterSpec}.
 */
public final class EcdsaWithSpecifiedParameters extends SpecParametersBase<EcdsaWithSpecifiedParameterSpec> {

    /**
     * The class passed up is the one spec type that decode returns and encode accepts.
     */
    public EcdsaWithSpecifiedParameters() {
        super(EcdsaWithSpecifiedParameterSpec.class);
    }

    @Override
    protected EcdsaWithSpecifiedParameterSpec decode(ASN1Object obj) throws CodingException {
        // Parsing lives in the spec's own constructor, the counterpart of the toASN1Object call in
        // encode.
        return new EcdsaWithSpecifiedParameterSpec(obj);
    }

    @Override
    protected ASN1Object encode(EcdsaWithSpecifiedParameterSpec spec) throws CodingException {
        return spec.toASN1Object();
    }
}
