/*
 * Holds CAST3 parameters, an IV and a key length, and converts them between spec objects, DER and
 * text. Encoding writes a SEQUENCE of an optional OCTET STRING IV followed by an INTEGER key
 * length. Decoding accepts three forms: that two-part sequence; a sequence holding only the
 * length, which yields an 8-byte zero IV; or a bare OCTET STRING holding only the IV, which sets
 * the key length to -1. A null IV therefore does not survive a round trip: it comes back as eight
 * zero bytes.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.spec.Cast3ParameterSpec;
import com.solrator.toolkit.security.spec.IvParameterSpec;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class Cast3Parameters extends AlgorithmParametersSpi {
  int keyLength;
  byte[] iv;

  @Override
  protected byte[] engineGetEncoded()
      throws IOException {
    SEQUENCE sequence = new SEQUENCE();
    // With no IV the sequence holds only the INTEGER, which engineInit(byte[]) reads back with a
    // zero-filled 8-byte IV.
    if (this.iv != null) {
      sequence.addComponent(new OCTET_STRING(this.iv));
    }

    sequence.addComponent(new INTEGER(this.keyLength));

    return DerCoder.encode(sequence);
  }

  @Override
  protected byte[] engineGetEncoded(String s)
      throws IOException {
    // The format name is ignored; there is only the DER form.
    return engineGetEncoded();
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> c)
      throws InvalidParameterSpecException {
    // Cast3ParameterSpec is tested first, so a class assignable to several of these types gets the
    // full spec with the key length included.
    if (c != null) {
      if (Cast3ParameterSpec.class.isAssignableFrom(c)) {
        return (T) new Cast3ParameterSpec(this.keyLength, this.iv);
      }

      if (IvParameterSpec.class.isAssignableFrom(c)) {
        return (T) new IvParameterSpec(this.iv);
      }

      if (javax.crypto.spec.IvParameterSpec.class.isAssignableFrom(c)) {
        return (T) new javax.crypto.spec.IvParameterSpec(this.iv);
      }
    }

    throw new InvalidParameterSpecException("Unsupported algorithm parameter specification; found: '" + (c == null ? "null" : c.getName()) + "', supported: ['" + Cast3ParameterSpec.class.getName() + "', '" + javax.crypto.spec.IvParameterSpec.class.getName() + "', '" + IvParameterSpec.class.getName() + "']");
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec)
      throws InvalidParameterSpecException {
    // Only Cast3ParameterSpec is accepted here, even though engineGetParameterSpec can return
    // IV-only specs.
    if ((algorithmParameterSpec instanceof Cast3ParameterSpec)) {
      Cast3ParameterSpec c3ps = (Cast3ParameterSpec) algorithmParameterSpec;
      try {
        this.keyLength = c3ps.getKeyLength();
        this.iv = c3ps.getIV();
        // A null IV is allowed; a non-null one must be exactly 8 bytes.
        if (this.iv != null
            && this.iv.length != 8) {
          throw new InvalidParameterSpecException("m_iv must be 8 octets long!");
        }
      } catch (InvalidParameterSpecException ipse) {
        throw ipse;
      }

    } else {
      throw new InvalidParameterSpecException("Parameter must be a Cast3ParameterSpec.");
    }
  }

  @Override
  protected void engineInit(byte[] encodedParams)
      throws IOException {
    try {
      ASN1Object asn1Object = DerCoder.decode(encodedParams);
      try {
        if (asn1Object.isA(ASN.SEQUENCE)) {
          // The two-part form requires the IV first and the length second, the order
          // engineGetEncoded writes them.
          if (asn1Object.countComponents() == 2) {
            try {
              this.iv = ((OCTET_STRING) asn1Object.getComponentAt(0)).getWholeValue();
              this.keyLength = ((BigInteger) asn1Object.getComponentAt(1).getValue()).intValue();
            } catch (CodingException e) {
              throw e;
            }

          } else if (asn1Object.countComponents() == 1) {
            // If the IV is left out, it defaults to 8 zero bytes.
            this.iv = new byte[8];
            this.keyLength = ((BigInteger) asn1Object.getComponentAt(0).getValue()).intValue();
          } else {
            throw new IOException("Cannot decode CAST params. Invalid ASN.1 type!");
          }
          return;
        }
        // A bare OCTET STRING carries only the IV, without a key length
        if (asn1Object.isA(ASN.OCTET_STRING)) {
          this.keyLength = -1;
          // Unlike spec-based init, this path does not check the IV length.
          this.iv = (byte[]) asn1Object.getValue();
          return;
        }
        throw new IOException("Cannot decode CAST3 params. Invalid ASN.1 type!");
      } catch (CodingException ce) {
        throw ce;
      }

    } catch (CodingException e) {
      // Codec failures leave this method as IOException, with the CodingException kept as the
      // cause.
      throw (IOException) new IOException("DER decoding error").initCause(e);
    }
  }

  @Override
  protected void engineInit(byte[] encodedParams, String s)
      throws IOException {
    engineInit(encodedParams);
  }

  @Override
  protected String engineToString() {
    StringBuffer buf = new StringBuffer();
    buf.append("m_keyLength: " + this.keyLength + "\n");
    buf.append("m_iv: ");
    if (this.iv == null) {
      // A null IV prints as eight zero bytes, the same value a decoded length-only encoding holds.
      buf.append("00:00:00:00:00:00:00:00\n");
    } else {
      buf.append(Util.toString(this.iv) + "\n");
    }

    return buf.toString();
  }
}
