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
 * AlgorithmParameters of the CMS CAST-128 key wrap (RFC 2984): the length in bits of the key
 * encryption key, an INTEGER; given as a {@link CAST128ParameterSpec} whose IV is not used.
 */
public class CAST128WrapParameters extends AlgorithmParametersSpi {

  private int keyLength;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof CAST128ParameterSpec)) {
      throw new InvalidParameterSpecException("Parameter must be CAST128ParameterSpec");
    }
    keyLength = ((CAST128ParameterSpec) paramSpec).getKeyLength();
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object length = DerCoder.decode(params);
      if (!length.isA(ASN.INTEGER)) {
        throw new IOException("The CAST128 key wrap parameter must be an INTEGER");
      }
      keyLength = ((BigInteger) length.getValue()).intValue();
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
    if (paramSpec.isAssignableFrom(CAST128ParameterSpec.class)) {
      return paramSpec.cast(new CAST128ParameterSpec(keyLength));
    }
    throw new InvalidParameterSpecException("Can't convert to " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() {
    return DerCoder.encode(new INTEGER(keyLength));
  }

  @Override
  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "CAST128 key encryption key length: " + keyLength;
  }
}
