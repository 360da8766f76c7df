// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters of id-alg-PWRI-KEK (RFC 3211, 2.3): the AlgorithmIdentifier of the key
 * encryption algorithm. The spec handed out holds the same AlgorithmID, so parameters set on it
 * are encoded.
 */
public class PWRIKekWrapParameters extends AlgorithmParametersSpi {

  private AlgorithmID encryptionAlgorithm;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof PWRIKekWrapParameterSpec)) {
      throw new InvalidParameterSpecException("Parameter must be PWRIKekWrapParameterSpec");
    }
    encryptionAlgorithm = ((PWRIKekWrapParameterSpec) paramSpec).getEncryptionAlgorithm();
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      encryptionAlgorithm = new AlgorithmID(DerCoder.decode(params));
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
    if (paramSpec.isAssignableFrom(PWRIKekWrapParameterSpec.class)) {
      return paramSpec.cast(new PWRIKekWrapParameterSpec(encryptionAlgorithm));
    }
    throw new InvalidParameterSpecException("Can't convert to " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() {
    return DerCoder.encode(encryptionAlgorithm.toASN1Object());
  }

  @Override
  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "key encryption algorithm: " + encryptionAlgorithm;
  }
}
