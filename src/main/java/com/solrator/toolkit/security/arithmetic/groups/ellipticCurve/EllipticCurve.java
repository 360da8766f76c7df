package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldElement;
import com.solrator.toolkit.security.arithmetic.fields.FieldElementFactory;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * An elliptic curve is a curve which satisfies 
 * y^2 = x^3 + ax + b and in some initialization cases it also contains a seed.
 * 
 * Two elliptic curve are equal if their coefficients are the same 
 * and if their underlying field are themselves equal.
 */
public class EllipticCurve {
    
    //The field of operation  
    Field field;
    
    //Some random seed used to generate the group
    BigInteger seed;
    
    //The coefficient a of the elliptic curve
    FieldElement coefficientA;

    //The coefficient b of the elliptic curve
    FieldElement coefficientB; 
    
    /*************************************************************************/
    /* CONSTRUCTORS                                                          */
    /*************************************************************************/
    /** 
     * Constructor given the coefficients and a seed for the elliptic curve 
     * to be built.
     * @param a The coefficient a of the elliptic curve
     * @param b The coefficient b of the elliptic curve
     * @param seed Some random seed used to generate the group
     */
    public EllipticCurve (FieldElement a, FieldElement b, BigInteger seed) {
        
        // The field is taken from a. Nothing checks that b lies in the same field.
        coefficientA = a;
        coefficientB = b;
        this.seed = seed;
        // This field is the one point constructors compare coordinates against.
        field = a.getField();
    }
    
    /** 
     * Constructor decoding the elliptic curve from an ASN.1 object.
     * 
     * @param asn the ASN1Object to decode.  
     * @param field Field on which this elliptic curve lies
     * @throws IllegalArgumentException -  if the ASN.1 Object is of wrong form.  
     */
    public EllipticCurve(ASN1Object asn, Field field) 
                                    throws IllegalArgumentException {
        
        // The field is given by the caller, because the encoding carries only the coefficients.
        this.field = field;
        // A non-SEQUENCE input is rejected before any component is read.
        if (!asn.getAsnType().equals(ASN.SEQUENCE))
            throw new IllegalArgumentException("ASN1Object "+
                                               "is of wrong form.");
        
        SEQUENCE asnSeq = (SEQUENCE)asn;
        // The first two components are a and b, in that order.
        ASN1Object elmByte1 = asnSeq.getComponentAt(0);
        ASN1Object elmByte2 = asnSeq.getComponentAt(1);
        
        // A decoding failure becomes IllegalArgumentException, the only exception this constructor
        // declares.
        try
        {
            coefficientA = FieldElementFactory.getInstance(elmByte1, field);
            coefficientB = FieldElementFactory.getInstance(elmByte2, field);
        }
        catch(CodingException e)
        {
          throw new IllegalArgumentException("Problems in retrieving " +
                                             "the field element. "+
                                             e.getMessage());
        }
        
        //If there is a seed
        if (asnSeq.countComponents() == 3) { 
            // An optional third component holds the seed as a BIT STRING.
            ASN1Object elmByte3 = asnSeq.getComponentAt(2);

            if (!elmByte3.getAsnType().equals(ASN.BIT_STRING))
                throw new IllegalArgumentException("ASN1Object "+
                                               "is of wrong form.");
            // The bytes are read as a signed two's-complement integer, so a high first bit gives a
            // negative seed.
            byte[] val = (byte []) ((BIT_STRING)elmByte3).getValue();
            // toASN1Object writes this value back with toByteArray.
            seed = new BigInteger(val);
            
        } else seed = null;
    }
    /*************************************************************************/
    /* CONSTRUCTORS - END                                                    */
    /*************************************************************************/
    
    /** Transforms this EC curve into an ASN1Object. 
     * @return the ASN1Object representation of this elliptic curve. 
     *  
     */
    public ASN1Object toASN1Object() {
        // The order is a, b, then the seed if there is one, matching the decoding constructor.
        SEQUENCE asnSeq = new SEQUENCE(); 
        
        try
        {
        asnSeq.addComponent(coefficientA.toASN1Object());
        asnSeq.addComponent(coefficientB.toASN1Object());
        
        // The seed component is left out when it is null, so a round trip keeps null.
        if (seed != null)
            asnSeq.addComponent(new BIT_STRING(seed.toByteArray()));
        
        }
        catch(IllegalArgumentException e)
        {
            throw e;
        }
        
        return asnSeq;
    }
    
    /** Returns the coefficient a.
     * @return this elliptic curve's a coefficient
     */
    public FieldElement getA() {
        return coefficientA;
    }
    
    /** Returns the coefficient b.
     * @return this elliptic curve's b coefficient 
     */
    public FieldElement getB() {
        return coefficientB;
    }
    
    /** Returns the underlying field of this curve.
     * @return the Field of this elliptic curve
     */
    public Field getField() {
        return field;
    }
    
    /** Returns the seed used to generate this elliptic curve.
     * @return the seed used to generate this elliptic curve
     */
    public BigInteger getSeed() {
        return seed;
    }

    /** Returns the point at infinity for this elliptic curve.
     * @return  the ECPoint representing infinity on  this elliptic curve
     */
    public ECPoint getPointOfInfinity() {
        // Each call returns a new point at infinity.
        return ECPointFactory.getInstance(this);
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public String toString() {
        
        // The values are shown in hexadecimal.
        String str = "(a is " + 
                      (coefficientA.getBigInteger()).toString(16) + "\n"; 
        
        str = str + " b is " + 
                     (coefficientB.getBigInteger()).toString(16) + "\n"; 
        
        str = str + " field is a " + field.toString() + "\n"; 
            
        // A null seed is printed as empty rather than throwing.
        if (seed == null)
            str = str + " seed is empty" + "\n";
        else
            str = str + " seed is " + seed.toString(16) + ")" + "\n";

        return str;
    }
    
    /** Returns true if the given object is an elliptic curve and 
     * results that this object is equal to this elliptic curve.
     * @param curve object to be compared with an elliptic curve
     * @return true if curve is equal to this elliptic curve, false otherwise
     */
    @Override
    public boolean equals(Object curve) {
        
        if (curve == null)
            return false;
        if (!(curve instanceof EllipticCurve))
            return false;
        
        EllipticCurve pt = (EllipticCurve) curve;
        
        // The seed is not part of equality; only the field, a and b are compared.
        if (!field.equals(pt.field))
            return false;
        if (coefficientA.equals(pt.coefficientA) 
            && coefficientB.equals(pt.coefficientB))
            return true;
        else return false;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public int hashCode() {
        // Built from the values of a and b, so curves that are equal hash alike.
        return 31 * coefficientA.getBigInteger().hashCode()
               + coefficientB.getBigInteger().hashCode();
    }


}
