package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The RSAES-OAEP algorithm parameters (RFC 8017, A.2.1): the opaque form of {@link RSAOAEPParameterSpec}.
 */
public final class RsaOAEPParameter extends AlgorithmParametersSpi {

    private RSAOAEPParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof RSAOAEPParameterSpec)) {
            throw new InvalidParameterSpecException("Unsupported parameter specification; supported: ['"
                    + RSAOAEPParameterSpec.class.getName() + "'], found: '" + (paramSpec == null ? null : paramSpec.getClass().getName()) + "'");
        }
        spec = (RSAOAEPParameterSpec) paramSpec;
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            spec = new RSAOAEPParameterSpec(DerCoder.decode(params));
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
        if (paramSpec.isAssignableFrom(RSAOAEPParameterSpec.class)) {
            return paramSpec.cast(spec);
        }
        throw new InvalidParameterSpecException("Unsupported parameter specification: " + paramSpec.getName());
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        try {
            return DerCoder.encode(spec.getEncoded());
        } catch (CodingException e) {
            throw new IOException(e.getMessage(), e);
        }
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
