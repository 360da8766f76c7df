package com.solrator.toolkit.security.spec;

/**
 * Specifies the IV value, and the key length, to be used by the Cast3 encryption function.
 */

public class Cast3ParameterSpec implements java.security.spec.AlgorithmParameterSpec, iaik.asn1.ASN1Type {

  /**
   * A null iv means no IV was given; getIV then returns zeros and the encoding leaves the IV out.
   */
  private byte[] iv;
  private int    keyLength;

  /**
   * Constructor. Creates a Cast3ParameterSpec with IV value set to null, and a keyLength set to 64 bits.
   */

  public Cast3ParameterSpec()
  {
    // The default key length is 64 bits with no IV.
    setKeyLength(64);
  }

  /**
   * Constructor. Creates a Cast3ParameterSpec with IV value set to null, and the keyLength set as indicated.
   *
   * @param keyLength Key length in non-parity bits.
   */

  public Cast3ParameterSpec(int keyLength)
  {
    setKeyLength(keyLength);
  }

  /**
   * Constructor. Initialized key length and iv specified as arguments.
   *
   * @param keyLength Key length in non-parity bits.
   * @param iv 8-byte initial value.
   */

  public Cast3ParameterSpec(int keyLength, byte[] iv)
  {
    // A null iv leaves the IV unset; otherwise iv must have 8 bytes from offset 0.
    setIV(iv, 0);
    setKeyLength(keyLength);
  }

  /**
   * Constructor. Initialized key length and iv specified as arguments.
   *
   * @param keyLength Key length in non-parity bits.
   * @param iv 8-byte initial value.
   * @param offset Offset into <code>iv</code>.
   */

  public Cast3ParameterSpec(int keyLength, byte[] iv, int offset)
  {
    setIV(iv, offset);
    setKeyLength(keyLength);
  }

  /**
   * Constructor.
   *
   * @param obj DER encoding of a Cast3ParameterSpec as an ASN1Object.
   * @throws CodingException.
   */

  public Cast3ParameterSpec(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException
  {
    decode(obj);
  }

  /**
   * Get the initialization vector. If IV value is unspecified, or unset, a 8-byte array of zeros will be returned as the IV.
   *
   * @return The initialization vector or 8-byte array of zeros if the IV value is unspecified.
   */

  public byte[] getIV()
  {
    // Always returns 8 bytes, either a copy of the IV or zeros, never null.
    if (iv == null)
      return new byte[8];
    else
      return iv.clone();
  }

  /**
   * Get the key length in non-parity bits.
   *
   * @return The key length in non-parity bits.
   */

  public int getKeyLength() { return keyLength; }

  /**
   * Sets the initial value. If <code>iv</code> is <code>null</code> the IV is cleared, and <code>getIV()</code> returns 8 zero bytes.
   * Otherwise 8 bytes are copied from <code>iv</code> starting at <code>offset</code>.
   *
   * @param iv 8 byte initial value, byte array of length 8.
   * @param offset Offset into <code>iv</code>.
   */

  public void setIV(byte[] iv, int offset)
  {
    // A null argument clears the IV instead of throwing.
    if (iv == null) {
      this.iv = null;
      return;
    }
    // The existing buffer is reused when there is one, so the IV stays 8 bytes long.
    if (this.iv == null)
      this.iv = new byte[8];
    // An array with fewer than offset+8 bytes makes arraycopy throw.
    System.arraycopy(iv, offset, this.iv, 0, 8);
  }

  /**
   * Set the key length in non-parity bits.
   *
   * @param keyLength The key length in non-parity bits.
   */

  public void setKeyLength(int keyLength) { this.keyLength = keyLength; }

  /**
   * Decodes from ASN1 encoding.
   *
   * @param obj DER encoding of a Cast3ParameterSpec as an ASN1Object.
   * @throws CodingException.
   */

  public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    // must reset value
    iv = null;

    // Every inner failure is wrapped into one CodingException whose message carries the inner
    // reason.
    try {
      iaik.asn1.SEQUENCE v = null;
      try {
        v = (iaik.asn1.SEQUENCE)obj;
      } catch (Exception e) {
        throw new iaik.asn1.CodingException("must be a SEQUENCE");
      }
  
      int pos = 0;
      int count = v.countComponents();
      // The encoding is an optional IV followed by a required key length, so it has one or two
      // components.
      if (count < 1 )
        throw new iaik.asn1.CodingException("not enough components");
      if (count > 2)
        throw new iaik.asn1.CodingException("too many components");
  
      // With two components the first must be the IV, so pos moves on to the key length.
      if (count == 2) {
        try {
          // The length of a decoded IV is not checked here.
          iv = (byte[])((iaik.asn1.OCTET_STRING)v.getComponentAt(pos++)).getValue();
        } catch (Exception e) {
          throw new iaik.asn1.CodingException("'iv' must be an OCTET_STRING");
        }
      }
  
      try {
        // intValue keeps only the low 32 bits of the INTEGER.
        keyLength = ((java.math.BigInteger)(((iaik.asn1.INTEGER)v.getComponentAt(pos))
                                       .getValue()))
                                       .intValue();
      } catch (Exception e) {
        throw new iaik.asn1.CodingException("'keyLength' must be an INTEGER");
      }
    } catch (Exception e) {
      throw new iaik.asn1.CodingException("Cast3ParameterSpec decode error - " + e.getMessage());
    }
  }

  /**
   * Encodes into ASN1 encoding.
   *
   * @return The ASN1 encoding of this parameter.
   */

  public iaik.asn1.ASN1Object toASN1Object() {
    // The IV is only written when it is set, which matches the one-component form decode accepts.
    iaik.asn1.SEQUENCE v = new iaik.asn1.SEQUENCE();
    if (iv != null)
      v.addComponent(new iaik.asn1.OCTET_STRING(iv));
    v.addComponent(new iaik.asn1.INTEGER(keyLength));
    return v;
  }

  /**
   * Writes out a human-readable representation of the <code>Cast3ParameterSpec</code> object.
   *
   * @return The printed ASN.1 encoding of this parameter.
   *
   */

  public String toString() { return iaik.asn1.ASN1.print(toASN1Object()); }

}
