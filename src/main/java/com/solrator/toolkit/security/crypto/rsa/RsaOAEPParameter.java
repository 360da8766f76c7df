package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.SpecParametersBase;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * The RSAES-OAEP algorithm parameters (RFC 8017, A.2.1): the opaque form of {@link RSAOAEPParameterSpec}.
 */
public final class RsaOAEPParameter extends SpecParametersBase<RSAOAEPParameterSpec> {

    /**
     * Names the one spec class these parameters convert to and from.
     */
    public RsaOAEPParameter() {
        super(RSAOAEPParameterSpec.class);
    }

    @Override
    protected RSAOAEPParameterSpec decode(ASN1Object obj) throws CodingException {
        // The spec is built directly from its ASN.1 form. A malformed structure surfaces as
        // CodingException.
        return new RSAOAEPParameterSpec(obj);
    }

    @Override
    protected ASN1Object encode(RSAOAEPParameterSpec spec) throws CodingException {
        return spec.getEncoded();
    }
}
