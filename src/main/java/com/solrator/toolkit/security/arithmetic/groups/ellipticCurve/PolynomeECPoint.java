/*
 * Represents a point on an elliptic curve whose coordinates are Polynomial field elements, with a
 * null x coordinate standing for the point at infinity. The group formulas match curves y^2 + xy =
 * x^3 + ax^2 + b over a field where addition and subtraction coincide, so negating (x, y) gives
 * (x, x + y). add and doublePoint return new points, while addPoint and setDoublePoint overwrite
 * this point in place using scratch polynomials allocated once per instance, and multiply is built
 * on that in-place pair. The scratch fields, base and negatedBase are overwritten by every call
 * that uses them.
 */
package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.FieldElement;
import com.solrator.toolkit.security.arithmetic.fields.Polynomial;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

public class PolynomeECPoint extends ECPoint {
    /**
     * Null in both means the point at infinity; when non-null they are the very objects held in
     * xStorage and yStorage, so in-place updates write into that storage.
     */
    Polynomial xCoordinate, yCoordinate;
    /* storage for coordinates */
    volatile Polynomial xStorage, yStorage;
    /**
     * Curve of this point; add and equals compare it with the other point's curve, and its
     * coefficient a enters every new x coordinate.
     */
    EllipticCurve curve;
    /* temporary value for the add/sub operations */
    volatile Polynomial tempX, tempY;
    /* lambda used for add/sub operations */
    volatile Polynomial lambda;
    /* scratch space for add/sub operations */
    Polynomial scratch, xSum, one, zero;
    /* base and negated base points for multiply */
    PolynomeECPoint base, negatedBase;
    /*
     * Constructs a point at infinity for the given curve
     */
    public PolynomeECPoint(EllipticCurve curve) {
        xCoordinate = null;
        yCoordinate = null;
        this.curve = curve;
        // Scratch polynomials are seeded from coefficient a, but every use copies a value into
        // them first, so the seed is never read.
        tempX = new Polynomial((Polynomial) this.curve.coefficientA);
        tempY = new Polynomial(tempX);
        lambda = new Polynomial(tempX);
        scratch = new Polynomial(tempX);
        xSum = new Polynomial(tempX);
        one = (Polynomial) curve.field.getOneElement();
        zero = (Polynomial) curve.field.getZeroElement();
        xStorage = new Polynomial(tempX);
        yStorage = new Polynomial(tempX);
        // The helper points for multiply come from the private constructor, which gives them their
        // own storage; for a point at infinity multiply returns before touching them.
        base = new PolynomeECPoint(this);
        negatedBase = new PolynomeECPoint(this);
    }

    /*
     * Constructs a point using the supplied x and y coordinates and for the
     * given curve
     */
    public PolynomeECPoint(Polynomial xValue, Polynomial yValue, EllipticCurve curve) {
        xCoordinate = new Polynomial(xValue);
        yCoordinate = new Polynomial(yValue);
        this.curve = curve;
        tempX = new Polynomial((Polynomial) this.curve.coefficientA);
        tempY = new Polynomial(tempX);
        lambda = new Polynomial(tempX);
        scratch = new Polynomial(tempX);
        xSum = new Polynomial(tempX);
        one = (Polynomial) curve.field.getOneElement();
        zero = (Polynomial) curve.field.getZeroElement();
        // Storage aliases the coordinates, so in-place operations later write into these same
        // objects.
        xStorage = xCoordinate;
        yStorage = yCoordinate;
        base = new PolynomeECPoint(this);
        negatedBase = new PolynomeECPoint(this);
    }

    /**
     * Gives the new point its own storage holding p's coordinates and leaves every scratch field
     * null, so it can be the argument of addPoint but must not be the receiver of addPoint,
     * doublePoint, setDoublePoint or multiply, which need those fields.
     */
    private PolynomeECPoint(PolynomeECPoint p) {
        xStorage = new Polynomial(p.xStorage);
        yStorage = new Polynomial(p.yStorage);
        if (p.xCoordinate == null) {
            xCoordinate = null;
            yCoordinate = null;
        } else {
            xCoordinate = xStorage;
            yCoordinate = yStorage;
        }
        this.curve = p.curve;
        tempX = null;
        tempY = null;
        lambda = null;
        scratch = null;
        xSum = null;
        one = null;
        zero = null;
        base = null;
        negatedBase = null;
    }

    /**
     * Points are equal when their curves are equal and they are both at infinity or have equal x
     * and y; an object of another type gives false.
     */
    public boolean equals(Object obj)
            throws IllegalArgumentException {
        if (!(obj instanceof PolynomeECPoint))
            return false;
        PolynomeECPoint p = (PolynomeECPoint) obj;
        if (!curve.equals(p.curve))
            return false;

        if (xCoordinate == null) {
            return p.xCoordinate == null;
        }
        if (!xCoordinate.equals(p.xCoordinate))
            return false;
        if (!yCoordinate.equals(p.yCoordinate))
            return false;
        return true;
    }

    /**
     * Returns a new point for the chord sum, except that when one operand is at infinity the other
     * operand itself is returned, so the result may be one of the inputs.
     */
    public ECPoint add(ECPoint p)
            throws IllegalArgumentException {
        if (!(p instanceof PolynomeECPoint))
            throw new IllegalArgumentException();
        PolynomeECPoint point = (PolynomeECPoint) p;
        if (!curve.equals(point.curve))
            throw new IllegalArgumentException();
        if (xCoordinate == null) {
            return point;
        }
        if (point.xCoordinate == null) {
            return this;
        }
        // Equal x means the other point is this point, handled by doubling, or its negative (x, x
        // + y), whose sum is infinity.
        if (xCoordinate.equals(point.xCoordinate)) {
            if (yCoordinate.equals(point.yCoordinate)) {
                return doublePoint();
            }
            return new PolynomeECPoint(curve);
        }
        Polynomial lambda = new Polynomial(yCoordinate);
        // y1 + y2
        lambda.setAdd(point.yCoordinate);
        // x1 + x2
        Polynomial temp = new Polynomial(xCoordinate);
        temp.setAdd(point.xCoordinate);
        temp.setMultiplicativeInverse();
        // lambda = (y1+y2) / (x1+x2)
        lambda.setMultiply(temp);
        // x3 = lambda^2 + lambda + x1 + x2 + a.
        temp = new Polynomial(lambda);
        temp.setMultiply(lambda);
        temp.setAdd(lambda);
        temp.setAdd(xCoordinate);
        temp.setAdd(point.xCoordinate);
        temp.setAdd((Polynomial) curve.getA());
        // y3 = lambda(x1 + x3) + x3 + y1.
        Polynomial temp2 = new Polynomial(xCoordinate);
        temp2.setAdd(temp);
        temp2.setMultiply(lambda);
        temp2.setAdd(temp);
        temp2.setAdd(yCoordinate);
        return new PolynomeECPoint(temp, temp2, curve);
    }

    /**
     * Adds p into this point in place with the same rules as add; p at infinity leaves this
     * unchanged, and this at infinity copies p's coordinates into its own storage.
     */
    void addPoint(PolynomeECPoint p)
            throws IllegalArgumentException {
        if (p.xCoordinate != null) {
            if (xCoordinate == null) {
                xCoordinate = xStorage;
                yCoordinate = yStorage;
                xCoordinate.copy(p.xCoordinate);
                yCoordinate.copy(p.yCoordinate);
            } else {
                if (xCoordinate.equals(p.xCoordinate))
                    if (yCoordinate.equals(p.yCoordinate))
                        setDoublePoint();
                    else {
                        xCoordinate = null;
                        yCoordinate = null;
                    }
                else {
                    // x1 + x2
                    xSum.copy(xCoordinate);
                    // x1 + x2 is kept in xSum because it is needed both as the denominator of
                    // lambda and in the new x.
                    xSum.setAdd(p.xCoordinate);
                    lambda.copy(yCoordinate);
                    lambda.setAdd(p.yCoordinate);
                    scratch.copy(xSum);
                    scratch.setMultiplicativeInverse();
                    lambda.setMultiply(scratch);
                    // The result is built in tempX and tempY and copied in only at the end,
                    // because y3 still needs the old x1 and y1.
                    tempX.copy(lambda);
                    tempX.setMultiply(lambda);
                    tempX.setAdd(lambda);
                    tempX.setAdd(xSum);
                    tempX.setAdd((Polynomial) curve.getA());
                    tempY.copy(xCoordinate);
                    tempY.setAdd(tempX);
                    tempY.setMultiply(lambda);
                    tempY.setAdd(tempX);
                    tempY.setAdd(yCoordinate);
                    xCoordinate.copy(tempX);
                    yCoordinate.copy(tempY);
                }
            }
        }
    }

    /**
     * Tangent doubling with lambda = x + y/x, x3 = lambda^2 + lambda + a and y3 = x^2 + (lambda +
     * 1)x3; returns this for infinity and a new point otherwise, with intermediate values held in
     * this instance's scratch fields.
     */
    public ECPoint doublePoint()
            throws IllegalArgumentException {
        if (xCoordinate == null)
            return this;
        // A point with x = 0 is its own negative, since (0, y) negates to (0, 0 + y), so its
        // double is infinity; this check also keeps zero from being inverted.
        if (xCoordinate.equals(zero)) {
            return new PolynomeECPoint(curve);
        }
        lambda.copy(xCoordinate);
        lambda.setMultiplicativeInverse();
        lambda.setMultiply(yCoordinate);
        lambda.setAdd(xCoordinate);
        tempX.copy(lambda);
        tempX.setMultiply(lambda);
        tempX.setAdd(lambda);
        tempX.setAdd((Polynomial) curve.getA());
        tempY.copy(one);
        tempY.setAdd(lambda);
        tempY.setMultiply(tempX);
        scratch.copy(xCoordinate);
        scratch.setMultiply(xCoordinate);
        tempY.setAdd(scratch);
        return new PolynomeECPoint(tempX, tempY, curve);
    }

    /**
     * Same doubling as doublePoint but overwrites this point; x = 0 turns it into infinity by
     * nulling the coordinates, while storage stays available for a later addPoint.
     */
    public void setDoublePoint()
            throws IllegalArgumentException {
        if (xCoordinate == null)
            return;
        if (xCoordinate.equals(zero)) {
            xCoordinate = null;
            yCoordinate = null;
            return;
        }
        lambda.copy(xCoordinate);
        lambda.setMultiplicativeInverse();
        lambda.setMultiply(yCoordinate);
        lambda.setAdd(xCoordinate);
        tempX.copy(lambda);
        tempX.setMultiply(lambda);
        tempX.setAdd(lambda);
        tempX.setAdd((Polynomial) curve.getA());
        tempY.copy(one);
        tempY.setAdd(lambda);
        tempY.setMultiply(tempX);
        scratch.copy(xCoordinate);
        scratch.setMultiply(xCoordinate);
        tempY.setAdd(scratch);
        // The coordinates are overwritten only after tempY has used the old x for x^2.
        xCoordinate.copy(tempX);
        yCoordinate.copy(tempY);
    }

    /**
     * Computes kP by the signed-binary method with h = 3k: starting from P covers the top bit of
     * h, and for each lower bit i down to 1 the result is doubled, then P is added where h has a 1
     * and k a 0, or subtracted where k has a 1 and h a 0. For k = 3, h = 1001 in binary: i = 2
     * doubles to 2P, i = 1 doubles to 4P and subtracts P, giving 3P. For k = 1, h = 11 and the
     * loop body never runs, so P is returned.
     */
    public ECPoint multiply(BigInteger k)
            throws IllegalArgumentException {
        if (xCoordinate == null)
            return this;
        if (k.compareTo(BigInteger.valueOf(0L)) == 0)
            return new PolynomeECPoint(curve);
        BigInteger r = k.multiply(BigInteger.valueOf(3L));
        /*
         * result point initialised to this point
         */
        PolynomeECPoint result = new PolynomeECPoint(xCoordinate, yCoordinate,
                curve);
        /* initialise base point for all additions */
        base.xCoordinate.copy(xCoordinate);
        base.yCoordinate.copy(yCoordinate);
        /* initialise negated base point for needed subtractions */
        negatedBase.xCoordinate.copy(xCoordinate);
        negatedBase.yCoordinate.copy(yCoordinate);
        // negatedBase becomes (x, x + y), the negative of this point, so adding it subtracts P.
        negatedBase.yCoordinate.setAdd(xCoordinate);
        int i = r.bitLength() - 1;
        // The pre-decrement skips the top bit, already used by starting at P, and the loop stops
        // before bit 0, where 3k and k always agree.
        while (--i > 0) {
            result.setDoublePoint();
            if (r.testBit(i) && !k.testBit(i)) {
                /* bit set only in 3k: add */
                result.addPoint(base);
            } else if (k.testBit(i) && !r.testBit(i)) {
                /* bit set only in k: subtract */
                result.addPoint(negatedBase);
            }
        }
        return result;
    }

    public boolean isPointAtInfinity() {
        return (xCoordinate == null);
    }

    public EllipticCurve getCurve() {
        return curve;
    }

    public FieldElement getXCoordinate() {
        return xCoordinate;
    }

    public FieldElement getYCoordinate() {
        return yCoordinate;
    }

    /**
     * Infinity prints as ( 0 ); other points print both coordinates in hexadecimal from their
     * BigInteger values.
     */
    public String toString() {
        if (xCoordinate == null) {
            return "( 0 )";
        }
        return "(" + xCoordinate.getBigInteger().toString(16) + ","
                + yCoordinate.getBigInteger().toString(16) + ")";
    }

    /**
     * Encodes infinity as one zero byte and any other point as 0x04 followed by the x bytes then
     * the y bytes, the uncompressed point layout of SEC 1; lengths come from each coordinate's own
     * OCTET_STRING, so two 21-byte coordinates give 43 bytes.
     */
    public ASN1Object toASN1Object() {
        byte[] encoded = null;
        if (xCoordinate == null) {
            encoded = new byte[1];
            encoded[0] = 0;
        } else {
            OCTET_STRING x = (OCTET_STRING) xCoordinate.toASN1Object();
            OCTET_STRING y = (OCTET_STRING) yCoordinate.toASN1Object();
            byte[] xb = (byte[]) x.getValue();
            byte[] yb = (byte[]) y.getValue();
            encoded = new byte[xb.length + yb.length + 1];
            encoded[0] = 0x04;
            System.arraycopy(xb, 0, encoded, 1, xb.length);
            System.arraycopy(yb, 0, encoded, 1 + xb.length, yb.length);
        }
        return new OCTET_STRING(encoded);
    }
}
