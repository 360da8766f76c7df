package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve backed by Element512 field elements.
 */
final class PrimeCurveEta extends BaseEcCurve {

    Element512 coords;

    PrimeCurveEta(ECParameterSpec ecSpec) {
        super(ecSpec);
    }

    @Override
    void setCoords(ModularElement coords) {
        this.coords = (Element512) coords;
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
