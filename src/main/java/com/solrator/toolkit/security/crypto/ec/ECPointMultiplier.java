package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.util.CryptoUtils;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The <B>ECPointMultiplier</B> provides point addition and point
 * multiplication for elliptic curves in affine coordinates.  Scalar
 * multiplication uses a signed-digit window representation of the scalar.
 *<P>
 **/
abstract class ECPointMultiplier extends CurveBase
{
    private ExtendedElement curveA;

    private ExtendedElement workA;

    private ExtendedElement workB;

    /**
     * The size of the field in bits
     **/
    int fieldSize;

    ECPointMultiplier(
        ECParameterSpec params)
    {
        super(params);

        EllipticCurve curve = params.getCurve();

        fieldSize = curve.getField().getFieldSize();

        curveA = fromBigInteger(curve.getA());

        this.workA = newFieldZero();
        this.workB = newFieldZero();
    }

    @Override
    final ECPoint multiply(BigInteger k, ECPoint point)
    {
        // Negative scalars are rejected, because the digit expansion works on the magnitude only.
        if (k.compareTo(BigInteger.ZERO) < 0)
        {
            throw new IllegalArgumentException("Given integer must not be negative.");
        }

        // This compares references, so only the shared infinity constant takes this path.
        // toProjective matches infinity with equals().
        if (point == ECPoint.POINT_INFINITY)
        {
            return ECPoint.POINT_INFINITY;
        }

        AffinePoint P = toProjective(point);

        // p = -P
        AffinePoint p = copyPoint(P);

        normalize(p);

        // twoP = 2*P
        AffinePoint twoP = copyPoint(P);

        doublePoint(twoP);

        // table[n] = n*P for odd n, table[n - 1] = -n*P

        AffinePoint[] table = new AffinePoint[16];

        // Each odd multiple is built from the previous one: 3P = 2P + P, 5P = 2P + 3P, and so on
        // up to 15P.
        AffinePoint temp1 = copyPoint(twoP);

        addPoints(temp1, P);
        table[3] = temp1;

        // The negation is applied to a fresh copy, so the odd slot keeps +nP.
        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[2] = temp1;

        temp1 = copyPoint(twoP);
        addPoints(temp1, table[3]);
        table[5] = temp1;

        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[4] = temp1;

        temp1 = copyPoint(twoP);
        addPoints(temp1, table[5]);
        table[7] = temp1;

        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[6] = temp1;

        temp1 = copyPoint(twoP);
        addPoints(temp1, table[7]);
        table[9] = temp1;

        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[8] = temp1;

        temp1 = copyPoint(twoP);
        addPoints(temp1, table[9]);
        table[11] = temp1;

        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[10] = temp1;

        temp1 = copyPoint(twoP);
        addPoints(temp1, table[11]);
        table[13] = temp1;

        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[12] = temp1;

        temp1 = copyPoint(twoP);
        addPoints(temp1, table[13]);
        table[15] = temp1;

        temp1 = copyPoint(temp1);
        normalize(temp1);
        table[14] = temp1;

        AffinePoint Q = infinity();

        UnsignedBigInt kValue = new UnsignedBigInt(CryptoUtils.getMagnitude(k));

        // Zero is handled before building digits, so toSignedDigits never sees a zero scalar. The
        // buffer is cleared before returning.
        if (kValue.isZero()) {
          // Clears the copied scalar value before the early return.
          kValue.clear();
          return ECPoint.POINT_INFINITY;
        }

        byte[] s = toSignedDigits(kValue);

        // Horner evaluation from the most significant digit: double first, then add the digit's
        // multiple. Doubling infinity on the first pass is a no-op.
        for (int i = s.length - 1; i >= 0; i--)
        {
            doublePoint(Q);

            byte digit = s[i];

            if (digit > 0)
            {
                if (digit == 1)
                {
                    addPoints(Q, P);
                }
                else
                {
                    // Positive digits read their own odd slot: a digit of 7 reads table[7], which
                    // is 7P.
                    addPoints(Q, table[digit]);
                }
            }
            else if (digit < 0)
            {
                if (digit == -1)
                {
                    addPoints(Q, p);
                }
                else
                {
                    // Negative digits map to the even slot below: a digit of -5 reads table[4],
                    // which holds -5P.
                    addPoints(Q, table[-digit - 1]);
                }
            }
        }

        return Q.toEcPoint();
    }

    /**
     * Adds two points in affine coordinates.
     */
    @Override
    final ECPoint add(ECPoint p1, ECPoint p2)
    {
        AffinePoint P = toProjective(p1);
        AffinePoint Q = toProjective(p2);

        addPoints(P, Q);

        return P.toEcPoint();
    }

    /**
     * Computes k1*p1 + k2*p2, processing two bits of both scalars
     * at a time.
     */
    @Override
    final ECPoint multiplyAndAdd(
        BigInteger k1,
        ECPoint p1,
        BigInteger k2,
        ECPoint p2)
    {
        AffinePoint P = toProjective(p1);
        AffinePoint Q = toProjective(p2);

        AffinePoint PPlusQ1 = copyPoint(P);
        // Q1 = P + P
        doublePoint(PPlusQ1);

        AffinePoint PPlusQ2 = copyPoint(PPlusQ1);
        // Q2 = Q1 + P
        addPoints(PPlusQ2, P);

        AffinePoint PPlusQ3 = copyPoint(Q);
        // Q3 = Q + Q
        doublePoint(PPlusQ3);

        AffinePoint PPlusQ5 = copyPoint(PPlusQ3);
        // Q5 = Q3 + Q
        addPoints(PPlusQ5, Q);

        AffinePoint PPlusQ9 = copyPoint(P);
        // Q9 = P + Q
        addPoints(PPlusQ9, Q);

        AffinePoint PPlusQ13 = copyPoint(PPlusQ9);
        // Q13 = P + 2Q
        addPoints(PPlusQ13, Q);

        AffinePoint PPlusQ17 = copyPoint(PPlusQ13);
        // Q17 = P + 3Q
        addPoints(PPlusQ17, Q);

        AffinePoint PPlusQ25 = copyPoint(PPlusQ1);
        // Q25 = 2P + Q
        addPoints(PPlusQ25, Q);

        AffinePoint PPlusQ41 = copyPoint(PPlusQ1);
        // Q41 = 2P + 3Q
        addPoints(PPlusQ41, PPlusQ5);

        AffinePoint PPlusQ49 = copyPoint(PPlusQ2);
        // Q49 = 3P + Q
        addPoints(PPlusQ49, Q);

        AffinePoint PPlusQ53 = copyPoint(PPlusQ49);
        // Q53 = 3P + 2Q
        addPoints(PPlusQ53, Q);

        AffinePoint PPlusQ57 = copyPoint(PPlusQ53);
        // Q57 = 3P + 3Q
        addPoints(PPlusQ57, Q);

        AffinePoint R = infinity();

        // Bits at or above fieldSize are never read, so both scalars must be below 2^fieldSize.
        // Each step consumes two bits of both scalars, or one bit when both are zero.
        int i = fieldSize - 1;

        while (i > 0)
        {
            if (!k1.testBit(i) && !k2.testBit(i))
            {
                // Both top bits are zero, so consume a single bit
                doublePoint(R);
                i--;
                continue;
            }

            // Here k2's bit i is set, because the both-zero case was handled above.
            if (!k1.testBit(i))
            {
                // k1 bits are 0x, k2 bits are 1x
                if (k1.testBit(i - 1))
                {
                    doublePoint(R);
                    doublePoint(R);
                    if (!k2.testBit(i - 1))
                    {
                        // k1 pair 01 and k2 pair 10 give 1P + 2Q, added after two doublings.
                        addPoints(R, PPlusQ13);
                    }
                    else
                    {
                        addPoints(R, PPlusQ17);
                    }
                }
                else if (!k2.testBit(i - 1))
                {
                    // k1 pair 00 and k2 pair 10 give 2Q. Adding Q between the two doublings avoids
                    // a separate 2Q entry.
                    doublePoint(R);
                    addPoints(R, Q);
                    doublePoint(R);
                }
                else
                {
                    doublePoint(R);
                    doublePoint(R);
                    // PPlusQ5 holds 3Q, for pairs 00 and 11.
                    addPoints(R, PPlusQ5);
                }
            }
            else if (k2.testBit(i))
            {
                // k1 bits are 1x, k2 bits are 1x
                if (k1.testBit(i - 1))
                {
                    doublePoint(R);
                    doublePoint(R);
                    if (!k2.testBit(i - 1))
                    {
                        addPoints(R, PPlusQ53);
                    }
                    else
                    {
                        addPoints(R, PPlusQ57);
                    }
                }
                else if (!k2.testBit(i - 1))
                {
                    // Pairs 10 and 10 give 2(P + Q), so P + Q is added between the doublings.
                    doublePoint(R);
                    addPoints(R, PPlusQ9);
                    doublePoint(R);
                }
                else
                {
                    doublePoint(R);
                    doublePoint(R);
                    addPoints(R, PPlusQ41);
                }
            }
            else
            {
                // k1 bits are 1x, k2 bits are 0x
                if (!k1.testBit(i - 1))
                {
                    if (!k2.testBit(i - 1))
                    {
                        doublePoint(R);
                        addPoints(R, P);
                        doublePoint(R);
                    }
                    else
                    {
                        doublePoint(R);
                        doublePoint(R);
                        // PPlusQ25 holds 2P + Q, for k1 pair 10 and k2 pair 01.
                        addPoints(R, PPlusQ25);
                    }
                }
                else
                {
                    doublePoint(R);
                    doublePoint(R);
                    if (!k2.testBit(i - 1))
                    {
                        addPoints(R, PPlusQ2);
                    }
                    else
                    {
                        addPoints(R, PPlusQ49);
                    }
                }
            }
            i -= 2;
        }

        // An odd number of bits leaves bit 0 unprocessed when i reaches 0. If i ends at -1,
        // nothing remains.
        if (i == 0)
        {
            doublePoint(R);

            if (k1.testBit(0))
            {
                if (k2.testBit(0))
                {
                    // 11
                    addPoints(R, PPlusQ9);
                }
                else
                {
                    // 10
                    addPoints(R, P);
                }
            }
            else if (k2.testBit(0))
            {
                // 01
                addPoints(R, Q);
            }
        }

        return R.toEcPoint();
    }

    /**
     * Replaces the point by its negative, i.e. (x, y) becomes (x, x + y).
     **/
    private void normalize(AffinePoint p)
    {
        if (p.infinity)
        {
            // The point at infinity is its own negative
            return;
        }

        // y <- y + x
        p.yCoord.add((FieldElement2) p.xCoord);
    }

    /**
     * Adds one point to another in affine coordinates.
     *
     * @param P the first summand, replaced by the sum
     * @param Q the second summand
     */
    private void addPoints(
        AffinePoint P,
        AffinePoint Q)
    {
        // Both operands use workA and workB as scratch. Concurrent calls on one instance would
        // corrupt each other.
        if (P.isInfinity())
        {
            if (Q.isInfinity())
            {
                // Adding one infinity to another infinity so nothing
                // changes.
                return;
            }

            // Adding infinity to some other point, so set P to Q.
            P.setInfinity(false);
            P.xCoord.assign(Q.xCoord);
            P.yCoord.assign(Q.yCoord);

            return;
        }

        if (Q.isInfinity())
        {
            // Adding infinity to some other point, so leave P as is.
            return;
        }

        // Equal x-coordinates mean the points are equal or inverses
        if (P.xCoord.equals(Q.xCoord))
        {
            // For points with equal x, the same y means P == Q, so the chord formula would divide
            // by zero.
            if (P.yCoord.equals(Q.yCoord))
            {
                doublePoint(P);
                return;
            }
            else
            {
                // Check whether Q is the negative of P
                workA.assign(Q.xCoord);
                // On this curve form the negative of (x, y) is (x, x + y).
                workA.add((FieldElement2) Q.yCoord);

                if (P.yCoord.equals(workA))
                {
                    // P + Q is the point at infinity
                    P.setInfinity(true);
                    return;
                }

                // Invalid points were given.
                throw new ArithmeticException("Invalid points: During an attempt "
                    + "to add two points it was detected that the points "
                    + "have the same x-coordinate, but are distinct points and "
                    + "are not inverses of one another; one or both of the "
                    + "points are not on the curve and are thus invalid");
            }
        }

        // x coordinates differ here, so the divisor P.x + Q.x is nonzero.
        workA.assign(P.xCoord);
        workA.add((FieldElement2) Q.xCoord);

        ExtendedElement u = workB;

        u.assign(P.yCoord);
        u.add((FieldElement2) Q.yCoord);

        // U = (P.y + Q.y) / (P.x + Q.x)
        u.divide(workA, u);

        // workA = U^2
        workA.assign(u);
        workA.square(workA);

        // workA = U^2 + U
        workA.add((FieldElement2) u);

        // workA = U^2 + U + P.x + Q.x
        workA.add((FieldElement2) P.xCoord);
        workA.add((FieldElement2) Q.xCoord);

        // Add A parameter of curve into X coordinate value
        workA.add((FieldElement2) curveA);

        // P.x = P.x + X3
        P.xCoord.add((FieldElement2) workA);

        // U = U * (P.x + X3)
        u.multiply((FieldElement2) P.xCoord, (FieldElement2) u);

        // U = U + X3
        u.add((FieldElement2) workA);

        // P.y = P.y + U
        P.yCoord.add((FieldElement2) u);

        // P.x = X3
        P.xCoord.assign(workA);
    }

    /**
     * Calculates 2*p in affine coordinates
     * @param p the point, replaced by its double
     */
    private void doublePoint(
        AffinePoint p)
    {
        if (p.isInfinity())
        {
            // Doubling infinity is a no-op
            return;
        }

        // With x = 0 the point is its own negative, so the result is infinity. This also keeps the
        // division below away from the cases it cannot handle.
        if (p.xCoord.isZero())
        {
            p.setInfinity(true);
            return;
        }

        // p.y = p.y / p.x
        p.yCoord.divide(p.xCoord, p.yCoord);

        // p.y = p.y / p.x + p.x, the slope U
        p.yCoord.add((FieldElement2) p.xCoord);

        // workB is shared with addPoints, which returns right after calling this method, so the
        // reuse does not clash.
        ExtendedElement u = workB;

        // u = U ^ 2
        u.assign(p.yCoord);
        u.square(u);

        // u = U ^ 2 + U
        u.add((FieldElement2) p.yCoord);

        // Add A parameter of curve into X coordinate value, giving X3
        u.add((FieldElement2) curveA);

        // p.y = U + 1
        p.yCoord.addOne();

        // p.y = (U + 1) * X3
        p.yCoord.multiply((FieldElement2) u, (FieldElement2) p.yCoord);

        // p.y = p.x ^ 2 + (U + 1) * X3
        p.xCoord.square(p.xCoord);
        p.yCoord.add((FieldElement2) p.xCoord);

        p.xCoord.assign(u);
    }

    /**
     * Returns a new point at infinity.
     **/
    final AffinePoint infinity()
    {
        AffinePoint p = new AffinePoint(this);

        p.xCoord = newFieldZero();
        p.yCoord = newFieldZero();

        p.infinity = true;

        return p;
    }

    final AffinePoint copyPoint(AffinePoint p)
    {
        AffinePoint q = new AffinePoint(this);

        // fromValue builds new elements, so later in-place arithmetic on the copy leaves p
        // unchanged.
        q.xCoord = fromElement(p.xCoord);
        q.yCoord = fromElement(p.yCoord);

        q.infinity = p.infinity;

        return q;
    }

    final AffinePoint toProjective(ECPoint ecPoint)
    {
        AffinePoint projectivePoint = new AffinePoint(this);

        // Any ECPoint equal to the infinity constant maps to a flagged point, and its coordinates
        // are ignored.
        if (ECPoint.POINT_INFINITY.equals(ecPoint))
        {
            // The point at infinity is a special case.
            projectivePoint.xCoord = newFieldZero();
            projectivePoint.yCoord = newFieldZero();
            projectivePoint.infinity = true;

            return projectivePoint;
        }

        projectivePoint.xCoord = fromBigInteger(ecPoint.getAffineX());
        projectivePoint.yCoord = fromBigInteger(ecPoint.getAffineY());

        return projectivePoint;
    }

    @Override
    abstract ExtendedElement newFieldZero();

    @Override
    abstract ExtendedElement fromBigInteger(BigInteger x);

    @Override
    abstract ExtendedElement fromElement(FieldElement2 x);
}
