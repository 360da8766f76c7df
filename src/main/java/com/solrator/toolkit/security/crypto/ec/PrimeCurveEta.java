/*
 * Binds the Jacobian curve arithmetic of BaseEcCurve to Element512: each factory returns a new
 * Element512 tied to this curve, and setModulus keeps the prime element the base constructor
 * passes in.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveEta extends BaseEcCurve {

    Element512 modulus;

    PrimeCurveEta(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (Element512) modulus;
    }

    @Override
    Element512 newFieldZero() {
        return new Element512(this);
    }

    @Override
    Element512 fromBigInteger(BigInteger value) {
        return new Element512(this, value);
    }

    @Override
    Element512 fromElement(FieldElement2 prototype) {
        return new Element512(this, prototype);
    }

}
