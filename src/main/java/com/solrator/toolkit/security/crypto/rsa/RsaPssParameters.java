package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.SpecParametersBase;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * The RSASSA-PSS algorithm parameters (RFC 8017, A.2.3): the opaque form of {@link RsaPssParameterSpec}.
 */
public final class RsaPssParameters extends SpecParametersBase<RsaPssParameterSpec> {

    /**
     * Names the one spec class these parameters convert to and from.
     */
    public RsaPssParameters() {
        super(RsaPssParameterSpec.class);
    }

    @Override
    protected RsaPssParameterSpec decode(ASN1Object obj) throws CodingException {
        return new RsaPssParameterSpec(obj);
    }

    @Override
    protected ASN1Object encode(RsaPssParameterSpec spec) throws CodingException {
        // The encoding is the spec's own ASN.1 form.
        return spec.toASN1Object();
    }
}
