package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldElement;
import com.solrator.toolkit.security.arithmetic.fields.FieldElementFactory;
import com.solrator.toolkit.security.arithmetic.fields.GFp;
import com.solrator.toolkit.security.arithmetic.fields.Polynomial;
import com.solrator.toolkit.security.arithmetic.fields.PolynomialField;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 * This class is a factory for the different EC Points implementations. 
 * A point represents an element of an EC group. You can't instantiate 
 * any EC point from this interface only from the methods this exposes.
 */
public class ECPointFactory {
    
    /** Returns a new ECpoint over a prime or polynomial field with the given 
     * coordinates and underlying elliptic curve.
     *
     * @param x the x coordinate as a field element of the given field.  
     * @param y the y coordinate as a field element of the given field.  
     * @param curve the elliptic curve this point will lie on.  
     * @return a new ECPoint lying on the given elliptic curve with the given
     *         respective X and Y coordinates.  
     * @throws IllegalArgumentException - if x and y do not lie in the same 
     *                                    field, or x and y do not satisfy the 
     *                                    curve's equation, or the field 
     *                                    implementation is unknown.
     *           
     */
    public static ECPoint getInstance(FieldElement x, FieldElement y, 
                                      EllipticCurve curve) 
                                  throws IllegalArgumentException {

        // The field type alone picks the implementation. x and y are passed as they are and
        // checked by the ECPointGFp constructor.
        if (curve.getField() instanceof GFp)
            return new ECPointGFp(
                x, y, curve);
        // On a polynomial field the coordinates are cast to Polynomial. Other FieldElement types
        // fail here with a ClassCastException.
        if (curve.getField() instanceof PolynomialField)
            return new PolynomeECPoint((Polynomial)x, (Polynomial)y, curve);
        // Only GFp and PolynomialField curves can hold points.
        throw new IllegalArgumentException(
             "unknown Field implementation");  
    }

    /** Returns the point at infinity on the given curve.
     *
     * @param curve the elliptic curve for which to create a point at infinity.  
     * @return a new point at infinity elliptic curve point lying on the
     *        given curve.  
     */
    public static ECPoint getInstance(EllipticCurve curve) {
       // This builds a new point at infinity every time; callers compare with isPointAtInfinity,
       // not by reference.
       if (curve.getField() instanceof GFp)
            return new ECPointGFp(curve);
        if (curve.getField() instanceof PolynomialField)
            return new PolynomeECPoint(curve);
        throw new IllegalArgumentException(
             "unknown Field implementation"); 
    }

    /** Creates an elliptic curve point out of the given ASN1Object.
     *
     * @param asn the ASN1Object to decode.  
     * @param curve the elliptic curve the decoded point lies on.  
     * @return the ECPoint described by the given ASN1Object.  
     * @throws CodingException if a coordinate cannot be decoded
     * @throws IllegalArgumentException if the ASN1Object is bad or the 
     *                                  compressed form is not supported
     */
    public static ECPoint getInstance(ASN1Object asn, EllipticCurve curve) 
            throws CodingException, IllegalArgumentException {
        
        // The field order sets the coordinate byte length used below.
        Field field = curve.getField();
        
        // The input must be an OCTET_STRING; any other ASN1Object fails on this cast.
        byte[] data = (byte []) ((OCTET_STRING)asn).getValue();
        // This is the byte length of one coordinate, the field order rounded up to whole bytes.
        int length;
        
        // Point at infinity case
        if (data.length == 1 && data[0] == 0)
           return ECPointFactory.getInstance(curve);
        
        // We assume that the given octet string ALWAYS has the 
        //octet length equal to ECPoint (2*numberOfBytes + 1) 
            length =  (field.getNumberOfElements().bitLength() + 7)/8;
        
        // Only the full two-coordinate form is accepted. For a 256-bit field order, length is 32
        // and the data must be 65 bytes; a compressed point, at 33 bytes, is rejected here.
        if (data.length != 2 * length + 1)
                throw new IllegalArgumentException("Bad ASN1Object or " +
                                                   "the element is of non-"+
                                                   "supported compressed form.");
            
        // The first byte is the format tag, followed by x in the next length bytes and y in the
        // last length bytes.
        byte[] xCoord = new byte[length];
        byte[] yCoord = new byte[length];
        byte[] type = new byte[1];
        
        // We extract the relevant portions
        System.arraycopy(data, 0, type, 0, 1);
        // x is decoded before the format tag is checked, so a bad x coordinate throws
        // CodingException even when the tag would be rejected.
        System.arraycopy(data, 1, xCoord, 0, length);
        FieldElement x = FieldElementFactory.getInstance(xCoord, 
                                                         curve.getField());
        // y starts right after x, at offset length + 1.
        System.arraycopy(data, length + 1, yCoord, 0, length);
        
        //checks on format: uncompressed (4) and hybrid (6, 7) are accepted
        if (type[0] == 4 || 
            type[0] == 6 ||
            type[0] == 7)
            return ECPointFactory.getInstance(x, 
                                              FieldElementFactory.getInstance(
                                                          yCoord, field), 
                                              curve);
        else 
            throw new IllegalArgumentException(
                 "unknown EC point format, possibly compressed");            
    }
}
