/*
 * Binds the Jacobian curve arithmetic of BaseEcCurve to IntFieldElement: each factory returns a
 * new IntFieldElement tied to this curve, and setModulus keeps the prime element that the base
 * constructor passes in.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveEpsilon extends BaseEcCurve {

    IntFieldElement modulus;
    
    PrimeCurveEpsilon(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (IntFieldElement) modulus;
    }

    @Override
    IntFieldElement newFieldZero() {
        return new IntFieldElement(this);
    }

    @Override
    IntFieldElement fromBigInteger(BigInteger value) {
        return new IntFieldElement(this, value);
    }

    @Override
    IntFieldElement fromElement(FieldElement2 prototype) {
        return new IntFieldElement(this, prototype);
    }

}
