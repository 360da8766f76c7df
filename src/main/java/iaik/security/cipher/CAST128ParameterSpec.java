/*
 * Holds CAST128 parameters, an optional 8-byte IV and a key length, and converts them to and from
 * the ASN.1 SEQUENCE sketched in the class comment. Constructors that take an IV set it before the
 * key length, and the no-argument constructor uses 128. toASN1Object leaves out the IV when none
 * is set. decode accepts one or two components, so a spec without an IV survives an encode and
 * decode round trip.
 */
package iaik.security.cipher;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class CAST128ParameterSpec
implements AlgorithmParameterSpec, ASN1Type {
  // CAST128ParameterSpec ::=  SEQUENCE {
  //    iv                    OCTET STRING OPTIONAL,
  //    keyLength             INTEGER }
  //

  private static final OCTET_STRING DEFAULT_IV = new OCTET_STRING(new byte[8]);

  private int keyLength;

  private byte[] iv;

  public CAST128ParameterSpec() {
    setKeyLength(128);
  }

  public CAST128ParameterSpec(int keyLength) {
    setKeyLength(keyLength);
  }


  public CAST128ParameterSpec(int keyLength, byte[] iv) {
    setIV(iv, 0);
    setKeyLength(keyLength);
  }
    
  public CAST128ParameterSpec(int keyLength, byte[] iv, int ivOff) {
    setIV(iv, ivOff);
    setKeyLength(keyLength);
  }

  public CAST128ParameterSpec(ASN1Object obj)
  throws CodingException {
    decode(obj);
  }
    
  /**
   * Returns a copy, or eight zero bytes when no IV is set, so the result is never null and callers
   * cannot change the stored IV.
   */
  public byte[] getIV() {
    if (iv == null) {
      return new byte[8];
    } else {
      return iv.clone();
    }
  }

  public int getKeyLength() {
    return keyLength;
  }
  
  /**
   * Copies exactly 8 bytes starting at ivOff and reuses any existing buffer. Throws if fewer than
   * 8 bytes follow ivOff, and null clears the IV.
   */
  public void setIV(byte[] iv, int ivOff) {
    if (iv == null) {
      this.iv = null;
    } else {
      if (this.iv == null) {
        this.iv = new byte[8];
      }
      System.arraycopy(iv, ivOff, this.iv, 0, 8);
    }
  }

  public void setKeyLength(int keyLength) {
    this.keyLength = keyLength;
  }

  @Override
  public void decode(ASN1Object obj)
  throws CodingException {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    // Cleared first so a one-component sequence leaves no IV from earlier state.
    iv = null;
    int index;
    try {
      SEQUENCE seq;
      try {
        seq = (SEQUENCE)obj;
      } catch (Exception e) {
        throw new CodingException("must be a SEQUENCE");
      }
      int count = seq.countComponents();
      if (count < 1) {
        throw new CodingException("not enough components");
      }
      if (count > 2) {
        throw new CodingException("too many components");
      }
      index = 0;
      // With two components the IV is at 0 and the key length at 1; with one component the key
      // length is at 0.
      if (count == 2) {
        try {
          iv = (byte[])((OCTET_STRING)seq.getComponentAt(index++)).getValue();
        } catch (Exception e) {
          throw new CodingException("'iv' must be an OCTET_STRING");
        }
      }
      try {
        // intValue silently truncates values wider than 32 bits.
        keyLength = ((BigInteger)((INTEGER)seq.getComponentAt(index)).getValue()).intValue();
      } catch (Exception e) {
        throw new CodingException("'keyLength' must be an INTEGER");
      }
    } catch (Exception e) {
      throw new CodingException("CAST128Parameter decode error - " + e.getMessage());
    }
  }

  @Override
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (iv != null) {
      seq.addComponent(new OCTET_STRING(iv));
    }
    seq.addComponent(new INTEGER(keyLength));
    return seq;
  }
    
  @Override
  public String toString() {
    return ASN1.print(toASN1Object());
  }

}
