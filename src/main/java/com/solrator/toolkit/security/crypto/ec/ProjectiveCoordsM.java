package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * A prime field element of any size, held as a BigInteger; the element type of the curves whose
 * field has no fixed-size element type. The results of arithmetic are reduced modulo the prime;
 * a value set from outside is kept as given, so the prime itself can stand for zero.
 */
final class ProjectiveCoordsM extends ModularElement {

    /**
     * May be unreduced, or equal to the prime, after fromBigInteger or assign; toBigInteger,
     * isZero and equals reduce it first.
     */
    private BigInteger value;

    /** The size of the field in bits. */
    final int size;

    ProjectiveCoordsM(final BaseEcCurve curve, final int size) {
        super(curve);
        this.size = size;
        this.value = BigInteger.ZERO;
    }

    ProjectiveCoordsM(final BaseEcCurve curve, final BigInteger value, final int size) {
        super(curve);
        this.size = size;
        // The value is kept as given, with no reduction.
        fromBigInteger(value);
    }

    ProjectiveCoordsM(final BaseEcCurve curve, final FieldElement2 element) {
        super(curve);
        this.size = ((ProjectiveCoordsM) element).size;
        assign(element);
    }

    @Override
    void add(final FieldElement2 element) {
        // BigInteger.mod never returns a negative value, so subtract stays in [0, prime) too.
        value = value.add(((ProjectiveCoordsM) element).value).mod(curve.prime);
    }

    @Override
    void subtract(final FieldElement2 element) {
        value = value.subtract(((ProjectiveCoordsM) element).value).mod(curve.prime);
    }

    @Override
    void multiply(final FieldElement2 element, final FieldElement2 product) {
        ((ProjectiveCoordsM) product).value = value.multiply(((ProjectiveCoordsM) element).value).mod(curve.prime);
    }

    @Override
    void square(final FieldElement2 product) {
        ((ProjectiveCoordsM) product).value = value.multiply(value).mod(curve.prime);
    }

    @Override
    void twice() {
        value = value.shiftLeft(1).mod(curve.prime);
    }

    @Override
    void setOne() {
        value = BigInteger.ONE;
    }

    @Override
    boolean isZero() {
        return value.mod(curve.prime).signum() == 0;
    }

    @Override
    boolean isGreaterOrEqual(final FieldElement2 element) {
        // Raw values are compared, so a held prime counts as greater than 1 although it stands for
        // zero.
        return value.compareTo(((ProjectiveCoordsM) element).value) >= 0;
    }

    @Override
    void assign(final FieldElement2 element) {
        // BigInteger is immutable, so sharing the instance cannot couple the two elements.
        value = ((ProjectiveCoordsM) element).value;
    }

    @Override
    void fromBigInteger(final BigInteger i) {
        value = i;
    }

    @Override
    BigInteger toBigInteger() {
        return value.mod(curve.prime);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ProjectiveCoordsM && toBigInteger().equals(((ProjectiveCoordsM) o).toBigInteger());
    }

    @Override
    public int hashCode() {
        return toBigInteger().hashCode();
    }
}
