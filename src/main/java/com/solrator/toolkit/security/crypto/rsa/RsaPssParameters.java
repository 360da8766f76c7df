package com.solrator.toolkit.security.crypto.rsa;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The RSASSA-PSS algorithm parameters (RFC 8017, A.2.3): the opaque form of {@link RsaPssParameterSpec}.
 */
public final class RsaPssParameters extends AlgorithmParametersSpi {

    private RsaPssParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof RsaPssParameterSpec)) {
            throw new InvalidParameterSpecException("Unsupported parameter specification; supported: ['"
                    + RsaPssParameterSpec.class.getName() + "'], found: '" + (paramSpec == null ? null : paramSpec.getClass().getName()) + "'");
        }
        spec = (RsaPssParameterSpec) paramSpec;
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            spec = new RsaPssParameterSpec(DerCoder.decode(params));
        } catch (CodingException e) {
            throw new IOException("Invalid encoding of the parameters: " + e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec.isAssignableFrom(RsaPssParameterSpec.class)) {
            return paramSpec.cast(spec);
        }
        throw new InvalidParameterSpecException("Unsupported parameter specification: " + paramSpec.getName());
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return DerCoder.encode(spec.toASN1Object());
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return String.valueOf(spec);
    }
}
