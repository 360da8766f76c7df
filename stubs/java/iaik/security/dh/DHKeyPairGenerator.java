// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The Diffie-Hellman key pair generator the providers register. The JDK's generator makes the key
 * pair (and, for a key size, the group); the keys come back as this package's DH keys.
 */
public class DHKeyPairGenerator extends KeyPairGeneratorSpi {

  private final KeyPairGenerator generator;

  public DHKeyPairGenerator() throws GeneralSecurityException {
    // Needs the JDK's SunJCE provider, unlike IAIK's own generator; without it this throws
    // NoSuchProviderException.
    generator = KeyPairGenerator.getInstance("DH", "SunJCE");
  }

  public void initialize(int keysize, SecureRandom random) {
    generator.initialize(keysize, random);
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    generator.initialize(params, random);
  }

  public KeyPair generateKeyPair() {
    KeyPair pair = generator.generateKeyPair();
    javax.crypto.interfaces.DHPublicKey pub = (javax.crypto.interfaces.DHPublicKey) pair.getPublic();
    javax.crypto.interfaces.DHPrivateKey priv = (javax.crypto.interfaces.DHPrivateKey) pair.getPrivate();
    return new KeyPair(new DHPublicKey(pub.getY(), pub.getParams()), new DHPrivateKey(priv.getX(), priv.getParams()));
  }
}
