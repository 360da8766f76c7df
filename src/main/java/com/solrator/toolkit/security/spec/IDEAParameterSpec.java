package com.solrator.toolkit.security.spec;

/**
 * Specifies the 64-bit IV value to be used by the IDEA algorithm in CBC mode.
 */

public class IDEAParameterSpec implements java.security.spec.AlgorithmParameterSpec, iaik.asn1.ASN1Type {

  /**
   * A null iv means no IV was given; getIV returns null in that case.
   */
  private byte[] iv;

  /**
   * Constructor. Creates a <code>IDEAParameterSpec</code> with null IV value.
   */

  public IDEAParameterSpec()
  {
  }

  /**
   * Constructor. Creates a <code>IDEAParameterSpec</code> with the IV value set as specified in the array.
   *
   * @param iv 8-byte initial value.
   */

  public IDEAParameterSpec(byte[] iv)
  {
    // A null iv gives a spec with no IV; otherwise iv needs 8 bytes from offset 0.
    setIV(iv, 0);
  }

  /**
   * Constructor. Creates a <code>IDEAParameterSpec</code> with the IV value set as specified in the array and the offset.
   *
   * @param iv 8-byte byte array containing initial value.
   * @param offset Offset into <code>iv</code> array.
   */

  public IDEAParameterSpec(byte[] iv, int offset)
  {
    setIV(iv, offset);
  }

  /**
   * Constructor.
   *
   * @param obj DER encoding of a IDEAParameterSpec as an ASN1Object.
   * @throws CodingException.
   */

  public IDEAParameterSpec(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException
  {
    decode(obj);
  }

  /**
   * Get the initialization vector. Returns <code>null</code> if the IV value is unspecified.
   *
   * @return The initialization vector. <code>null</code> if the IV value is unspecified.
   */

  public byte[] getIV()
  {
    // A copy is returned so that the stored IV cannot be changed by callers.
    if (iv == null)
      return null;
    else
      return iv.clone();
  }

  /**
   * Sets the initial value. If <code>iv</code> is <code>null</code> the IV is cleared. Otherwise 8 bytes are copied from
   * <code>iv</code> starting at <code>offset</code>.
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

    if (this.iv == null)
      this.iv = new byte[8];
    // An array with fewer than offset+8 bytes makes arraycopy throw.
    System.arraycopy(iv, offset, this.iv, 0, 8);
  }

  /**
   * Decodes from ASN1 encoding.
   *
   * @param obj DER encoding of a IDEAParameterSpec as an ASN1Object.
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
  
      // An empty SEQUENCE is valid and means there is no IV.
      int count = v.countComponents();
      if (count > 1)
        throw new iaik.asn1.CodingException("too many components");
  
      if (count == 1) {
        try {
          iv = (byte[])((iaik.asn1.OCTET_STRING)v.getComponentAt(0)).getValue();
        } catch (Exception e) {
          throw new iaik.asn1.CodingException("'iv' must be an OCTET_STRING");
        }
  
        // Unlike setIV, this path rejects any IV that is not exactly 8 bytes.
        if (iv != null) {
          if (iv.length != 8)
           throw new iaik.asn1.CodingException("'iv' must be contain exactly 8 octets");
        }
      }
    } catch (Exception e) {
      throw new iaik.asn1.CodingException("IDEAParameter decode error - " + e.getMessage());
    }
  }

  /**
   * Encodes into ASN1 encoding.
   * 
   * @return The ASN1 encoding of this parameter.
   */

  public iaik.asn1.ASN1Object toASN1Object() {
    iaik.asn1.SEQUENCE v = new iaik.asn1.SEQUENCE();
    // An unset IV is encoded as an empty SEQUENCE, which decode reads back as no IV.
    if (iv != null)
      v.addComponent(new iaik.asn1.OCTET_STRING(iv));
    return v;
  }

  /**
   * Writes out a human-readable representation of the <code>IDEAParameterSpec</code> object.
   *
   * @return The printed ASN.1 encoding of this parameter.
   */

  public String toString() { return iaik.asn1.ASN1.print(toASN1Object()); }

}
