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
 * a BMPString with two trailing zero bytes; its subclasses {@link IvGenerator} and
 * {@link MacKeyGenerator} derive the IV (ID 2) and the MAC key (ID 3). Hands on to Bouncy Castle.
 */
public class SecretKeyGenerator extends KeyGeneratorSpi {

  /** The ID of Appendix B.3: 1 for the key, 2 for the IV, 3 for the MAC key. */
  private final int id;
  private PBEKeyAndParameterSpec spec;

  public SecretKeyGenerator() {
    this(1);
  }

  SecretKeyGenerator(int id) {
    this.id = id;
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
    byte[] derived = id == 2 ? ((ParametersWithIV) gen.generateDerivedParameters(8, bits)).getIV()
        : ((KeyParameter) (id == 3 ? gen.generateDerivedMacParameters(bits) : gen.generateDerivedParameters(bits))).getKey();
    return new iaik.security.cipher.SecretKey(derived, id == 2 ? "IV" : id == 3 ? "HmacSHA1" : "PBE");
  }
}
