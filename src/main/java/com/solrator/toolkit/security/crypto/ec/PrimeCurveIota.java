/*
 * Binds the Jacobian curve arithmetic of BaseEcCurve to P521FieldElement: each factory returns a
 * new P521FieldElement tied to this curve, and setModulus keeps the prime element that the base
 * constructor passes in.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveIota extends BaseEcCurve {

    P521FieldElement modulus;

    PrimeCurveIota(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (P521FieldElement) modulus;
    }

    @Override
    P521FieldElement newFieldZero() {
        return new P521FieldElement(this);
    }

    @Override
    P521FieldElement fromBigInteger(BigInteger value) {
        return new P521FieldElement(this, value);
    }

    @Override
    P521FieldElement fromElement(FieldElement2 prototype) {
        return new P521FieldElement(this, prototype);
    }

}
