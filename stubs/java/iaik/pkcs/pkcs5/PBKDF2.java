// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs5;

import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The key generator "PBKDF2": derives a key from a password with PBKDF2 (RFC 2898, 5.2) and
 * HMAC-SHA-1, as a {@link PBEKeyAndParameterSpec} gives it (the password octets, salt, iteration
 * count and key length), handing on to Bouncy Castle. {@link PBKDF2WithParameter} derives with it.
 */
public class PBKDF2 extends KeyGeneratorSpi {

  private PBEKeyAndParameterSpec spec;

  protected void engineInit(SecureRandom random) {
    throw new InvalidParameterException("PBKDF2 needs a PBEKeyAndParameterSpec");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    throw new InvalidParameterException("PBKDF2 needs a PBEKeyAndParameterSpec");
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBEKeyAndParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PBKDF2 needs a PBEKeyAndParameterSpec");
    }
    if (((PBEKeyAndParameterSpec) params).getDerivedKeyLength() <= 0) {
      throw new InvalidAlgorithmParameterException("The length of the key to derive is not given");
    }
    spec = (PBEKeyAndParameterSpec) params;
  }

  protected SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("PBKDF2 is not initialized");
    }
    byte[] pw = spec.getPassword();
    try {
      return derive(new SHA1Digest(), pw, spec.getSalt(), spec.getIterationCount(), spec.getDerivedKeyLength());
    } finally {
      Arrays.fill(pw, (byte) 0);
    }
  }

  /**
   * @param digest the digest of the HMAC that is the pseudo-random function
   * @param length the number of bytes to derive
   * @return the derived key (algorithm "RAW")
   */
  static SecretKey derive(Digest digest, byte[] password, byte[] salt, int iterations, int length) {
    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest);
    gen.init(password, salt, iterations);
    byte[] key = ((KeyParameter) gen.generateDerivedParameters(length * 8)).getKey();
    return new iaik.security.cipher.SecretKey(key, "RAW");
  }
}
