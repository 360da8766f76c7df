/*
 * Implements point arithmetic on a short Weierstrass curve over a prime field, on whatever
 * ModularElement type a subclass builds through its factory methods. While working, points are
 * kept in Jacobian coordinates: addAffine and addProjective add into their first argument in
 * place, doubleDispatch doubles, and toProjective and toEcPoint convert at the edges. multiply
 * scans signed digits of k against a table of odd multiples of P, add does one mixed addition, and
 * multiplyAndAdd computes kP + lQ two bits at a time. Every operation overwrites tempA, tempB and
 * tempC, so one instance must not run two operations at once.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.util.CryptoUtils;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

abstract class BaseEcCurve extends CurveBase {

    // The field prime as a field element; it acts as zero in the field.
    ModularElement modZero;

    /**
     * Coefficient a of the curve; doubleGeneric multiplies it by Z^4.
     */
    private ModularElement curveA;
    /**
     * True when a equals p - 3, i.e. a = -3 mod p; doubleDispatch then picks doubleSpecial.
     */
    private boolean aIsMinusThree;

    /**
     * Scratch elements shared by every arithmetic method; any call to another arithmetic method
     * may overwrite them, so a method keeps nothing in them across such a call.
     */
    ModularElement tempA;
    ModularElement tempB;
    private ModularElement tempC;

    /**
     * Bit length of p; multiplyAndAdd starts reading scalar bits at fieldSize - 1, and
     * PrimeCurveTheta sizes its elements with it.
     */
    int fieldSize;
    BigInteger prime;


    BaseEcCurve(ECParameterSpec ecSpec) {
        super(ecSpec);

        EllipticCurve curve = ecSpec.getCurve();
        fieldSize = curve.getField().getFieldSize();
        // The cast requires a prime field; a curve over any other field type fails here with
        // ClassCastException.
        prime = ((ECFieldFp) curve.getField()).getP();
        modZero = fromBigInteger(prime);

        // Must run before any other element is built, since subclasses keep this element as their
        // modulus.
        setModulus(modZero);
        curveA = fromBigInteger(curve.getA());
        // Like curveA, the scratch elements are built after setModulus so they use the stored
        // modulus.
        tempA = newFieldZero();
        tempB = newFieldZero();
        tempC = newFieldZero();

        // check whether a = -3
        tempA.assign(modZero);
        // tempA starts at p, which acts as zero, so subtracting 3 gives -3; e.g. with p = 23 and a
        // = 20, 23 - 3 = 20 and aIsMinusThree is true.
        tempB.fromBigInteger(BigInteger.valueOf(3L));
        tempA.subtract(tempB);
        aIsMinusThree = tempA.equals(curveA);
    }

    /**
     * Called once, from the constructor, with the prime element, before any other element is
     * built.
     */
    abstract void setModulus(ModularElement modulus);

    /**
     * Every point and scratch element comes from these factories, so the arithmetic here runs on
     * the subclass's element type.
     */
    @Override
    abstract ModularElement newFieldZero();

    @Override
    abstract ModularElement fromBigInteger(BigInteger value);

    @Override
    abstract ModularElement fromElement(FieldElement2 prototype);

    // return negativeMag P
    private ECPoint normalizePoint(ECPoint p) {
        // Returns the negation of P as (x, p - y); multiply adds it for a digit of -1, which has
        // no table entry.
        tempA.assign(modZero);

        tempB.fromBigInteger(p.getAffineY());
        tempA.subtract(tempB);
        return new ECPoint(p.getAffineX(), tempA.toBigInteger());
    }

    private void negateY(JacobianPoint p) {
        // With x = X/Z^2 and y = Y/Z^3, negating a Jacobian point only flips Y, so X and Z stay;
        // multiply uses this to turn jP into -jP.
        tempA.assign(modZero);
        tempA.subtract(p.yCoord);
        p.yCoord.assign(tempA);
    }

    // projective + affine -> projective
    private void addAffine(JacobianPoint p, ECPoint affineP) {
        // If either operand is infinity, the result is the other one; an infinite p takes the
        // affine coordinates with Z = 1.
        if (p.isInfinity()) {
            if (affineP == ECPoint.POINT_INFINITY) {
                return;
            }
            p.setInfinity(false);
            p.xCoord.fromBigInteger(affineP.getAffineX());
            p.yCoord.fromBigInteger(affineP.getAffineY());
            p.zCoord.setOne();
            return;
        }
        if (affineP == ECPoint.POINT_INFINITY) {
            return;
        }

        // Z1^2
        p.zCoord.square(tempA);
        // U2,X2 = nX.Z1^2
        tempB.fromBigInteger(affineP.getAffineX());
        // square and multiply write into their last argument, while add, subtract and twice change
        // the receiver; here tempB becomes x2·Z1^2.
        tempB.multiply(tempA, tempB);
        // S2,Y2 = nY.Z1^3
        tempC.fromBigInteger(affineP.getAffineY());
        tempC.multiply(tempA, tempC);
        tempC.multiply(p.zCoord, tempC);

        // Since Z2 = 1, X1 itself is U1, so equal values mean equal affine x: if S differs, Q = -P
        // and the sum is infinity; otherwise the points are equal and the sum is a doubling.
        if (p.xCoord.equals(tempB)) {
            if (!p.yCoord.equals(tempC)) {
                p.setInfinity(true);
                return;
            }
            doubleDispatch(p);
            return;
        }

        // H = X2 - X1
        tempB.subtract(p.xCoord);
        // R = S2 - S1
        tempC.subtract(p.yCoord);
        // Z3 = H * Z1
        p.zCoord.multiply(tempB, p.zCoord);
        // H^2
        tempB.square(tempA);
        // H^3
        tempB.multiply(tempA, tempB);
        // U
        tempA.multiply(p.xCoord, tempA);
        // X3 = R^2 - H^3 - 2U
        tempC.square(p.xCoord);
        p.xCoord.subtract(tempB);
        p.xCoord.subtract(tempA);
        p.xCoord.subtract(tempA);
        // Y3 = R(U-X3) - S1H^3
        tempB.multiply(p.yCoord, tempB);
        // tempB now holds S1·H^3, taken from the old Y1; it has to be read before the next
        // multiply overwrites Y.
        tempA.subtract(p.xCoord);
        tempC.multiply(tempA, p.yCoord);
        p.yCoord.subtract(tempB);
    }


    // Projective + Projective -> Projective
    private void addProjective(JacobianPoint p, JacobianPoint q) {
        // Infinity cases as in addAffine; p takes q's values through assign and does not share q's
        // coordinate objects.
        if (p.isInfinity()) {
            if (q.isInfinity()) {
                return;
            }
            p.setInfinity(false);
            p.xCoord.assign(q.xCoord);
            p.yCoord.assign(q.yCoord);
            p.zCoord.assign(q.zCoord);
            return;
        }
        if (q.isInfinity()) {
            return;
        }
        
        // Brings both points to a common denominator: p.x becomes U1 = X1·Z2^2 and p.y becomes S1
        // = Y1·Z2^3 in place, while tempB and tempC get U2 = X2·Z1^2 and S2 = Y2·Z1^3; q is only
        // read.
        q.zCoord.square(tempA);
        p.xCoord.multiply(tempA, p.xCoord);
        tempA.multiply(q.zCoord, tempA);
        p.yCoord.multiply(tempA, p.yCoord);
        p.zCoord.square(tempA);
        q.xCoord.multiply(tempA, tempB);
        tempA.multiply(p.zCoord, tempA);
        q.yCoord.multiply(tempA, tempC);

        if (p.xCoord.equals(tempB)) {
            if (!p.yCoord.equals(tempC)) {
                p.setInfinity(true);
                return;
            }
            // p.x and p.y are already scaled by Z2^2 and Z2^3, so setting Z to Z1·Z2 keeps p the
            // same point before it is doubled, e.g. X1·Z2^2/(Z1·Z2)^2 = X1/Z1^2.
            p.zCoord.multiply(q.zCoord, p.zCoord);
            doubleDispatch(p);
            return;
        }

        // H = X2 - X1
        tempB.subtract(p.xCoord);
        // R = S2 - S1
        tempC.subtract(p.yCoord);
        // Z3 = H*Z1*Z2
        p.zCoord.multiply(q.zCoord, p.zCoord);
        // From here the steps match addAffine, with p.x and p.y holding U1 and S1 instead of X1
        // and Y1.
        p.zCoord.multiply(tempB, p.zCoord);
        // H^2
        tempB.square(tempA);
        // H^3
        tempB.multiply(tempA, tempB);
        // U
        tempA.multiply(p.xCoord, tempA);
        // X3 = R^2 - H^3 - 2U
        tempC.square(p.xCoord);
        p.xCoord.subtract(tempB);
        p.xCoord.subtract(tempA);
        p.xCoord.subtract(tempA);
        // Y3 = R(U-X3) - S1H^3
        tempB.multiply(p.yCoord, tempB);
        tempA.subtract(p.xCoord);
        tempC.multiply(tempA, p.yCoord);
        p.yCoord.subtract(tempB);
    }


    /**
     * For a = -3 both formulas give the same point; doubleSpecial gets 3X^2 + a·Z^4 from one
     * product (X - Z^2)(X + Z^2) instead of squaring Z^2 and multiplying by a.
     */
    private void doubleDispatch(JacobianPoint p) {
        if (aIsMinusThree) {
            doubleSpecial(p);
        }
        else {
            doubleGeneric(p);
        }
    }

    // Jacobian doubling, general a
    private void doubleGeneric(JacobianPoint p) {

        // Infinity doubles to itself; Y = 0 means y = 0, so the point is its own negation and 2P
        // is infinity.
        if (p.isInfinity()) {
            return;
        }
        if (p.yCoord.isZero()) {
            p.setInfinity(true);
            return;
        }

        // tmp = X^2
        p.xCoord.square(tempA);

        // tmp = 3*X^2+a*Z^4
        tempB.assign(tempA);
        // tempB = 2X^2, so tempA becomes 3X^2; tempB is then reused as Z^4 by squaring twice and
        // is multiplied by a.
        tempB.twice();
        tempA.add(tempB);
        p.zCoord.square(tempB);
        tempB.square(tempB);
        tempB.multiply(curveA, tempB);
        tempA.add(tempB);

        // Z=2*Y*Z
        p.zCoord.multiply(p.yCoord, p.zCoord);
        p.zCoord.twice();

        // Y^2
        p.yCoord.square(tempB);
        // tempB = 2Y^2 is used twice: S = 2X·2Y^2 = 4XY^2, and later its square doubled gives
        // 4Y^4·2 = 8Y^4.
        tempB.twice();

        // S = 4*X*Y^2
        tempC.assign(p.xCoord);
        tempC.twice();
        tempC.multiply(tempB, tempC);

        // X = tmp^2 - 2*S
        tempA.square(p.xCoord);
        p.xCoord.subtract(tempC);
        p.xCoord.subtract(tempC);

        // Y = tmp(S - X) - 8*Y^4 
        tempC.subtract(p.xCoord);
        tempA.multiply(tempC, p.yCoord);
        tempB.square(tempB);
        tempB.twice();
        p.yCoord.subtract(tempB);
    }

    // Jacobian doubling, a=-3
    private void doubleSpecial(JacobianPoint p) {

        // Same edge cases as doubleGeneric.
        if (p.isInfinity()) {
            return;
        }
        if (p.yCoord.isZero()) {
            p.setInfinity(true);
            return;
        }

        // tmp = Z^2
        p.zCoord.square(tempA);

        // tmp2 = X - tmp
        tempB.assign(p.xCoord);
        tempB.subtract(tempA);

        // tmp1 = X + tmp
        tempA.add(p.xCoord);

        // tmp2 = X^2 - tmp^2
        tempA.multiply(tempB, tempB);

        // tmp1 = 3(X^2 - Z^4)
        tempA.assign(tempB);
        // tempB holds X^2 - Z^4 from the product just taken; doubling it and adding the copy gives
        // 3(X^2 - Z^4) = 3X^2 + a·Z^4 for a = -3, and from here the steps match doubleGeneric.
        tempB.twice();
        tempA.add(tempB);

        // Z = 2*Y*Z
        p.zCoord.multiply(p.yCoord, p.zCoord);
        p.zCoord.twice();

        // Y^2
        p.yCoord.square(tempB);
        tempB.twice();

        // S = 4*X*Y^2
        tempC.assign(p.xCoord);
        tempC.twice();
        tempC.multiply(tempB, tempC);

        // X = tmp^2 - 2*S
        tempA.square(p.xCoord);
        p.xCoord.subtract(tempC);
        p.xCoord.subtract(tempC);

        // Y = tmp1(S - X) - 8*Y^4 
        tempC.subtract(p.xCoord);
        tempA.multiply(tempC, p.yCoord);
        tempB.square(tempB);
        tempB.twice();
        p.yCoord.subtract(tempB);
    }


    /**
     * Returns kP: after building a table of ±3P..±15P, each signed digit of k costs one doubling
     * and at most one addition. A negative k throws; an infinite P or k = 0 gives infinity.
     */
    @Override
    final ECPoint multiply(BigInteger k, ECPoint P) {
        if (k.compareTo(BigInteger.ZERO) < 0) {
            throw new IllegalArgumentException("Given integer must not be negative.");
        }
        if (P == ECPoint.POINT_INFINITY) {
            return ECPoint.POINT_INFINITY;
        }
        // -P in affine form, added for a digit of -1.
        ECPoint negativeMagP = normalizePoint(P);
        
        // Start construction of window.
        JacobianPoint doublep = toProjective(P);
        // Each odd multiple (j+2)P is built as 2P + jP, so 2P is computed once and copied for
        // every entry.
        doubleDispatch(doublep);

        JacobianPoint P0 = newIdentity();

        // odd multiples at odd indices, their negations one index below
        JacobianPoint[] window = new JacobianPoint[16];

        // Index rule: window[j] = jP for odd j from 3 to 15 and window[j-1] = -jP; indexes 0 and 1
        // stay null, because digits ±1 use P and -P directly.
        JacobianPoint Pi = copyPoint(doublep);
        addAffine(Pi, P);            // 3P
        window[3] = Pi;

        // Copying first keeps window[3] intact, since negateY and the add methods change their
        // first argument in place; each step below follows this pattern.
        Pi = copyPoint(window[3]);
        negateY(Pi);            // -3P
        window[2] = Pi;

        Pi = copyPoint(doublep);
        addProjective(Pi, window[3]);         // 5P
        window[5] = Pi;

        Pi = copyPoint(window[5]);
        negateY(Pi);            // -5P
        window[4] = Pi;

        Pi = copyPoint(doublep);
        addProjective(Pi, window[5]);             // 7P
        window[7] = Pi;

        Pi = copyPoint(window[7]);
        negateY(Pi);            // -7P
        window[6] = Pi;

        Pi = copyPoint(doublep);
        addProjective(Pi, window[7]);              // 9P
        window[9] = Pi;

        Pi = copyPoint(window[9]);
        negateY(Pi);            // -9P
        window[8] = Pi;

        Pi = copyPoint(doublep);
        addProjective(Pi, window[9]);          // 11P
        window[11] = Pi;

        Pi = copyPoint(window[11]);
        negateY(Pi);            // -11P
        window[10] = Pi;

        Pi = copyPoint(doublep);
        addProjective(Pi, window[11]);         // 13P
        window[13] = Pi;

        Pi = copyPoint(window[13]);
        negateY(Pi);            // -13P
        window[12] = Pi;

        Pi = copyPoint(doublep);
        addProjective(Pi, window[13]);         // 15P
        window[15] = Pi;

        Pi = copyPoint(window[15]);
        negateY(Pi);            // -15P
        window[14] = Pi;
        // end construction of window

        // Signed window digits of k.
        UnsignedBigInt value = new UnsignedBigInt(CryptoUtils.getMagnitude(k));
        // A zero scalar gives infinity, and the table built above goes unused.
        if (value.isZero()) {
            value.clear();
            return ECPoint.POINT_INFINITY;
        }

        byte[] segments;
        // Each digit gets one doubling, so entry i carries weight 2^i; every nonzero digit must be
        // odd with absolute value at most 15 to hit a filled table entry.
        segments = toSignedWindowDigits(value);

        int k_index = segments.length - 1;
        // Example: digits {-1, 0, 0, 1} from index 0 up stand for 8 - 1 = 7; the top digit adds P
        // to infinity, three more doublings give 8P, and the last digit adds -P, leaving 7P.
        while (k_index >= 0) {

            doubleDispatch(P0);
            if (segments[k_index] > 0) {
                if (segments[k_index] == 1) {
                    addAffine(P0, P);
                } else {
                    addProjective(P0, window[segments[k_index]]);
                }
            } else if (segments[k_index] < 0) {
                if (segments[k_index] == -1) {
                    addAffine(P0, negativeMagP);
                } else {
                    // - below equivalent to '|index| - 1';
                    addProjective(P0, window[-segments[k_index] - 1]);
                }
            }
            // Each digit is zeroed once used, so after the loop the array holds none of k's
            // digits.
            segments[k_index] = 0;
            k_index--;
        } // end while
        return P0.toEcPoint();
    }

    /**
     * Returns P + Q with one mixed addition; inside addAffine equal points go to doubling and P =
     * -Q gives infinity.
     */
    @Override
    final ECPoint add(ECPoint P, ECPoint Q) {
        JacobianPoint SQ = toProjective(P);
        addAffine(SQ, Q);
        return (SQ.toEcPoint());
    }

    // k*P + l*Q, processing two bits of both scalars at a time
    @Override
    final ECPoint multiplyAndAdd(BigInteger k,
                                 ECPoint P,
                                 BigInteger l,
                                 ECPoint Q) {
        // 2P, 3P, 2Q and 3Q come first; the table of sums below is built from them.
        JacobianPoint SP = toProjective(P);
        doubleDispatch(SP);          //2P
        JacobianPoint SP3 = copyPoint(SP);
        addAffine(SP3, P);           //3P
        JacobianPoint SQ = toProjective(Q);
        doubleDispatch(SQ);          //2Q
        JacobianPoint SQ3 = copyPoint(SQ);
        addAffine(SQ3, Q);           //3Q

        // Construct window
        // P1+Q1,P1+2Q1,P1+3Q1,2P1+Q1,2P1+3Q1,3P1+Q1,3P1+2Q1,3P1+3Q1
        JacobianPoint SP1 = toProjective(P);
        // Table of aP + bQ for the digit pairs the loop adds directly; the pair (2, 2) is instead
        // formed as 2(P + Q) by adding P + Q between two doublings, and (2, 0) and (0, 2) likewise
        // add P or Q between doublings.
        addAffine(SP1, Q);           //P1+Q1
        JacobianPoint SP21 = copyPoint(SP1);
        addAffine(SP21, Q);          //P1+2Q1
        JacobianPoint SP121 = copyPoint(SP21);
        addAffine(SP121, Q);         //P1+3Q1
        JacobianPoint SQ1 = copyPoint(SP);
        addAffine(SQ1, Q);           //2P1+Q1
        JacobianPoint SQ121 = copyPoint(SP);
        addProjective(SQ121, SQ3);    //2P1+3Q1
        JacobianPoint SPQ1 = copyPoint(SP3);
        addAffine(SPQ1, Q);          //3P1+Q1
        JacobianPoint SPQ21 = copyPoint(SPQ1);
        addAffine(SPQ21, Q);         //3P1+2Q1
        JacobianPoint SPQ121 = copyPoint(SPQ21);
        addAffine(SPQ121, Q);        //3P1+3Q1
        // end construction of window

        JacobianPoint S0 = newIdentity();
        // Reading starts at bit fieldSize - 1, so both scalars must be below 2^fieldSize; higher
        // bits are ignored.
        int i = fieldSize - 1;
        while (true) {
            // single doublings while both bits are zero
            while (i > 0) {
                if (k.testBit(i) || l.testBit(i)) {
                    break;
                }
                doubleDispatch(S0);
                i--;
            }
            // i is 0 or -1 only here: at 0 one bit of each scalar is left for the step after the
            // loop, and at -1 none is.
            if (i <= 0) {
                break;
            }
            // Bits i and i-1 of k and l form digits a and b in 0..3; S0 is doubled twice and aP +
            // bQ is added, and since one of the bits at i is set, a or b is at least 2.
            if (k.testBit(i)) {
                if (l.testBit(i)) {
                    if (k.testBit(i - 1)) {
                        doubleDispatch(S0);
                        doubleDispatch(S0);
                        if (l.testBit(i - 1)) {
                            addProjective(S0, SPQ121);
                        } else {
                            addProjective(S0, SPQ21);
                        }
                    } else {
                        if (l.testBit(i - 1)) {
                            doubleDispatch(S0);
                            doubleDispatch(S0);
                            addProjective(S0, SQ121);
                        } else {
                            doubleDispatch(S0);
                            addProjective(S0, SP1);
                            doubleDispatch(S0);
                        }
                    }
                } else {
                    if (k.testBit(i - 1)) {
                        doubleDispatch(S0);
                        doubleDispatch(S0);
                        if (l.testBit(i - 1)) {
                            addProjective(S0, SPQ1);
                        } else {
                            addProjective(S0, SP3);
                        }
                    } else {
                        if (l.testBit(i - 1)) {
                            doubleDispatch(S0);
                            doubleDispatch(S0);
                            addProjective(S0, SQ1);
                        } else {
                            doubleDispatch(S0);
                            addAffine(S0, P);
                            doubleDispatch(S0);
                        }
                    }
                }
            } else {
                if (k.testBit(i - 1)) {
                    doubleDispatch(S0);
                    doubleDispatch(S0);
                    if (l.testBit(i - 1)) {
                        addProjective(S0, SP121);
                    } else {
                        addProjective(S0, SP21);
                    }
                } else {
                    if (l.testBit(i - 1)) {
                        doubleDispatch(S0);
                        doubleDispatch(S0);
                        addProjective(S0, SQ3);
                    } else {
                        doubleDispatch(S0);
                        addAffine(S0, Q);
                        doubleDispatch(S0);
                    }
                }
            }
            i -= 2;
        }
        // Example with k = 5, l = 3, fieldSize 3: at i = 2 the digits are a = 2 and b = 1, so S0
        // becomes 2P + Q; i drops to 0, and the last step doubles to 4P + 2Q and adds P + Q,
        // giving 5P + 3Q.
        if (i == 0) {
            doubleDispatch(S0);
            if (k.testBit(0)) {
                if (l.testBit(0)) {
                    addProjective(S0, SP1);          //+=P+Q
                } else {
                    addAffine(S0, P);                //+=P
                }
            } else if (l.testBit(0)) {
                addAffine(S0, Q);          //+=Q
            }
        }
        return (S0.toEcPoint());
    }

    /**
     * The flag marks infinity; the coordinates must still exist, because the add methods write
     * into them when the point leaves infinity.
     */
    final JacobianPoint newIdentity() {
        JacobianPoint p = new JacobianPoint(this);
        p.xCoord = newFieldZero();
        p.yCoord = newFieldZero();
        p.zCoord = newFieldZero();
        p.infinity = true;
        return p;
    }

    /**
     * Each coordinate is built anew through fromElement; the table in multiply relies on copies
     * not sharing coordinate objects with their source, since it changes copies in place.
     */
    final JacobianPoint copyPoint(JacobianPoint source) {
        JacobianPoint p = new JacobianPoint(this);
        p.xCoord = fromElement((FieldElement2) source.xCoord);
        p.yCoord = fromElement((FieldElement2) source.yCoord);
        p.zCoord = fromElement((FieldElement2) source.zCoord);
        p.infinity = source.infinity;
        return p;
    }

    /**
     * Affine (x, y) maps to Jacobian (x, y, 1); the infinity point gets the flag and zero
     * coordinates, as in newIdentity.
     */
    final JacobianPoint toProjective(ECPoint point) {
        JacobianPoint p = new JacobianPoint(this);
        if (ECPoint.POINT_INFINITY.equals(point)) {
            p.xCoord = newFieldZero();
            p.yCoord = newFieldZero();
            p.zCoord = newFieldZero();
            p.infinity = true;
            return p;
        }
        p.xCoord = fromBigInteger(point.getAffineX());
        p.yCoord = fromBigInteger(point.getAffineY());
        p.zCoord = newFieldZero();
        p.zCoord.setOne();
        return p;
    }

}
