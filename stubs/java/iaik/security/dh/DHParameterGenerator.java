// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The Diffie-Hellman parameter generator the providers register: the JDK's generator makes the
 * group (p, g) of the given prime size.
 */
public class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {

  private final AlgorithmParameterGenerator generator;

  public DHParameterGenerator() throws GeneralSecurityException {
    // Needs SunJCE, unlike IAIK's generator; otherwise this throws NoSuchProviderException.
    generator = AlgorithmParameterGenerator.getInstance("DH", "SunJCE");
  }

  protected void engineInit(int size, SecureRandom random) {
    generator.init(size, random);
  }

  protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    generator.init(genParamSpec, random);
  }

  protected AlgorithmParameters engineGenerateParameters() {
    return generator.generateParameters();
  }
}
