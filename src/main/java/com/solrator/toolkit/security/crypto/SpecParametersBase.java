package com.solrator.toolkit.security.crypto;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters whose transparent form is one parameter specification class and whose
 * opaque form is its DER encoding; the subclass decodes and encodes the specification.
 */
public abstract class SpecParametersBase<S extends AlgorithmParameterSpec> extends AlgorithmParametersSpi {

    private final Class<S> specClass;
    private S spec;

    protected SpecParametersBase(Class<S> specClass) {
        this.specClass = specClass;
    }

    protected abstract S decode(ASN1Object obj) throws CodingException;

    protected abstract ASN1Object encode(S spec) throws CodingException;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        // isInstance is false for null, so a null spec is refused and named as null in the
        // message.
        if (!specClass.isInstance(paramSpec)) {
            throw new InvalidParameterSpecException("Unsupported parameter specification; supported: ['"
                    + specClass.getName() + "'], found: '" + (paramSpec == null ? null : paramSpec.getClass().getName()) + "'");
        }
        spec = specClass.cast(paramSpec);
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            // spec changes only if decoding succeeds; after a CodingException the previous spec
            // stays.
            spec = decode(DerCoder.decode(params));
        } catch (CodingException e) {
            throw new IOException("Invalid encoding of the parameters: " + e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        // The format is ignored; every input is read as DER.
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        // Any class the spec class is, extends or implements is served, e.g.
        // AlgorithmParameterSpec itself.
        if (paramSpec.isAssignableFrom(specClass)) {
            return paramSpec.cast(spec);
        }
        throw new InvalidParameterSpecException("Unsupported parameter specification: " + paramSpec.getName());
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        try {
            return DerCoder.encode(encode(spec));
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
        // Gives "null" before any init.
        return String.valueOf(spec);
    }
}
