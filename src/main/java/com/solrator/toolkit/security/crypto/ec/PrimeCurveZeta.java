/*
 * Binds BaseEcCurve's arithmetic to P384FieldElement and picks a formula object once:
 * AlternateFormulaSetK when the prime equals EcParameterFactory.PRIME_384, DefaultFormulaSetK for
 * any other prime. The comparison runs after super returns, by which point the base constructor
 * has set prime.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveZeta extends BaseEcCurve {

    P384FieldElement modulus;
    FormulaSetK formula;

    PrimeCurveZeta(ECParameterSpec ecSpec) {
        super(ecSpec);
        if (EcParameterFactory.PRIME_384.equals(prime)) {
            formula = new AlternateFormulaSetK(this);
        } else {
            formula = new DefaultFormulaSetK(this);
        }
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (P384FieldElement) modulus;
    }

    @Override
    P384FieldElement newFieldZero() {
        return new P384FieldElement(this);
    }

    @Override
    P384FieldElement fromBigInteger(BigInteger value) {
        return new P384FieldElement(this, value);
    }

    @Override
    P384FieldElement fromElement(FieldElement2 prototype) {
        return new P384FieldElement(this, prototype);
    }

}
