/*
 * Binds BaseEcCurve's arithmetic to Element192 and picks a formula object once: LimbAccumulator
 * when the prime equals EcParameterFactory.PRIME_192, ModularReducer for any other prime. The
 * prime is compared only after super returns, by which point the base constructor has set it.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveBeta extends BaseEcCurve {

    Element192 modulus;
    FormulaSet formula;

    PrimeCurveBeta(ECParameterSpec ecSpec) {
        super(ecSpec);
        if (EcParameterFactory.PRIME_192.equals(prime)) {
            formula = new LimbAccumulator(this);
        } else {
            formula = new ModularReducer(this);
        }
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (Element192) modulus;
    }

    @Override
    Element192 newFieldZero() {
        return new Element192(this);
    }

    @Override
    Element192 fromBigInteger(BigInteger value) {
        return new Element192(this, value);
    }

    @Override
    Element192 fromElement(FieldElement2 prototype) {
        return new Element192(this, prototype);
    }

}
