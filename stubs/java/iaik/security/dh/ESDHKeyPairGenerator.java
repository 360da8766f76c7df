// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The ESDH key pair generator (RFC 2631, 2.2): x is random in [2, q - 2] and y = g^x mod p. The
 * group comes from the ESDHParameterSpec given, or is generated once for a key size.
 */
public class ESDHKeyPairGenerator extends KeyPairGeneratorSpi {

  private static final BigInteger TWO = BigInteger.valueOf(2);

  private final ESDHParameterGenerator parameterGenerator;
  private ESDHParameterSpec params;
  private SecureRandom random;

  public ESDHKeyPairGenerator() throws GeneralSecurityException {
    parameterGenerator = new ESDHParameterGenerator();
  }

  public void initialize(int keysize, SecureRandom random) {
    parameterGenerator.engineInit(keysize, random);
    this.params = null;
    this.random = random;
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (!(params instanceof ESDHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ESDHParameterSpec required");
    }
    this.params = (ESDHParameterSpec) params;
    this.random = random;
  }

  public KeyPair generateKeyPair() {
    if (params == null) {
      params = parameterGenerator.generateSpec();
    }
    if (random == null) {
      random = new SecureRandom();
    }
    BigInteger q = params.getQ();
    BigInteger x;
    do {
      x = new BigInteger(q.bitLength(), random);
    } while (x.compareTo(TWO) < 0 || x.compareTo(q.subtract(TWO)) > 0);
    BigInteger y = params.getG().modPow(x, params.getP());
    return new KeyPair(new ESDHPublicKey(y, params), new ESDHPrivateKey(x, params));
  }
}
