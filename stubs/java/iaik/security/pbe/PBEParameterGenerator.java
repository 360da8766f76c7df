// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.pbe;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Generates PBE parameters: a random salt (8 bytes unless init asks for another length) and an
 * iteration count (2048 unless a PBEGenParameterSpec gives one).
 */
public class PBEParameterGenerator extends AlgorithmParameterGeneratorSpi {

  private int saltLength = 8;
  private int iterationCount = 2048;
  private SecureRandom random;

  @Override
  protected void engineInit(int size, SecureRandom random) {
    this.saltLength = size;
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(genParamSpec instanceof PBEGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Parameter must be PBEGenParameterSpec");
    }
    this.saltLength = ((PBEGenParameterSpec) genParamSpec).getSaltLength();
    this.iterationCount = ((PBEGenParameterSpec) genParamSpec).getIterationCount();
    this.random = random;
  }

  @Override
  protected AlgorithmParameters engineGenerateParameters() {
    byte[] salt = new byte[saltLength];
    (random == null ? new SecureRandom() : random).nextBytes(salt);
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", "IAIK");
      params.init(new PBEParameterSpec(salt, iterationCount));
      return params;
    } catch (Exception e) {
      throw new ProviderException("The IAIK provider's PBE parameters are not available", e);
    }
  }
}
