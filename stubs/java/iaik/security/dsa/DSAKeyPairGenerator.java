// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dsa;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The DSA key pair generator the providers register. The JDK's generator makes the domain
 * parameters and the key pair (FIPS 186-4); the keys come back as this package's DSA keys.
 */
public class DSAKeyPairGenerator extends KeyPairGeneratorSpi {

  private final KeyPairGenerator generator;

  public DSAKeyPairGenerator() throws GeneralSecurityException {
    generator = KeyPairGenerator.getInstance("DSA", "SUN");
  }

  public void initialize(int keysize, SecureRandom random) {
    generator.initialize(keysize, random);
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    generator.initialize(params, random);
  }

  public KeyPair generateKeyPair() {
    KeyPair pair = generator.generateKeyPair();
    return new KeyPair(new DSAPublicKey((java.security.interfaces.DSAPublicKey) pair.getPublic()),
        new DSAPrivateKey((java.security.interfaces.DSAPrivateKey) pair.getPrivate()));
  }
}
