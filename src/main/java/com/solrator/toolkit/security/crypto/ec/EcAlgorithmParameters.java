package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * EC domain parameters in their opaque form: the ECParameters of ANSI X9.62 and RFC 5480, a named
 * curve or specified parameters, made from an {@link ECParameterSpec} or a curve name.
 */
public final class EcAlgorithmParameters extends AlgorithmParametersSpi {

    /**
     * Null until one of the engineInit methods runs. The AlgorithmParameters front end refuses the
     * other calls before initialisation.
     */
    private EcParameterSpecWithName spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (paramSpec instanceof ECParameterSpec) {
            spec = new EcParameterSpecWithName((ECParameterSpec) paramSpec);
        } else if (paramSpec instanceof ECGenParameterSpec) {
            try {
                spec = EcParameterFactory.getInstance(((ECGenParameterSpec) paramSpec).getName());
            } catch (UnsupportedECDomainException e) {
                throw new InvalidParameterSpecException(e.getMessage());
            }
        } else {
            // A null spec also lands here, and the message then reads found: 'null'.
            throw new InvalidParameterSpecException("Unsupported parameter specification; supported: ['"
                    + ECParameterSpec.class.getName() + "', '" + ECGenParameterSpec.class.getName() + "'], found: '"
                    + (paramSpec == null ? null : paramSpec.getClass().getName()) + "'");
        }
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            // A NULL (implicitlyCA) encoding fails here with IOException, because no inherited
            // domain is supplied.
            spec = EcParameterFactory.getInstance(DerCoder.decode(params));
        } catch (CodingException e) {
            throw new IOException("Invalid encoding of the EC domain parameters: " + e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        // The format is ignored; only the DER form is read.
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        // Asking for ECParameterSpec or AlgorithmParameterSpec returns the held object itself, not
        // a copy.
        if (paramSpec.isAssignableFrom(EcParameterSpecWithName.class)) {
            return paramSpec.cast(spec);
        }
        if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) {
            if (spec.getDomainName() == null) {
                throw new InvalidParameterSpecException("The EC domain parameters are not those of a named curve");
            }
            // Returns the dotted object identifier, not a curve name such as "P-256".
            return paramSpec.cast(new ECGenParameterSpec(spec.getDomainName().getID()));
        }
        throw new InvalidParameterSpecException("Unsupported parameter specification: " + paramSpec.getName());
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // The output follows the spec's format, so an implicitCA spec encodes as NULL, which
        // engineInit(byte[]) cannot read back.
        return DerCoder.encode(EcParameterFactory.toASN1Object(spec));
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        // Prints "null" before initialisation.
        return String.valueOf(spec);
    }
}
