package com.solrator.toolkit.security.crypto.ec;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The parameters of ecdsa-with-Specified (ANSI X9.62): the hash algorithm, the opaque form of {@link EcdsaWithSpecifiedParameterSpec}.
 */
public final class EcdsaWithSpecifiedParameters extends AlgorithmParametersSpi {

    private EcdsaWithSpecifiedParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof EcdsaWithSpecifiedParameterSpec)) {
            throw new InvalidParameterSpecException("Unsupported parameter specification; supported: ['"
                    + EcdsaWithSpecifiedParameterSpec.class.getName() + "'], found: '" + (paramSpec == null ? null : paramSpec.getClass().getName()) + "'");
        }
        spec = (EcdsaWithSpecifiedParameterSpec) paramSpec;
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            spec = new EcdsaWithSpecifiedParameterSpec(DerCoder.decode(params));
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
        if (paramSpec.isAssignableFrom(EcdsaWithSpecifiedParameterSpec.class)) {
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
