// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Generates ESDH parameters (RFC 2631, 2.2): a prime p = jq + 1 of the given size with a prime q
 * and a generator g of the order q subgroup. The group is made by the JDK's DSA parameter
 * generator, which builds the same structure; j is (p - 1) / q, and no seed is carried.
 */
public class ESDHParameterGenerator extends AlgorithmParameterGeneratorSpi {

  private final AlgorithmParameterGenerator generator;

  public ESDHParameterGenerator() throws GeneralSecurityException {
    // Needs the JDK's SUN provider, unlike IAIK's own generator; otherwise this throws
    // NoSuchProviderException.
    generator = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
  }

  protected void engineInit(int size, SecureRandom random) {
    generator.init(size, random);
  }

  protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    generator.init(genParamSpec, random);
  }

  protected AlgorithmParameters engineGenerateParameters() {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("ESDH", "IAIK");
      params.init(generateSpec());
      return params;
    } catch (Exception e) {
      throw new ProviderException("The IAIK provider's ESDH parameters are not available", e);
    }
  }

  /** Generates a group as initialized. */
  ESDHParameterSpec generateSpec() {
    DSAParameterSpec dsa;
    try {
      dsa = generator.generateParameters().getParameterSpec(DSAParameterSpec.class);
    } catch (Exception e) {
      throw new ProviderException("The DSA group cannot be generated", e);
    }
    BigInteger j = dsa.getP().subtract(BigInteger.ONE).divide(dsa.getQ());
    return new ESDHParameterSpec(dsa.getP(), dsa.getG(), dsa.getQ(), j);
  }
}
