// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

/**
 * Base of the key generators of this package: random keys of a size in bits from a range (in
 * steps of 8 bits unless another step is given), of the default size unless init asks for
 * another.
 */
abstract class v extends KeyGeneratorSpi {

  private final String algorithm;
  private final int minKeySize;
  private final int maxKeySize;
  private final int step;
  private int keySize;
  private SecureRandom random;

  /** A generator of keys of one size. */
  v(String algorithm, int keySize) {
    this(algorithm, keySize, keySize, keySize, 8);
  }

  v(String algorithm, int minKeySize, int maxKeySize, int defaultKeySize) {
    this(algorithm, minKeySize, maxKeySize, defaultKeySize, 8);
  }

  v(String algorithm, int minKeySize, int maxKeySize, int defaultKeySize, int step) {
    this.algorithm = algorithm;
    this.minKeySize = minKeySize;
    this.maxKeySize = maxKeySize;
    this.step = step;
    this.keySize = defaultKeySize;
  }

  @Override
  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(algorithm + " key generation takes no algorithm parameters");
  }

  @Override
  protected void engineInit(int keySize, SecureRandom random) {
    if (keySize < minKeySize || keySize > maxKeySize || (keySize - minKeySize) % step != 0) {
      throw new InvalidParameterException("Invalid " + algorithm + " key size " + keySize + "; supported: "
          + minKeySize + (minKeySize == maxKeySize ? "" : " to " + maxKeySize + " in steps of " + step) + " bits");
    }
    this.keySize = keySize;
    this.random = random;
  }

  @Override
  protected javax.crypto.SecretKey engineGenerateKey() {
    if (random == null) {
      random = new SecureRandom();
    }
    byte[] key = new byte[keySize / 8];
    random.nextBytes(key);
    return new SecretKey(key, algorithm);
  }
}
