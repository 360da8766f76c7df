/*
 * Binds the Jacobian curve arithmetic of BaseEcCurve to Element160: each factory returns a new
 * Element160 tied to this curve, and setModulus keeps the prime element the base constructor
 * passes in.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveAlpha extends BaseEcCurve {

    Element160 modulus;

    PrimeCurveAlpha(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (Element160) modulus;
    }

    @Override
    Element160 newFieldZero() {
        return new Element160(this);
    }

    @Override
    Element160 fromBigInteger(BigInteger value) {
        return new Element160(this, value);
    }

    @Override
    Element160 fromElement(FieldElement2 prototype) {
        return new Element160(this, prototype);
    }

}
