// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The key generator "PKCS#12": derives the key of PKCS #12 password-based encryption (RFC 7292,
 * Appendix B.2, ID 1, with SHA-1) from a {@link PBEKeyAndParameterSpec}, whose password is already
 * a BMPString with two trailing zero bytes; its subclass {@link IvGenerator} derives the IV (ID 2).
 * Hands on to Bouncy Castle.
 */
public class SecretKeyGenerator extends KeyGeneratorSpi {

  private final boolean iv;
  private PBEKeyAndParameterSpec spec;

  public SecretKeyGenerator() {
    this(false);
  }

  SecretKeyGenerator(boolean iv) {
    this.iv = iv;
  }

  @Override
  protected void engineInit(SecureRandom random) {
    throw new InvalidParameterException("A PBEKeyAndParameterSpec is needed");
  }

  @Override
  protected void engineInit(int keysize, SecureRandom random) {
    throw new InvalidParameterException("A PBEKeyAndParameterSpec is needed");
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBEKeyAndParameterSpec)) {
      throw new InvalidAlgorithmParameterException("A PBEKeyAndParameterSpec is needed");
    }
    spec = (PBEKeyAndParameterSpec) params;
  }

  @Override
  protected SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("Not initialized");
    }
    PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
    gen.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
    int bits = spec.getDerivedKeyLength() * 8;
    byte[] derived = iv ? ((ParametersWithIV) gen.generateDerivedParameters(8, bits)).getIV()
        : ((KeyParameter) gen.generateDerivedParameters(bits)).getKey();
    return new iaik.security.cipher.SecretKey(derived, iv ? "IV" : "PBE");
  }
}
