package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve backed by IntFieldElement elements; it has no prime-specific formula set.
 */
final class PrimeCurveEpsilon extends BaseEcCurve {

    IntFieldElement coords;
    
    PrimeCurveEpsilon(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setCoords(ModularElement coords) {
        this.coords = (IntFieldElement) coords;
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
