package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The point arithmetic of one elliptic curve domain: scalar multiplication, addition, the twin
 * multiplication of signature verification and the validation of points.
 * <p>
 * {@link #forDomain(ECParameterSpec, CurveBase)} picks the implementation that fits the field: the
 * fixed-size prime field elements for fields of up to 160, 192, 224, 256, 320, 384, 512 and 521
 * bits, a general prime field element beyond that, and {@link F2mECPointMultiplier} for binary
 * fields. An instance keeps working storage, so it must not be shared between threads.
 */
abstract class CurveBase {

    /** The domain parameters this instance computes on. */
    final ECParameterSpec params;

    /**
     * Stores the parameters unchecked. forDomain runs checkDomain before building any subclass.
     */
    CurveBase(ECParameterSpec params) {
        this.params = params;
    }

    /** Returns a new element holding zero. */
    abstract FieldElement2 newFieldZero();

    /** Returns a new element holding the value, taken as it is. */
    abstract FieldElement2 fromBigInteger(BigInteger value);

    /** Returns a new element holding a copy of the prototype's value. */
    abstract FieldElement2 fromElement(FieldElement2 prototype);

    /** Returns k * P. */
    abstract ECPoint multiply(BigInteger k, ECPoint P);

    /** Returns P + Q. */
    abstract ECPoint add(ECPoint P, ECPoint Q);

    /** Returns k * P + l * Q. */
    abstract ECPoint multiplyAndAdd(BigInteger k, ECPoint P, BigInteger l, ECPoint Q);

    /** Returns the domain parameters. */
    final ECParameterSpec getParameters() {
        return params;
    }

    /**
     * Returns an instance for the domain, after checking the domain parameters: previous itself if
     * it already computes on the same domain.
     *
     * @throws InvalidAlgorithmParameterException if the domain parameters are not valid
     */
    static CurveBase forDomain(ECParameterSpec params, CurveBase previous)
            throws InvalidAlgorithmParameterException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("EC domain parameters are required");
        }
        // A matching previous instance is handed back as is, skipping checkDomain and the cost of
        // building a new one.
        if (previous != null && EcParameterFactory.isSameDomain(previous.params, params)) {
            return previous;
        }
        // Checked before the field type is inspected, so unsupported field classes fail here with
        // a clear message.
        checkDomain(params);
        ECField field = params.getCurve().getField();
        if (field instanceof ECFieldF2m) {
            return new F2mECPointMultiplier(params);
        }
        // Each branch takes every size up to its bound. A 255-bit field uses the 256-bit class.
        int size = field.getFieldSize();
        if (size <= 160) {
            return new PrimeCurveAlpha(params);
        } else if (size <= 192) {
            return new PrimeCurveBeta(params);
        } else if (size <= 224) {
            return new PrimeCurveGamma(params);
        } else if (size <= 256) {
            return new PrimeCurveDelta(params);
        } else if (size <= 320) {
            return new PrimeCurveEpsilon(params);
        } else if (size <= 384) {
            return new PrimeCurveZeta(params);
        } else if (size <= 512) {
            return new PrimeCurveEta(params);
        } else if (size == 521) {
            return new PrimeCurveIota(params);
        }
        return new PrimeCurveTheta(params);
    }

    /**
     * Returns an instance for the domain of a key; see {@link #forDomain(ECParameterSpec, CurveBase)}.
     *
     * @throws GeneralSecurityException if the domain parameters are not valid
     */
    static CurveBase forParameters(ECParameterSpec params, CurveBase previous) throws GeneralSecurityException {
        // InvalidAlgorithmParameterException is a GeneralSecurityException, so failures pass
        // through unchanged.
        return forDomain(params, previous);
    }

    /**
     * Checks that the point is a point of this domain: not the point at infinity, its coordinates
     * field elements and on the curve; with checkOrder also that order * point is the point at
     * infinity.
     *
     * @throws InvalidKeyException if it is not
     */
    final void validatePoint(ECPoint point, boolean checkOrder) throws GeneralSecurityException {
        // Must come first, because isOnCurve reads the affine coordinates, which are null for the
        // point at infinity.
        if (point == null || ECPoint.POINT_INFINITY.equals(point)) {
            throw new InvalidKeyException("The EC point is the point at infinity");
        }
        // This also rejects coordinates outside the field, not just points off the curve.
        if (!isOnCurve(point, params.getCurve())) {
            throw new InvalidKeyException("The EC point is not on the curve");
        }
        // Without checkOrder, a point on the curve but outside the generator's subgroup is
        // accepted. The check costs one full scalar multiplication.
        if (checkOrder && !ECPoint.POINT_INFINITY.equals(multiply(params.getOrder(), point))) {
            throw new InvalidKeyException("The EC point is not of the order of the generator");
        }
    }

    /**
     * The width-5 signed digits of value, least significant first: each digit is 0 or odd between
     * -15 and 15. The input is cleared.
     */
    final byte[] toSignedWindowDigits(UnsignedBigInt input) {
        // A negative digit adds to the value, which may carry one word beyond the input's words.
        byte[] bytes = new byte[(input.words.length + 1) << 2];
        // words[0] is the least significant word, so w = 0 fills the last four bytes, big-endian.
        // With 8 words the array is 36 bytes, and the first 4 stay zero.
        for (int w = 0; w < input.words.length; w++) {
            int word = input.words[w];
            int at = bytes.length - 1 - (w << 2);
            bytes[at] = (byte) word;
            bytes[at - 1] = (byte) (word >>> 8);
            bytes[at - 2] = (byte) (word >>> 16);
            bytes[at - 3] = (byte) (word >>> 24);
        }
        // The input's words are no longer needed once copied.
        input.clear();
        UnsignedBigInt value = new UnsignedBigInt(bytes);
        // Wiped so that no copy of the value stays in the array.
        java.util.Arrays.fill(bytes, (byte) 0);
        // Each step consumes one bit, and a negative digit can add one more. For 31 (5 bits) the
        // digits are -1,0,0,0,0,1, six in all.
        byte[] digits = new byte[value.bitLength() + 1];
        int i = 0;
        while (!value.isZero()) {
            int d = 0;
            // An odd value has odd low five bits, 1 to 31. Values from 16 up map to -15..-1. After
            // the subtraction the value is a multiple of 32, so the next four digits are zero.
            if (value.isOdd()) {
                d = value.words[0] & 0x1f;
                if (d >= 16) {
                    d -= 32;
                }
                // A negative d adds to the value, which is where the spare carry word is needed.
                value.subtractInt(d);
            }
            digits[i++] = (byte) d;
            value.shiftRight1();
        }
        value.clear();
        return digits;
    }

    /** The signed digits of value; see {@link #toSignedWindowDigits(UnsignedBigInt)}. */
    final byte[] toSignedDigits(UnsignedBigInt value) {
        // Like the method it calls, this clears its input.
        return toSignedWindowDigits(value);
    }

    /**
     * Whether the affine point satisfies the curve equation, y^2 = x^3 + ax + b over a prime
     * field, y^2 + xy = x^3 + ax^2 + b over a binary field.
     */
    static boolean isOnCurve(ECPoint point, EllipticCurve curve) {
        // Callers must rule out the point at infinity first, since its coordinates are null here.
        BigInteger x = point.getAffineX();
        BigInteger y = point.getAffineY();
        ECField field = curve.getField();
        if (field instanceof ECFieldFp) {
            BigInteger p = ((ECFieldFp) field).getP();
            // Coordinates must already be reduced. Otherwise x + p would pass the modular
            // comparison.
            if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0) {
                return false;
            }
            // (x^2 + a) * x + b equals x^3 + ax + b, with a single reduction at the end.
            BigInteger right = x.multiply(x).add(curve.getA()).multiply(x).add(curve.getB()).mod(p);
            return y.multiply(y).mod(p).equals(right);
        }
        ECFieldF2m f2m = (ECFieldF2m) field;
        int m = f2m.getM();
        // An element of GF(2^m) has degree below m, so its bit length is at most m.
        if (x.signum() < 0 || x.bitLength() > m || y.signum() < 0 || y.bitLength() > m) {
            return false;
        }
        BigInteger f = f2m.getReductionPolynomial();
        BigInteger x2 = F2mFieldElement.multiplyMod(x, x, f);
        // In GF(2^m), addition is XOR.
        BigInteger left = F2mFieldElement.multiplyMod(y, y, f).xor(F2mFieldElement.multiplyMod(x, y, f));
        BigInteger right = F2mFieldElement.multiplyMod(x2, x, f).xor(F2mFieldElement.multiplyMod(curve.getA(), x2, f))
                .xor(curve.getB());
        return left.equals(right);
    }

    /**
     * Checks the domain parameters: a prime field of an odd prime or a binary field, curve
     * coefficients that are field elements and give a non-singular curve, a generator on the curve
     * and an order greater than one.
     */
    private static void checkDomain(ECParameterSpec params) throws InvalidAlgorithmParameterException {
        EllipticCurve curve = params.getCurve();
        ECField field = curve.getField();
        BigInteger a = curve.getA();
        BigInteger b = curve.getB();
        if (field instanceof ECFieldFp) {
            BigInteger p = ((ECFieldFp) field).getP();
            // Any p below 4 is rejected, which excludes both 2 and 3. isProbablePrime(64) errs
            // with probability at most 2^-64.
            if (p.bitLength() < 3 || !p.isProbablePrime(64)) {
                throw new InvalidAlgorithmParameterException("The EC field prime is not an odd prime");
            }
            if (a.signum() < 0 || a.compareTo(p) >= 0 || b.signum() < 0 || b.compareTo(p) >= 0) {
                throw new InvalidAlgorithmParameterException("The EC curve coefficients are not field elements");
            }
            // 4a^3 + 27b^2 != 0
            BigInteger discriminant = a.pow(3).shiftLeft(2).add(b.pow(2).multiply(BigInteger.valueOf(27))).mod(p);
            if (discriminant.signum() == 0) {
                throw new InvalidAlgorithmParameterException("The EC curve is singular");
            }
        } else if (field instanceof ECFieldF2m) {
            // For binary fields, only b = 0 is rejected here.
            if (b.signum() == 0) {
                throw new InvalidAlgorithmParameterException("The EC curve is singular");
            }
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported EC field: " + field.getClass().getName());
        }
        ECPoint g = params.getGenerator();
        // Null and infinity are tested before isOnCurve, which would fail on their coordinates.
        if (g == null || ECPoint.POINT_INFINITY.equals(g) || !isOnCurve(g, curve)) {
            throw new InvalidAlgorithmParameterException("The EC generator is not a point on the curve");
        }
        // Requires an order of at least 2 and a cofactor of at least 1.
        if (params.getOrder().compareTo(BigInteger.ONE) <= 0 || params.getCofactor() < 1) {
            throw new InvalidAlgorithmParameterException("The EC order or cofactor is not valid");
        }
    }
}
