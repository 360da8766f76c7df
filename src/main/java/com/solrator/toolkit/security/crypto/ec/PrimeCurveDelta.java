/*
 * Binds BaseEcCurve's arithmetic to Field256Element and picks a formula object once:
 * AlternateFormulaSetI when the prime equals EcParameterFactory.PRIME_256, DefaultFormulaSetI for
 * any other prime. The comparison runs after super returns, by which point the base constructor
 * has set prime.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class PrimeCurveDelta extends BaseEcCurve {

    Field256Element modulus;
    FormulaSetI formula;

    PrimeCurveDelta(ECParameterSpec ecSpec) {
        super(ecSpec);

        if (EcParameterFactory.PRIME_256.equals(prime)) {
            formula = new AlternateFormulaSetI(this);
        } else {
            formula = new DefaultFormulaSetI(this);
        }
    }

    @Override
    void setModulus(ModularElement modulus) {
        this.modulus = (Field256Element) modulus;
    }

    @Override
    Field256Element newFieldZero() {
        return new Field256Element(this);
    }

    @Override
    Field256Element fromBigInteger(BigInteger value) {
        return new Field256Element(this, value);
    }

    @Override
    Field256Element fromElement(FieldElement2 prototype) {
        return new Field256Element(this, prototype);
    }

}
