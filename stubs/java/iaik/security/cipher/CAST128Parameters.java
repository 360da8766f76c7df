// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * AlgorithmParameters of CAST-128 in CBC mode (RFC 2144, RFC 2984):
 * Parameters ::= SEQUENCE { iv OCTET STRING DEFAULT 0, keyLength INTEGER }, as
 * {@link CAST128ParameterSpec} encodes them. An IvParameterSpec gives the IV of a 128-bit key.
 */
public class CAST128Parameters extends AlgorithmParametersSpi {

  private CAST128ParameterSpec spec;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (paramSpec instanceof CAST128ParameterSpec) {
      CAST128ParameterSpec other = (CAST128ParameterSpec) paramSpec;
      spec = new CAST128ParameterSpec(other.getKeyLength(), other.getIV());
    } else if (paramSpec instanceof IvParameterSpec) {
      byte[] iv = ((IvParameterSpec) paramSpec).getIV();
      if (iv.length != 8) {
        throw new InvalidParameterSpecException("The CAST128 IV must be 8 bytes long");
      }
      spec = new CAST128ParameterSpec(128, iv);
    } else {
      throw new InvalidParameterSpecException("Parameter must be CAST128ParameterSpec or IvParameterSpec");
    }
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      spec = new CAST128ParameterSpec(DerCoder.decode(params));
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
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
      return paramSpec.cast(new CAST128ParameterSpec(spec.getKeyLength(), spec.getIV()));
    }
    if (paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      return paramSpec.cast(new IvParameterSpec(spec.getIV()));
    }
    throw new InvalidParameterSpecException("Can't convert to " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() {
    return DerCoder.encode(spec.toASN1Object());
  }

  @Override
  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return spec.toString();
  }
}
