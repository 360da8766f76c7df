package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.FieldElement;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * This class introduces the interface for a point over an elliptic curve, 
 * it is the super class of all points over an elliptic curve and therefore 
 * encapsulates what is common to all these points.
 * 
 * Two points over an elliptic curves are said to be equal if their 
 * underlying elliptic curve are the same (according to the 
 * EllipticCurve.equals definition) and if the coordinates of these two points 
 * are the same.
 */
public abstract class ECPoint {
    
    /**
     * BigInteger constant 0.
     */
    static BigInteger ZERO = BigInteger.valueOf(0);

    /**
     * BigInteger constant 1.
     */
    static BigInteger ONE = BigInteger.valueOf(1);

    /** Returns itself in the form of an ANS1Object.
     * @return the asn1 object representing this EC Point.
     */
   public abstract ASN1Object toASN1Object();

    /** Adds correctly the going in point to this, that is returns the sum of 
     * this and pt over the curve this point is on top of.
     * @param pt ECPoint to be increments with this ECpoint.
     * @return the resulting ECPoint after the addition.
     */
   public abstract ECPoint add(ECPoint pt);
    
    /** Adds correctly the going in point to this, that is returns the sum of 
     * this and itself over the curve this point is on top of.
     * @return the resulting ECPoint after the multiplication by two.
     */
   public abstract ECPoint doublePoint();

    /** Multiplies correctly the going in point by an integer, that is returns 
     * the result of the multiplication of this by mult over the curve this 
     * point is on top of.
     * @param mult Integer used as the multiplier for this point.
     * @return the resulting ECPoint after the multiplication.
     * @throws IllegalArgumentException - if the given integer mult is 
     *                                    negative.
     */
   public ECPoint multiply(BigInteger mult) throws IllegalArgumentException {
        // A negative multiplier is rejected before anything else, so even the point at infinity
        // throws on it.
        if (mult.compareTo(ZERO) < 0)
            throw new IllegalArgumentException("Given integer " +
                                               "must not be negative.");
            //Any multiple of the point at infinity is the point at infinity
        if (isPointAtInfinity()) 
            return this;
        
        // Zero times any point is the identity, so a fresh point at infinity is built on the same
        // curve.
        if (mult.compareTo(ZERO) == 0)
            return ECPointFactory.getInstance(getCurve());

        // One needs no work. Returning this also keeps the loop below from running on a single-bit
        // value.
        if (mult.compareTo(ONE) == 0)
            return this;

        // This stays -1 only if no bit is found, and then the loop below does not run.
        int someBitSet = -1;

        //First find the location of the highest bit set to 1 
        for (int i = mult.bitLength(); i > 0; i--)
            if (mult.testBit(i)) {
                // The search starts at bitLength(), which is one above the top set bit. For a
                // positive value it stops at bitLength() - 1.
                someBitSet = i;
                // Only the highest set bit is needed. It is already covered by starting product at
                // this.
                break;
            }
        
        // Product starts at 1 * this, standing for the highest set bit.
        ECPoint product = this;
        // This is the base point added back for each 1 bit. It never changes during the loop.
        ECPoint tempPoint = this;

        /* Start from the leftmost bit set to one then for each consecutive 
         * bit of mult, double the running point product and, if the bit 
         * is 1, also add this point to it. 
         */
        for (int i = someBitSet - 1; i > -1; i--) {
            // Each step shifts the partial multiplier left by one bit. For mult = 5 (binary 101):
            // P, then 2P at bit 1, then 4P + P = 5P at bit 0.
            product = product.doublePoint();
            if (mult.testBit(i))
                product = product.add(tempPoint);
        }
        // The result is either this or a point made by doublePoint and add on the same curve.
        return product;
    }
    
    /** Returns true if this point is the point at infinity.
     * @return true if this point is the point at infinity 
     *          (e.g. nothing much interseting).
     */
    public abstract boolean isPointAtInfinity();

    /** Returns the underlying curve for this elliptic curve.
     * @return EllipticCurve on which this point lies.
     */
   public abstract EllipticCurve getCurve();

    /** Returns the x coordinate of this elliptic curve point.
     * @return FieldElement representing the x coordinate on top of the 
     *         underlying field of the curve this point 
     *         is on top of.
     */
   public abstract FieldElement getXCoordinate();

    /** Returns the y coordinate of this elliptic curve point.
     * @return FieldElement representing the y coordinate on top of the 
     *         underlying field of the curve this point is 
     *         on top of.
     */
   public abstract FieldElement getYCoordinate();

    /** Returns true if pt is equal to this point according to the definition of
     * EC point equality.
     * @param pt the ECPoint to test equality against this ECPoint.
     * @return true if pt and this ECPoint are equal.
     */
   @Override
   public abstract boolean equals(Object pt);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String toString();
}
