package com.solrator.toolkit.security.spec;

/**
 * The parameters used with the CAST128-MAC algorithm: the length of the output MAC and the length of the key, both in bits.
 */

public class CAST128MacParameterSpec implements java.security.spec.AlgorithmParameterSpec, iaik.asn1.ASN1Type {

  private int macLength;
  private int keyLength;

  /**
   * Default constructor. Sets key length to 128 and mac length to 64 bits.
   */

  public CAST128MacParameterSpec()
  {
    // Defaults are a 64-bit MAC and a 128-bit key.
    setMacLength(64);
    setKeyLength(128);
  }

  /**
   * Constructor.
   *
   * @param macLength, Length of the output MAC in bits.
   * @param keyLength, Length of the key in bits.
   */

  public CAST128MacParameterSpec(int macLength, int keyLength)
  {
    // Neither length is checked for range here.
    setMacLength(macLength);
    setKeyLength(keyLength);
  }

  /**
   * Constructor.
   *
   * @param obj DER encoding of a CAST128MacParameterSpec as an ASN1Object.
   * @throws CodingException.
   */

  public CAST128MacParameterSpec(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException
  {
    decode(obj);
  }

  /**
   * Returns the length of the output MAC in bits.
   *
   * @return The length of the output MAC in bits.
   */

  public int getMacLength() { return macLength; }

  /**
   * Returns the length of the algorithm's key in bits.
   *
   * @return The length of the algorithm's key in bits.
   */

  public int getKeyLength() { return keyLength; }

  /**
   * Sets the length of the output MAC in bits.
   *
   * @param macLength The length of the output MAC in bits.
   */

  public void setMacLength(int macLength) { this.macLength = macLength; }

  /**
   * Sets the length of the algorithm's key in bits.
   *
   * @param keyLength The length of the algorithm's key in bits.
   */

  public void setKeyLength(int keyLength) {
    this.keyLength = keyLength;
  }

  /**
   * Decodes from ASN1 encoding.
   *
   * @param obj DER encoding of a CAST128MacParameterSpec as an ASN1Object.
   * @throws CodingException.
   */

  public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
    // A null argument throws IllegalArgumentException, not CodingException.
    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    // Any inner failure is wrapped again, so callers only see a CodingException whose message
    // carries the inner reason.
    try {
      iaik.asn1.SEQUENCE v = null;
      try {
        v = (iaik.asn1.SEQUENCE)obj;
      } catch (Exception e) {
        throw new iaik.asn1.CodingException("must be a SEQUENCE");
      }
  
      int pos = 0;
      int count = v.countComponents();
      // Exactly two components are required, in the order MAC length then key length.
      if (count < 2)
        throw new iaik.asn1.CodingException("not enough components");
      if (count > 2)
        throw new iaik.asn1.CodingException("too many components");
  
      try {
        // intValue keeps only the low 32 bits, so an INTEGER too large for an int is not rejected.
        macLength = ((java.math.BigInteger)(((iaik.asn1.INTEGER)v.getComponentAt(pos++))
                                       .getValue()))
                                       .intValue();
      } catch (Exception e) {
        throw new iaik.asn1.CodingException("'macLength' must be an INTEGER");
      }
  
      try {
        keyLength = ((java.math.BigInteger)(((iaik.asn1.INTEGER)v.getComponentAt(pos++))
                                       .getValue()))
                                       .intValue();
      } catch (Exception e) {
        throw new iaik.asn1.CodingException("'keyLength' must be an INTEGER");
      }
    } catch (Exception e) {
      throw new iaik.asn1.CodingException("CAST128MacParameter decode error - " + e.getMessage());
    }
  }

  /**
   * Encodes into ASN1 encoding.
   *
   * @return The ASN1 encoding of this parameter.
   */

  public iaik.asn1.ASN1Object toASN1Object() {
    // The order MAC length then key length matches what decode expects, so the encoding and
    // decoding round-trip.
    iaik.asn1.SEQUENCE v = new iaik.asn1.SEQUENCE();
    v.addComponent(new iaik.asn1.INTEGER(macLength));
    v.addComponent(new iaik.asn1.INTEGER(keyLength));
    return v;
  }

  /**
   * Writes out a human-readable representation of the <code>CAST128MacParameterSpec</code> object.
   *
   * @return The printed ASN.1 encoding of this parameter.
   */

  public String toString() { return iaik.asn1.ASN1.print(toASN1Object()); }

}
