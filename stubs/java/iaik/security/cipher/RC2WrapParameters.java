// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters of the CMS RC2 key wrap (RFC 3217, 4.3):
 * RC2wrapParameter ::= RC2ParameterVersion, an INTEGER. The version encodes the effective key bits
 * as RFC 8018 (B.2.3) does: 160 for 40 bits, 120 for 64 bits, 58 for 128 bits, and the number of
 * bits itself from 256 up; other sizes are not supported.
 */
public class RC2WrapParameters extends AlgorithmParametersSpi {

  private static final int[][] VERSIONS = { { 40, 160 }, { 64, 120 }, { 128, 58 } };

  private int effectiveKeyBits;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof RC2WrapParameterSpec)) {
      throw new InvalidParameterSpecException("Parameter must be RC2WrapParameterSpec");
    }
    int bits = ((RC2WrapParameterSpec) paramSpec).getEffectiveKeyBits();
    toVersion(bits);
    effectiveKeyBits = bits;
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object version = DerCoder.decode(params);
      if (!version.isA(ASN.INTEGER)) {
        throw new IOException("RC2wrapParameter must be an INTEGER");
      }
      int value = ((BigInteger) version.getValue()).intValue();
      effectiveKeyBits = -1;
      for (int[] pair : VERSIONS) {
        if (pair[1] == value) {
          effectiveKeyBits = pair[0];
        }
      }
      if (value >= 256) {
        effectiveKeyBits = value;
      }
      if (effectiveKeyBits < 0) {
        throw new IOException("Unsupported RC2 parameter version " + value);
      }
    } catch (CodingException e) {
      throw new IOException("DER decoding error: " + e.getMessage());
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
      throws InvalidParameterSpecException {
    if (paramSpec.isAssignableFrom(RC2WrapParameterSpec.class)) {
      return paramSpec.cast(new RC2WrapParameterSpec(effectiveKeyBits));
    }
    throw new InvalidParameterSpecException("Can't convert to " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    try {
      return DerCoder.encode(new INTEGER(toVersion(effectiveKeyBits)));
    } catch (InvalidParameterSpecException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "RC2 effective key bits: " + effectiveKeyBits;
  }

  private static int toVersion(int bits) throws InvalidParameterSpecException {
    if (bits >= 256) {
      return bits;
    }
    for (int[] pair : VERSIONS) {
      if (pair[0] == bits) {
        return pair[1];
      }
    }
    throw new InvalidParameterSpecException("Unsupported RC2 effective key bits " + bits);
  }
}
