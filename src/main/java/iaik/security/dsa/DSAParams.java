package iaik.security.dsa;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * This class implements the DSA parameters.
 * 
 */
public class DSAParams implements java.security.interfaces.DSAParams {

  /**
   * A large prime.
   */
  private BigInteger prime;

  /**
   * A prime divisior of <tt>p-1</tt>.
   */
  private BigInteger subprime;

  /**
   * A generator of the multiplicative group of order <tt>q</tt> in the finite
   * field GF(<tt>p</tt>).
   */
  private BigInteger base;

  /**
   * Create a (<tt>p</tt>;<tt>q</tt>;<tt>g</tt>) tupel.
   * 
   * @param p
   *          a large prime
   * @param q
   *          a prime divisior of <tt>p-1</tt>
   * @param g
   *          a generator of the multiplicative group of order <tt>q</tt> in the
   *          finite field GF(<tt>p</tt>)
   */
  public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
    prime = p;
    subprime = q;
    base = g;
  }

  /**
   * Create (<tt>p</tt>;<tt>q</tt>;<tt>g</tt>) tupel from another
   * java.security.interfaces.DSAParams object.
   * 
   * @param params
   *          A java.security.interfaces.DSAParams object
   */
  public DSAParams(java.security.interfaces.DSAParams params) {
    this(params.getP(), params.getQ(), params.getG());
  }

  /**
   * Create DSA parameters from their ASN.1 representation.
   * 
   * @param params
   *          parameters in ASN.1 format
   * @exception CodingException
   *              if the ASN.1 object does not represent DSA parameters
   */
  public DSAParams(ASN1Object params) throws CodingException {
    // Every component is checked to be a SEQUENCE of three or four INTEGERs; any other shape, or a
    // non-integer value, raises CodingException.
    decodeParams(params);
  }

  /**
   * get the prime <tt>p</tt>.
   * 
   * @return the prime <tt>p</tt>
   */
  @Override
public BigInteger getP() {
    return prime;
  }

  /**
   * get the divisor <tt>q</tt>.
   * 
   * @return the divisor <tt>q</tt>
   */
  @Override
public BigInteger getQ() {
    return subprime;
  }

  /**
   * get the base <tt>g</tt>.
   * 
   * @return the base <tt>g</tt>
   */
  @Override
public BigInteger getG() {
    return base;
  }

  /**
   * get the ASN.1 representation of this DSA objects.
   * 
   * @return this DSA object represented in ASN.1
   */
  public ASN1Object toASN1Object() {
    SEQUENCE result = new SEQUENCE();

    // Off unless the system property is "true"; when on, the sequence gets four components, and
    // decodeParams skips the leading one.
    if (isBitLengthEncoded()) {
      result.addComponent(new INTEGER(prime.bitLength()));
    }
    result.addComponent(new INTEGER(this.prime));
    result.addComponent(new INTEGER(this.subprime));
    result.addComponent(new INTEGER(this.base));

    return result;
  }

  /**
   * Decode DSA parameters from their ASN.1 representation.
   * 
   * @param params
   *          parameters in ASN.1 format
   * @exception CodingException
   *              if the ASN.1 object does not represent DSA parameters
   */
  private void decodeParams(ASN1Object params) throws CodingException {
    try {
      if (!params.isA(ASN.SEQUENCE)) {
        throw new CodingException();
      }
      // Three components are p, q, g in that order; the order must match toASN1Object.
      if (params.countComponents() == 3) {
        this.prime = (BigInteger) (params.getComponentAt(0).getValue());
        this.subprime = (BigInteger) (params.getComponentAt(1).getValue());
        this.base = (BigInteger) (params.getComponentAt(2).getValue());
        return;
      }
      // four components: the bit length of p comes first
      if (params.countComponents() == 4) {
        this.prime = (BigInteger) (params.getComponentAt(1).getValue());
        this.subprime = (BigInteger) (params.getComponentAt(2).getValue());
        this.base = (BigInteger) (params.getComponentAt(3).getValue());
        return;
      }
      throw new CodingException();
    } catch (Exception ex3) {
      throw new CodingException();
    }
  }

  /**
   * Whether the bit length of <tt>p</tt> is put in front of the encoded
   * parameters, as set by a system property.
   */
  private static boolean isBitLengthEncoded() {
    // Read again on each encoding, so a change to the property affects later calls; any value
    // other than "true", ignoring case, means false.
    return System.getProperty("iaik.security.dsa.DSAParams.encodeBitLengthParam", "false")
        .equalsIgnoreCase("true");
  }

  @Override
public int hashCode() {
    // XOR of the three hashes; equal parameters always give equal hashes, as equals compares the
    // same three values.
    return prime.hashCode() ^ subprime.hashCode() ^ base.hashCode();
  }

  @Override
public boolean equals(Object obj) {
    // Accepts only this class, not other DSAParams implementations, although the fields are
    // compared through the interface getters.
    if (obj == null || !(obj instanceof DSAParams)) {
      return false;
    }
    DSAParams compareWith = (DSAParams) obj;
    if (!this.prime.equals(compareWith.getP())) {
      return false;
    }
    if (!this.subprime.equals(compareWith.getQ())) {
      return false;
    }
    if (!this.base.equals(compareWith.getG())) {
      return false;
    }
    return true;
  }

  @Override
public String toString() {
    StringBuffer text = new StringBuffer();

    text.append("p: " + this.prime.toString(16) + "\n");
    text.append("q: " + this.subprime.toString(16) + "\n");
    text.append("g: " + this.base.toString(16) + "\n");

    return text.toString();
  }

}
