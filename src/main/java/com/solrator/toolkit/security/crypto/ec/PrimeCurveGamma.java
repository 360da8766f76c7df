/*
 * Binds BaseEcCurve's arithmetic to FieldElement224 and picks a formula object once:
 * AlternateFormulaSetH when the prime equals EcParameterFactory.PRIME_224, WideReductionStep for
 * any other prime. The comparison runs after super returns, by which point the base constructor
 * has set prime.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveGamma extends BaseEcCurve {

    FieldElement224 modulus;
    FormulaSetH formula;

    PrimeCurveGamma(ECParameterSpec ecSpec) {
        super(ecSpec);
        if (EcParameterFactory.PRIME_224.equals(prime)) {
            formula = new AlternateFormulaSetH(this);
        } else {
            formula = new WideReductionStep(this);
        }
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (FieldElement224) modulus;
    }

    @Override
    FieldElement224 newFieldZero() {
        return new FieldElement224(this);
    }

    @Override
    FieldElement224 fromBigInteger(BigInteger value) {
        return new FieldElement224(this, value);
    }

    @Override
    FieldElement224 fromElement(FieldElement2 prototype) {
        return new FieldElement224(this, prototype);
    }

}
