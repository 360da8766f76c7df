package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldElement;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/** This class represents a point on top of an elliptic curve lying on top of
 * the field of integers modulo a prime.
 * 
 * Two points P1 and P2 are said to be equal if the underlying elliptic curve 
 * is the same according to the EllipticCurve.equals definition and if their 
 * coordinates are the same.
 * 
 * The point E(x,y) belongs to an elliptic curve of equation 
 * y^2 = x^3  + ax + b over GF(p) is represented as (x,y).
 * 
 * When n is the byte length of the field order, the format of the 
 * uncompressed point is
 * 
 *            0x04   x       y
 *          -------------------------
 *            1 byte n bytes n bytes
 * 
 * Compressed encoding is not supported.
 */
public class ECPointGFp extends ECPoint{

    //The coordinates of the point
    private FieldElement xCoordinate, yCoordinate;

    //Whether this point is the point at infinity
    private boolean pointAtInfinity;

    //The elliptic curve the point lies on
    private EllipticCurve curve;

    //The field
    private Field field;

    /** Instantiates a new point at infinity.
     * @param curve the curve this point will lie on.
     */
    protected ECPointGFp(EllipticCurve curve) {
        // The point at infinity has no coordinates. The getters return null, so code calling them
        // must first check isPointAtInfinity.
        pointAtInfinity = true;
        xCoordinate = yCoordinate = null;
        this.curve = curve;
        field = curve.getField();
    }

    /** Instantiates a new point with the given coordinates and curve.
     * @param x the x coordinate as a field element of the given field.  
     * @param y the y coordinate as a field element of the given field.  
     * @param curve the elliptic curve this point will lie on.  
     * @throws IllegalArgumentException -if x and y do not lie in the same 
     *                                    field, or x and y do not satisfy the 
     *                                    curve's equation
     */
    public ECPointGFp(FieldElement x, FieldElement y, EllipticCurve curve) 
                              throws IllegalArgumentException {
        
        // Public construction always checks the curve equation.
        initialize(x, y, curve, true);
    }

    /** Allows skipping the curve check, used for the results of 
     * point arithmetic.
     * 
     * @param x the x coordinate as a field element of the given field.  
     * @param y the y coordinate as a field element of the given field.  
     * @param curve the elliptic curve this point will lie on.  
     * @param checkPoint whether or not to check that 
     *        this ECPoint lies on the given elliptic curve
     * @throws IllegalArgumentException -if x and y do not lie in the same 
     *                                   field, or x and y do not satisfy the 
     *                                   curve's equation, and the boolean 
     *                                   value given is true
     */
    ECPointGFp(FieldElement x, FieldElement y, EllipticCurve curve, 
               boolean checkPoint) throws IllegalArgumentException {
        
        // Passing false skips only the curve equation; the field checks in initialize still run.
        initialize(x, y, curve, checkPoint);
    }

    /** All the initialization the constructors need with checks.
     * 
     * @param x the x coordinate as a field element of the given field.  
     * @param y the y coordinate as a field element of the given field.  
     * @param curve the elliptic curve this point will lie on.  
     * @param check whether or not to check that this ECPoint lies 
     *        on the given elliptic curve.
     * @throws IllegalArgumentException -if x and y do not lie in the same 
     *                                    field, or x and y do not satisfy the 
     *                                    curve's equation, and the boolean 
     *                                    value given is true
     */
    private void initialize(FieldElement x, FieldElement y, 
                            EllipticCurve curve, boolean check) 
                                        throws IllegalArgumentException {
        // Both coordinates must share one field before any arithmetic is done on them.
        if (!x.getField().equals(y.getField()))
            throw new IllegalArgumentException("Fatal Error. The " +
                                               "field elements are not " +
                                               "linked to the same field.");

        // The coordinates must also share the curve's field, or the curve equation would mix
        // fields.
        if (!x.getField().equals(curve.getField()))
            throw new IllegalArgumentException("Fatal Error. The " +
                                                "field elements and the " +
                                                "curve are not linked to the " +
                                                "same field.");
        
        // The fields are set before the check because isOnCurve reads them.
        pointAtInfinity = false;
        xCoordinate = x;
        yCoordinate = y;
        this.curve = curve;
        field = this.curve.getField();
        
        // A failed check throws from the constructor, so no object is ever returned for that
        // point.
        if (check)
            if (!isOnCurve())
                throw new IllegalArgumentException("Fatal Error. " +
                                                    "This is not a valid " +
                                                    "point on this curve.");
        
    }

    /**
     * The format of the uncompressed point is
     * 
     *           0x04   x       y
     *         -------------------------
     *           1 byte n bytes n bytes
     * 
     * where n is the byte length of the field order. The point at infinity 
     * is encoded as a single zero byte.
     * @return the OCTET STRING encoding of this EC point
     * 
     */
    @Override
    public ASN1Object toASN1Object() {

        // The coordinates are written as unsigned big-endian integers, right-aligned and
        // left-padded with zeros to length bytes.
        BigInteger xBigInt;
        BigInteger yBigInt;
        
        // A single zero byte is the infinity encoding that ECPointFactory decodes back.
        if (isPointAtInfinity()) 
            return new OCTET_STRING(new byte[1]); 
            
        byte[] format = new byte[1];

        // This must match the length ECPointFactory uses, or a re-decoded point fails its size
        // check.
        int length =  (field.getNumberOfElements().bitLength() + 7)/8;

        xBigInt = xCoordinate.getBigInteger();
        yBigInt = yCoordinate.getBigInteger();

            
            // uncompressed format
        format[0] = 4;
        // A new array is all zeros, which gives the leading padding for short coordinates.
        byte[] result = new byte[2 * length + 1];
        byte[] yResult = yBigInt.toByteArray();
        // y ends at the last byte. For length 32, a 31-byte y is copied starting at offset 34.
        System.arraycopy(yResult, 0, result, 
                         2 * length + 1 - yResult.length, yResult.length);
        byte[] xResult = xBigInt.toByteArray();
        // x ends at index length, just before y starts.
        System.arraycopy(xResult, 0, result, 
                         length + 1 - xResult.length, xResult.length);
        // The tag is written last, at index 0.
        System.arraycopy(format, 0, result, 0, 1);
        return new OCTET_STRING(result); 
    }

    /** Performs the addition law of this ECGroup rules (other has to be on the 
     * same elliptic curve). That is finds the coordinates of 
     * the sum point (because the sum of two points on an elliptic curve
     * is always a point on this curve).
     * 
     *  @param other the ECPoint to be incremented with this point.
     *  @return the resulting EC point.
     */
    @Override
    public ECPoint add(ECPoint other) {

        // Infinity is the identity, so the other point is returned as it is, not copied.
        if (isPointAtInfinity())
            return other;

        if (other.isPointAtInfinity())
            return this;

        // The formulas below are symmetric in the two points, so it does not matter which one is
        // called index 1.
        FieldElement x1 = other.getXCoordinate();
        FieldElement y1 = other.getYCoordinate();

        FieldElement x0 = getXCoordinate();
        FieldElement y0 = getYCoordinate();

        // if x1 is x0: equal points are doubled, otherwise the result 
        // is the point at infinity
        if (x0.equals(x1)) 
            if (y0.equals(y1))
                return doublePoint();
            else
                return new ECPointGFp(curve);

        // naive ECC with affine coordinates
        //lambda = (y1 - y0) / (x1 - x0)
        FieldElement lambda = ((y1.subtract(y0)).multiply(
                               (x1.subtract(x0)).multiplicativeInverse()));

        //tmpAr = lambda^2 - x0 - x1
        FieldElement tmpAr = lambda.multiply(lambda).subtract(x0).subtract(x1);
        //tmpY = lambda * (x0 - tmpAr) - y0
        FieldElement tmpY = x0.subtract(tmpAr).multiply(lambda).subtract(y0);

        // A sum of two points on the curve is on the curve, so the check is skipped for speed.
        return new ECPointGFp(tmpAr, tmpY, curve, false);
    }

    /** Doubles the point that is multiplies the point by 2 that is 
     * result = 2 * this.
     * @return 2 * this.
     */
    @Override
    public ECPoint doublePoint() {

        // Twice the identity is the identity.
        if (isPointAtInfinity())
            return this;

        FieldElement x0 = getXCoordinate();
        FieldElement y0 = getYCoordinate();

        //if the point is y0 = 0 then return point of infinity
        if (y0.equals(field.getZeroElement())) 
            return new ECPointGFp(curve);

        //naive ECC
        //lambda = (3x0^2 + a)/(2y0)
        FieldElement inverseOf2y0 = ((y0.add(y0))).multiplicativeInverse();
        // The squared x is reused three times to form 3x0^2 without a scalar multiply.
        FieldElement x0sq = x0.multiply(x0);
        FieldElement lambda = ((x0sq.add(x0sq).add(
                                x0sq).add(curve.getA())).multiply(inverseOf2y0));

        //ar = lambda^2 - 2 x0
        FieldElement ar = lambda.multiply(lambda).subtract(
                          x0).subtract(x0);
        //y2 = lambda * (x0 - ar) - y0
        FieldElement y2 = x0.subtract(ar).multiply(lambda).subtract(
                                                  y0);

        // As in add, the result of the formula is already on the curve, so the check is skipped.
        return new ECPointGFp(ar, y2, curve, false);
    }

    /** Returns true if this point is the point at infinity.
     * @return true if this point is the point at infinity (nothing much 
     *         interesting).
     */
    @Override
    public boolean isPointAtInfinity() {
        // This flag, not the null coordinates, is what marks the point at infinity.
        return pointAtInfinity;
    }

    /** Returns the underlying curve for this elliptic curve.
     * @return this EllipticCurve.
     */
    @Override
    public EllipticCurve getCurve() {
        return curve;
    }

    /** Returns the x coordinate of this elliptic curve point.
     * @return the X coordinate.
     */
    @Override
    public FieldElement getXCoordinate() {
        return xCoordinate;
    }

    /** Returns the y coordinate of this elliptic curve point.
     * @return the Y coordinate.
     */
    @Override
    public FieldElement getYCoordinate() {
        return yCoordinate;
    }

    /** Returns true if pt is equal to this point according to the definition of
     * EC point equality as given in the introduction.
     * @param pt the ECPoint to be equated to this ECPOint.
     * @return true if both ECPoints are equal.
     */
    @Override
    public boolean equals(Object pt)
    {
        // Any ECPoint subclass can compare equal if it has the same curve and coordinates.
        if (pt instanceof ECPoint) {
            ECPoint ptEC = (ECPoint)pt;
            // The curve is compared first. For a point at infinity the coordinates are null, so
            // it is compared by its flag before any coordinate is read.
            if (curve.equals(ptEC.getCurve()))
                    if (pointAtInfinity || ptEC.isPointAtInfinity())
                        return pointAtInfinity && ptEC.isPointAtInfinity();
                    else if (xCoordinate.equals(ptEC.getXCoordinate())
                    	&& yCoordinate.equals(ptEC.getYCoordinate())) 
                        return true;
                    else return false;
            else 
                return false;
        } else
            return false;
    }

    /** Tests whether the given point lies actually on the curve by testing 
     * the computation y^2 = x^3 + a x + b on both side.
     * @return true if this point lies on this curve, false otherwise
     */
    private boolean isOnCurve() {
        
            // Any arithmetic failure counts as not on the curve and does not propagate.
            try {
                // The identity satisfies the group rules without coordinates.
                if (isPointAtInfinity())
                    return true;

                    FieldElement a = curve.getA();
                    FieldElement b = curve.getB();
                    FieldElement y = yCoordinate;
                    FieldElement x = xCoordinate;

                    // This compares y^2 with x^3 + ax + b, all computed in the curve's field.
                    if (
                        ((y.multiply(y)).equals((x.exponentiate(BigInteger.valueOf(
                                3))).add(x.multiply(a).add(
                                b))))) 
                                return true;
                    else 
                        return false;
            } catch (Exception e) {
                // A false result here makes initialize throw IllegalArgumentException.
                return false;
            }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Only the point at infinity has a null x, so it prints as ( 0 ).
        if (xCoordinate == null)
            return "( 0 )";
        
        // Coordinates are shown in hexadecimal.
        return "(" + (xCoordinate.getBigInteger()).toString(16) + 
               "," + (yCoordinate.getBigInteger()).toString(16) + ")";
    }
}
