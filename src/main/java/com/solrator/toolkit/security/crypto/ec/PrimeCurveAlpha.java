package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve backed by Element160 field elements.
 */
final class PrimeCurveAlpha extends BaseEcCurve {

    Element160 coords;

    PrimeCurveAlpha(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setCoords(ModularElement coords) {
        this.coords = (Element160) coords;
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
