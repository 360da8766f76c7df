/*
 * Holds a field element below 2^192 as six unsigned 32 bit limbs and does modular arithmetic on it
 * for a PrimeCurveBeta curve. add, subtract and twice work limb by limb with carry or borrow and
 * fold the result back into range with curve.modulus. multiply and square build the full 384 bit
 * product column by column and pass its twelve 32 bit words to curve.formula.mod, which writes the
 * reduced value into the product element. fromBigInteger and toBigInteger convert between the
 * limbs and a 24 byte big endian form, and all operations cast their operands to Element192, so
 * elements of other classes cannot be mixed in.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class Element192
extends ModularElement
{	
	/**
	 * Supplies curve.modulus for the reductions in add, subtract and twice, and curve.formula,
	 * whose mod method reduces the products of multiply and square.
	 */
	final PrimeCurveBeta curve;
	
	//
	// each limb holds an unsigned 32 bit word in a long, limb0 being the least significant one
	//
	long limb0;
	
	long limb1;	
	
	long limb2;
	
	long limb3;
	
	long limb4;
	
	long limb5;
	
	/**
	 * The limbs keep their default of zero, so this element starts as the value 0.
	 */
	Element192( final PrimeCurveBeta curve ) {
		super( curve );
		
		this.curve = curve;
	}
	
	/**
	 * The limbs are loaded from the low 24 bytes of the value's byte form, as fromBigInteger
	 * describes.
	 */
	Element192( final PrimeCurveBeta curve, final BigInteger value ) {
		super( curve );
		
		this.curve = curve;
		
		fromBigInteger( value );
	}
	
	/**
	 * Copies the six limbs of element; an element that is not an Element192 fails the cast in
	 * assign.
	 */
	Element192( final PrimeCurveBeta curve, final FieldElement2 element ) {
		super( curve );
		
		this.curve = curve;
		
		assign( element );
	}
	
	/**
	 * The reduction subtracts curve.modulus at most once, so it expects both operands already
	 * below curve.modulus; their sum is then below twice the modulus.
	 */
	@Override
	void add( final FieldElement2 aFieldElement ) {
		final Element192 element = (Element192) aFieldElement;
			
		// A carry out of the top limb means the true sum is at least 2^192. Subtracting
		// curve.modulus then wraps the 192 bit result back into range. Without a carry, isGreaterOrEqual
		// also returns true on equality, so a sum equal to curve.modulus is reduced as well.
		if( addWithCarry( element ) )
			subtractWithCarry( curve.modulus );
		else if( isGreaterOrEqual( curve.modulus ) )
			subtractWithCarry( curve.modulus );
	}

	/**
	 * Unconditional addition. Return true when it overflows.
	 */
	boolean addWithCarry( final Element192 aElement ) {				
		// Two 32 bit limbs sum to less than 2^33, so the long never overflows; for example
		// 0xFFFFFFFF + 1 = 0x100000000 leaves limb0 at 0 and passes a carry of 1 on through sum
		// >>> 32.
		long sum = limb0 + aElement.limb0;
		limb0 = sum & 0xFFFFFFFFL;
		
		sum = limb1 + aElement.limb1 + ( sum >>> 32 );
		limb1 = sum & 0xFFFFFFFFL;
				
		sum = limb2 + aElement.limb2 + ( sum >>> 32 );
		limb2 = sum & 0xFFFFFFFFL;

		sum = limb3 + aElement.limb3 + ( sum >>> 32 );
		limb3 = sum & 0xFFFFFFFFL;

		sum = limb4 + aElement.limb4 + ( sum >>> 32 );
		limb4 = sum & 0xFFFFFFFFL;

		sum = limb5 + aElement.limb5 + ( sum >>> 32 );
		limb5 = sum & 0xFFFFFFFFL;
				
		// Bit 32 of the last sum is the carry out of the top limb, meaning the full result reached
		// 2^192.
		return ( sum >>> 32 > 0 );
	}
	
	@Override
	void subtract( final FieldElement2 aFieldElement ) {
		final Element192 element = (Element192) aFieldElement;

		// A borrow means the unsigned difference wrapped below zero. Adding curve.modulus back
		// brings it into range; that add's own carry is the expected wrap and is ignored.
		final boolean overflowed = subtractWithCarry( element );

		// On a borrow the limbs hold the difference plus 2^192, and adding curve.modulus makes
		// them wrap past 2^192 again, which leaves the difference plus curve.modulus.
		if( overflowed )
			addWithCarry( curve.modulus ); 
	}
	
	/**
	 * Unconditional subtraction. Return true when it underflows.
	 */
	boolean subtractWithCarry( final Element192 aElement ) {
		// the signed shift carries the borrow (-1) into the next limb
		long difference = limb0 - aElement.limb0;
		// Masking keeps the low 32 bits of a negative difference, for example 0 - 1 = -1 stores
		// 0xFFFFFFFF while difference >> 32 stays -1 as the borrow.
		limb0 = difference & 0xFFFFFFFFL;
		
		difference = limb1 - aElement.limb1 + ( difference >> 32 );
		limb1 = difference & 0xFFFFFFFFL;
		
		difference = limb2 - aElement.limb2 + ( difference >> 32 );
		limb2 = difference & 0xFFFFFFFFL;

		difference = limb3 - aElement.limb3 + ( difference >> 32 );
		limb3 = difference & 0xFFFFFFFFL;

		difference = limb4 - aElement.limb4 + ( difference >> 32 );
		limb4 = difference & 0xFFFFFFFFL;

		difference = limb5 - aElement.limb5 + ( difference >> 32 );
		limb5 = difference & 0xFFFFFFFFL;
				
		// A final difference that is still negative after the shift means the subtrahend was
		// larger than this value.
		return ( difference >> 32 < 0 );
	}
	
	//
	// Schoolbook multiplication column by column; the 384 bit product is handed to the curve's reduction
	//
	@Override
	void multiply( final FieldElement2 aElement1, final FieldElement2 aProduct ) {
		// x is this element and the result goes into aProduct, which may be this same element
		// because every limb is read into locals before mod is called.
		final Element192 x = this;
		final Element192 y = (Element192) aElement1;
		
		// Each limb product of two values below 2^32 is below 2^64; it may look negative as a
		// long, so its halves are always taken with >>> 32 and the 0xFFFFFFFF mask, treating it as
		// unsigned.
		final long x0y0 = x.limb0 * y.limb0;
	
		// add x.limb1y.limb0, x.limb0y.limb1 and carry
		final long x1y0 = x.limb1 * y.limb0;
		final long x0y1 = x.limb0 * y.limb1;
		// Each column adds the carry from the previous column, the high halves of the products
		// from the column below and the low halves of this column's products; bits above 32 in the
		// total become the next column's carry.
		final long column1 = ( x0y0 >>> 32 ) + ( x1y0 & 0xFFFFFFFFL ) + ( x0y1 & 0xFFFFFFFFL );

		// add x.limb2y.limb0, x.limb1y.limb1, x.limb0y.limb2 and carry
		final long x2y0 = x.limb2 * y.limb0;
		final long x1y1 = x.limb1 * y.limb1;
		final long x0y2 = x.limb0 * y.limb2;
		final long column2 = ( column1 >>> 32 ) + ( x1y0 >>> 32 ) + ( x0y1 >>> 32 )
				+ ( x2y0 & 0xFFFFFFFFL ) + ( x1y1 & 0xFFFFFFFFL ) + ( x0y2 & 0xFFFFFFFFL );

		// add x.limb3y.limb0, x.limb2y.limb1, x.limb1y.limb2, x.limb0y.limb3 and carry
		final long x3y0 = x.limb3 * y.limb0;
		final long x2y1 = x.limb2 * y.limb1;
		final long x1y2 = x.limb1 * y.limb2;
		final long x0y3 = x.limb0 * y.limb3;
		final long column3 = ( column2 >>> 32 ) + ( x2y0 >>> 32 ) + ( x1y1 >>> 32 ) + ( x0y2 >>> 32 )
				+ ( x3y0 & 0xFFFFFFFFL ) + ( x2y1 & 0xFFFFFFFFL ) + ( x1y2 & 0xFFFFFFFFL ) + ( x0y3 & 0xFFFFFFFFL );

		// add x.limb4y.limb0, x.limb3y.limb1, x.limb2y.limb2, x.limb1y.limb3, x.limb0y.limb4 and carry
		final long x4y0 = x.limb4 * y.limb0;
		final long x3y1 = x.limb3 * y.limb1;
		final long x2y2 = x.limb2 * y.limb2;
		final long x1y3 = x.limb1 * y.limb3;
		final long x0y4 = x.limb0 * y.limb4;
		final long column4 = ( column3 >>> 32 ) + ( x3y0 >>> 32 ) + ( x2y1 >>> 32 ) + ( x1y2 >>> 32 ) + ( x0y3 >>> 32 )
				+ ( x4y0 & 0xFFFFFFFFL ) + ( x3y1 & 0xFFFFFFFFL ) + ( x2y2 & 0xFFFFFFFFL ) + ( x1y3 & 0xFFFFFFFFL )
				+ ( x0y4 & 0xFFFFFFFFL );
		
		// add x.limb5y.limb0, x.limb4y.limb1, x.limb3y.limb2, x.limb2y.limb3, x.limb1y.limb4, x.limb0y.limb5 and carry
		final long x5y0 = x.limb5 * y.limb0;
		final long x4y1 = x.limb4 * y.limb1;
		final long x3y2 = x.limb3 * y.limb2;
		final long x2y3 = x.limb2 * y.limb3;
		final long x1y4 = x.limb1 * y.limb4;
		final long x0y5 = x.limb0 * y.limb5;
		// The widest column adds six low halves, six high halves and a carry, each below 2^32, so
		// the total stays below 13 times 2^32 and fits in a long.
		final long column5 = ( column4 >>> 32 ) + ( x4y0 >>> 32 ) + ( x3y1 >>> 32 ) + ( x2y2 >>> 32 ) + ( x1y3 >>> 32 )
				+ ( x0y4 >>> 32 ) + ( x5y0 & 0xFFFFFFFFL ) + ( x4y1 & 0xFFFFFFFFL ) + ( x3y2 & 0xFFFFFFFFL )
				+ ( x2y3 & 0xFFFFFFFFL ) + ( x1y4 & 0xFFFFFFFFL ) + ( x0y5 & 0xFFFFFFFFL );
		
		// add x.limb5y.limb1, x.limb4y.limb2, x.limb3y.limb3, x.limb2y.limb4, x.limb1y.limb5 and carry
		final long x5y1 = x.limb5 * y.limb1;
		final long x4y2 = x.limb4 * y.limb2;
		final long x3y3 = x.limb3 * y.limb3;
		final long x2y4 = x.limb2 * y.limb4;
		final long x1y5 = x.limb1 * y.limb5;
		final long column6 = ( column5 >>> 32 ) + ( x5y0 >>> 32 ) + ( x4y1 >>> 32 ) + ( x3y2 >>> 32 ) + ( x2y3 >>> 32 )
				+ ( x1y4 >>> 32 ) + ( x0y5 >>> 32 ) + ( x5y1 & 0xFFFFFFFFL ) + ( x4y2 & 0xFFFFFFFFL )
				+ ( x3y3 & 0xFFFFFFFFL ) + ( x2y4 & 0xFFFFFFFFL ) + ( x1y5 & 0xFFFFFFFFL );
	
		// add x.limb5y.limb2, x.limb4y.limb3, x.limb3y.limb4, x.limb2y.limb5 and carry
		final long x5y2 = x.limb5 * y.limb2;
		final long x4y3 = x.limb4 * y.limb3;
		final long x3y4 = x.limb3 * y.limb4;
		final long x2y5 = x.limb2 * y.limb5;
		final long column7 = ( column6 >>> 32 ) + ( x5y1 >>> 32 ) + ( x4y2 >>> 32 ) + ( x3y3 >>> 32 ) + ( x2y4 >>> 32 )
				+ ( x1y5 >>> 32 ) + ( x5y2 & 0xFFFFFFFFL ) + ( x4y3 & 0xFFFFFFFFL ) + ( x3y4 & 0xFFFFFFFFL )
				+ ( x2y5 & 0xFFFFFFFFL );
	
		// add x.limb5y.limb3, x.limb4y.limb4, x.limb3y.limb5 and carry
		final long x5y3 = x.limb5 * y.limb3;
		final long x4y4 = x.limb4 * y.limb4;
		final long x3y5 = x.limb3 * y.limb5;
		final long column8 = ( column7 >>> 32 ) + ( x5y2 >>> 32 ) + ( x4y3 >>> 32 ) + ( x3y4 >>> 32 ) + ( x2y5 >>> 32 )
				+ ( x5y3 & 0xFFFFFFFFL ) + ( x4y4 & 0xFFFFFFFFL ) + ( x3y5 & 0xFFFFFFFFL );
	
		// add x.limb5y.limb4, x.limb4y.limb5 and carry
		final long x5y4 = x.limb5 * y.limb4;
		final long x4y5 = x.limb4 * y.limb5;
		final long column9 = ( column8 >>> 32 ) + ( x5y3 >>> 32 ) + ( x4y4 >>> 32 ) + ( x3y5 >>> 32 )
				+ ( x5y4 & 0xFFFFFFFFL ) + ( x4y5 & 0xFFFFFFFFL );
		
		// x.limb5y.limb5
		final long x5y5 = x.limb5 * y.limb5;
		final long column10 = ( column9 >>> 32 ) + ( x5y4 >>> 32 ) + ( x4y5 >>> 32 ) + ( x5y5 & 0xFFFFFFFFL );
		
		// The twelve words are passed least significant first: the masked low half of each column
		// and, as the top word, the last carry plus the high half of x5y5. The product is below
		// 2^384, so the top word fits in 32 bits.
		curve.formula.mod( x0y0 & 0xFFFFFFFFL, column1 & 0xFFFFFFFFL, column2 & 0xFFFFFFFFL, column3 & 0xFFFFFFFFL,
				column4 & 0xFFFFFFFFL, column5 & 0xFFFFFFFFL, column6 & 0xFFFFFFFFL, column7 & 0xFFFFFFFFL,
				column8 & 0xFFFFFFFFL, column9 & 0xFFFFFFFFL, column10 & 0xFFFFFFFFL,
				( column10 >>> 32 ) + ( x5y5 >>> 32 ), (Element192) aProduct );
	}
	
	//
	// Squaring column by column; the cross products appear twice and are therefore doubled
	//
	@Override
	void square( final FieldElement2 aProduct ) {
		// Products such as x1x0 and x0x1 are equal, so each cross product is computed once and its
		// halves are summed before a single left shift by one doubles them; square terms like x1x1
		// are added undoubled.
		final Element192 x = this;
		
		final long x0x0 = x.limb0 * x.limb0;
	
		// add 2x.limb1x.limb0 and carry
		final long x1x0 = x.limb1 * x.limb0;
		// For the lowest limbs, with limb0 = 1 and limb1 = 2, x1x0 = 2 and column1 gets 4, which
		// matches the cross term 2 * 1 * 2 of the square.
		final long column1 = ( x0x0 >>> 32 ) + ( ( x1x0 & 0xFFFFFFFFL ) << 1 );

		// add 2x.limb2x.limb0, x.limb1x.limb1 and carry
		final long x2x0 = x.limb2 * x.limb0;
		final long x1x1 = x.limb1 * x.limb1;
		final long column2 = ( column1 >>> 32 ) + ( x1x1 & 0xFFFFFFFFL )
				+ ( ( x1x0 >>> 32 ) + ( x2x0 & 0xFFFFFFFFL ) << 1 );

		// add 2x.limb3x.limb0, 2x.limb2x.limb1 and carry
		final long x3x0 = x.limb3 * x.limb0;
		final long x2x1 = x.limb2 * x.limb1;
		final long column3 = ( column2 >>> 32 ) + ( x1x1 >>> 32 )
				+ ( ( x2x0 >>> 32 ) + ( x3x0 & 0xFFFFFFFFL ) + ( x2x1 & 0xFFFFFFFFL ) << 1 );

		// add 2x.limb4x.limb0, 2x.limb3x.limb1, x.limb2x.limb2 and carry
		final long x4x0 = x.limb4 * x.limb0;
		final long x3x1 = x.limb3 * x.limb1;
		final long x2x2 = x.limb2 * x.limb2;
		final long column4 = ( column3 >>> 32 ) + ( x2x2 & 0xFFFFFFFFL )
				+ ( ( x3x0 >>> 32 ) + ( x2x1 >>> 32 ) + ( x4x0 & 0xFFFFFFFFL ) + ( x3x1 & 0xFFFFFFFFL ) << 1 );
		
		// add 2x.limb5x.limb0, 2x.limb4x.limb1, 2x.limb3x.limb2 and carry
		final long x5x0 = x.limb5 * x.limb0;
		final long x4x1 = x.limb4 * x.limb1;
		final long x3x2 = x.limb3 * x.limb2;
		final long column5 = ( column4 >>> 32 ) + ( x2x2 >>> 32 )
				+ ( ( x4x0 >>> 32 ) + ( x3x1 >>> 32 ) + ( x5x0 & 0xFFFFFFFFL ) + ( x4x1 & 0xFFFFFFFFL )
						+ ( x3x2 & 0xFFFFFFFFL ) << 1 );
		
		// add 2x.limb5x.limb1, 2x.limb4x.limb2, x.limb3x.limb3 and carry
		final long x5x1 = x.limb5 * x.limb1;
		final long x4x2 = x.limb4 * x.limb2;
		final long x3x3 = x.limb3 * x.limb3;
		final long column6 = ( column5 >>> 32 ) + ( x3x3 & 0xFFFFFFFFL )
				+ ( ( x5x0 >>> 32 ) + ( x4x1 >>> 32 ) + ( x3x2 >>> 32 ) + ( x5x1 & 0xFFFFFFFFL )
						+ ( x4x2 & 0xFFFFFFFFL ) << 1 );
		
		// add 2x.limb5x.limb2, 2x.limb4x.limb3 and carry
		final long x5x2 = x.limb5 * x.limb2;
		final long x4x3 = x.limb4 * x.limb3;
		final long column7 = ( column6 >>> 32 ) + ( x3x3 >>> 32 )
				+ ( ( x5x1 >>> 32 ) + ( x4x2 >>> 32 ) + ( x5x2 & 0xFFFFFFFFL ) + ( x4x3 & 0xFFFFFFFFL ) << 1 );
	
		// add 2x.limb5x.limb3, x.limb4x.limb4 and carry
		final long x5x3 = x.limb5 * x.limb3;
		final long x4x4 = x.limb4 * x.limb4;
		final long column8 = ( column7 >>> 32 ) + ( x4x4 & 0xFFFFFFFFL )
				+ ( ( x5x2 >>> 32 ) + ( x4x3 >>> 32 ) + ( x5x3 & 0xFFFFFFFFL ) << 1 );
	
		// add 2x.limb5x.limb4 and carry
		final long x5x4 = x.limb5 * x.limb4;
		// The doubled group adds at most two halves below 2^32, so after the shift it is below
		// 2^34 and adding the other terms cannot overflow.
		final long column9 = ( column8 >>> 32 ) + ( x4x4 >>> 32 ) + ( ( x5x3 >>> 32 ) + ( x5x4 & 0xFFFFFFFFL ) << 1 );
		
		// x.limb5x.limb5		
		final long x5x5 = x.limb5 * x.limb5;
		// The high half of x5x4 belongs to the next column and is doubled here on its own, since
		// it is the only cross term left.
		final long column10 = ( column9 >>> 32 ) + ( x5x5 & 0xFFFFFFFFL ) + ( x5x4 >>> 32 << 1 );
		
		curve.formula.mod( x0x0 & 0xFFFFFFFFL, column1 & 0xFFFFFFFFL, column2 & 0xFFFFFFFFL, column3 & 0xFFFFFFFFL,
				column4 & 0xFFFFFFFFL, column5 & 0xFFFFFFFFL, column6 & 0xFFFFFFFFL, column7 & 0xFFFFFFFFL,
				column8 & 0xFFFFFFFFL, column9 & 0xFFFFFFFFL, column10 & 0xFFFFFFFFL,
				( column10 >>> 32 ) + ( x5x5 >>> 32 ), (Element192) aProduct );
	}
	
	/**
	 * Doubles the element in place by shifting all 192 bits left by one and then reducing as add
	 * does.
	 */
	@Override
	void twice() {	
		final long old0 = limb0;
		limb0 = old0 << 1 & 0xFFFFFFFFL;
				
		final long old1 = limb1;
		// The bit shifted out of the lower limb comes from old0 >>> 31, for example limb0
		// 0x80000001 becomes 0x00000002 and passes a 1 into limb1.
		limb1 = ( old1 << 1 | old0 >>> 31 ) & 0xFFFFFFFFL;

		final long old2 = limb2;
		limb2 = ( old2 << 1 | old1 >>> 31 ) & 0xFFFFFFFFL;

		final long old3 = limb3;
		limb3 = ( old3 << 1 | old2 >>> 31 ) & 0xFFFFFFFFL;
				
		final long old4 = limb4;
		limb4 = ( old4 << 1 | old3 >>> 31 ) & 0xFFFFFFFFL;
		
		final long old5 = limb5;
		limb5 = ( old5 << 1 | old4 >>> 31 ) & 0xFFFFFFFFL;

		// the bit shifted out of the highest limb means the doubling overflowed
		if( (old5 & 0x80000000L) != 0 )
			subtractWithCarry( curve.modulus );
		else if( isGreaterOrEqual( curve.modulus ) )
			subtractWithCarry( curve.modulus );
	}
	
	/**
	 * Two elements are equal when all six limbs match; the curve is not compared.
	 */
	public boolean equals( final Object aObject ) {
		if( this == aObject )
			return true;
		
		boolean result = false;
		
		if( aObject != null && aObject instanceof Element192 ) {
			final Element192 element = (Element192) aObject;
			
			if( limb0 == element.limb0 &&
			    limb1 == element.limb1 && 
			    limb2 == element.limb2 &&
			    limb3 == element.limb3 && 
			    limb4 == element.limb4 &&
			    limb5 == element.limb5 )
				result = true;
		}
		
		return result;		
	}
	
	public int hashCode() {		
		// The cast to int keeps the whole 32 bit limb, so elements that are equal by limbs always
		// get the same hash.
		int result = 7;
		
		result = 31 * result + (int) limb0;
		result = 31 * result + (int) limb1;
		result = 31 * result + (int) limb2;
		result = 31 * result + (int) limb3;
		result = 31 * result + (int) limb4;
		result = 31 * result + (int) limb5;

		return result;
	}

	@Override
	boolean isZero() {
		// Zero here means all limbs are zero; a value equal to curve.modulus is not reported as
		// zero.
		return limb0 == 0 && limb1 == 0 && limb2 == 0
				&& limb3 == 0 && limb4 == 0 && limb5 == 0;
	}

	@Override
	boolean isGreaterOrEqual( final FieldElement2 other ) {
		// This is true when this value is greater than or equal to other, comparing limbs from
		// the most significant one down. The lowest limb uses <, so equal values give true, which
		// add and twice rely on to reduce a result equal to curve.modulus.
		boolean result = true;
		
		// The first limb that differs from the top decides the result; <= in the else branches is
		// < there because equality was already ruled out.
		if( limb5 == ((Element192) other).limb5 ) {
			if( limb4 == ((Element192) other).limb4 ) {
				if( limb3 == ((Element192) other).limb3 ) {
					if( limb2 == ((Element192) other).limb2 ) {
						if( limb1 == ((Element192) other).limb1 ) {						
							if( limb0 < ((Element192) other).limb0 )
								result = false;
						} else if( limb1 <= ((Element192) other).limb1 )
							result = false;
					} else if( limb2 <= ((Element192) other).limb2 )
						result = false;				
				} else if( limb3 <= ((Element192) other).limb3 )
					result = false;
			} else if( limb4 <= ((Element192) other).limb4 )
				result = false;
		} else if( limb5 <= ((Element192) other).limb5 )
			result = false;
		
		return result;
	}

	@Override
	void assign( final FieldElement2 aCoord ) {
		final Element192 coord = (Element192) aCoord;
		
		// Copies values, not references, so later changes to coord leave this element unchanged.
		limb0 = coord.limb0;
		limb1 = coord.limb1;
		limb2 = coord.limb2;
		limb3 = coord.limb3;
		limb4 = coord.limb4;
		limb5 = coord.limb5;
	}

	@Override
	void fromBigInteger( final BigInteger aBigInteger ) {
		// toByteArray gives the minimal two's complement big endian bytes, which may be shorter
		// than 24 bytes or carry an extra leading sign byte.
		byte[] rawElement = aBigInteger.toByteArray();

		// Longer arrays keep only their last 24 bytes; a value with bit 191 set gives 25 bytes
		// with a leading 0x00 sign byte, and that byte is dropped here.
		if( rawElement.length > 24 ) { 
			final byte[] tmp = new byte[ 24 ];
			System.arraycopy( rawElement, rawElement.length - tmp.length, tmp, 0, tmp.length );
			rawElement = tmp;
		} else if( rawElement.length < 24 ) { 
			final byte[] tmp = new byte[ 24 ];
			System.arraycopy( rawElement, 0, tmp, tmp.length - rawElement.length, rawElement.length );
			rawElement = tmp;
		}
		
		// The int built from four bytes may be negative when the first byte has its top bit set;
		// widening it to long extends the sign, and the 0xFFFFFFFFL mask clears those extra bits
		// to give an unsigned limb.
		limb5 = 	( (rawElement[ 0 ] << 24) |
					  ((rawElement[ 1 ] & 0xFF) << 16) |
					  ((rawElement[ 2 ] & 0xFF) << 8) |
					  (rawElement[ 3 ] & 0xFF) ) &	0xFFFFFFFFL;		
		
		limb4 = 	( (rawElement[ 4 ] << 24) |
					  ((rawElement[ 5 ] & 0xFF) << 16) |
					  ((rawElement[ 6 ] & 0xFF) << 8) |
					  (rawElement[ 7 ] & 0xFF) ) &	0xFFFFFFFFL;

		limb3 = 	( (rawElement[ 8 ] << 24) |
					  ((rawElement[ 9 ] & 0xFF) << 16) |
					  ((rawElement[ 10 ] & 0xFF) << 8) |
					  (rawElement[ 11 ] & 0xFF) ) &	0xFFFFFFFFL;
					  
		limb2 = 	( (rawElement[ 12 ] << 24) |
					  ((rawElement[ 13 ] & 0xFF) << 16) |
					  ((rawElement[ 14 ] & 0xFF) << 8) |
					  (rawElement[ 15 ] & 0xFF) ) &	0xFFFFFFFFL;

		limb1 =		( (rawElement[ 16 ] << 24) |
					  ((rawElement[ 17 ] & 0xFF) << 16) |
					  ((rawElement[ 18 ] & 0xFF) << 8) |
					  (rawElement[ 19 ] & 0xFF) ) & 0xFFFFFFFFL;

		limb0 = 	( (rawElement[ 20 ] << 24) |
					  ((rawElement[ 21 ] & 0xFF) << 16) |
					  ((rawElement[ 22 ] & 0xFF) << 8) |
					  (rawElement[ 23 ] & 0xFF) ) & 0xFFFFFFFFL;
	}

	@Override
	void setOne() {
		// Sets the value 1 with limb0 as the least significant limb.
		limb0 = 1;
		limb1 = 0;
		limb2 = 0;
		limb3 = 0;
		limb4 = 0;
		limb5 = 0;
	}

	@Override
	BigInteger toBigInteger() {
		// Writes the limbs big endian, limb5 first, four bytes each; the byte casts keep only the
		// low 8 bits of each shift.
		final byte[] rawElement = new byte[ 24 ];
		
		rawElement[ 0 ] = (byte) (limb5 >>> 24);
		rawElement[ 1 ] = (byte) (limb5 >>> 16);
		rawElement[ 2 ] = (byte) (limb5 >>> 8);
		rawElement[ 3 ] = (byte) limb5;
		
		rawElement[ 4 ] = (byte) (limb4 >>> 24);
		rawElement[ 5 ] = (byte) (limb4 >>> 16);
		rawElement[ 6 ] = (byte) (limb4 >>> 8);
		rawElement[ 7 ] = (byte) limb4;

		rawElement[ 8 ] = (byte) (limb3 >>> 24);
		rawElement[ 9 ] = (byte) (limb3 >>> 16);
		rawElement[ 10 ] = (byte) (limb3 >>> 8);
		rawElement[ 11 ] = (byte) limb3;

		rawElement[ 12 ] = (byte) (limb2 >>> 24);
		rawElement[ 13 ] = (byte) (limb2 >>> 16);
		rawElement[ 14 ] = (byte) (limb2 >>> 8);
		rawElement[ 15 ] = (byte) limb2;
		
		rawElement[ 16 ] = (byte) (limb1 >>> 24);
		rawElement[ 17 ] = (byte) (limb1 >>> 16);
		rawElement[ 18 ] = (byte) (limb1 >>> 8);
		rawElement[ 19 ] = (byte) limb1;	
		
		rawElement[ 20 ] = (byte) (limb0 >>> 24);
		rawElement[ 21 ] = (byte) (limb0 >>> 16);
		rawElement[ 22 ] = (byte) (limb0 >>> 8);
		rawElement[ 23 ] = (byte) limb0;
		
		// Signum 1 reads the 24 bytes as an unsigned magnitude, so a set top bit in limb5 still
		// gives a positive result.
		final BigInteger bigInteger = new BigInteger( 1, rawElement );
		
		return bigInteger;
	}
}
