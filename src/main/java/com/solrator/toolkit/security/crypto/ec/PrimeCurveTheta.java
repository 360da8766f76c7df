/*
 * Binds BaseEcCurve's arithmetic to ProjectiveCoordsM, passing fieldSize when building an empty or
 * BigInteger-valued element. The base constructor sets fieldSize before it builds its first
 * element, so these factories can use it from the first call.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveTheta extends BaseEcCurve {

    ProjectiveCoordsM modulus;

    PrimeCurveTheta(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (ProjectiveCoordsM) modulus;
    }

    @Override
    ProjectiveCoordsM newFieldZero() {
        return new ProjectiveCoordsM(this, fieldSize);
    }

    @Override
    ProjectiveCoordsM fromBigInteger(BigInteger value) {
        return new ProjectiveCoordsM(this, value, fieldSize);
    }

    @Override
    ProjectiveCoordsM fromElement(FieldElement2 prototype) {
        return new ProjectiveCoordsM(this, prototype);
    }

}
