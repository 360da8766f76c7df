// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * The CMS CAST-128 key wrap (RFC 2984): a CAST-128 key wrapped under a CAST-128 key encryption key
 * (40 to 128 bits) as the CMS RC2 key wrap does it (RFC 3217, 4), with CAST-128 in CBC mode: the
 * key's length octet, the key and random padding to a multiple of 8 octets go through the CMS wrap.
 * The parameters ({@link CAST128WrapParameters}, or a {@link CAST128ParameterSpec}) give the length
 * of the key encryption key in bits.
 */
public class CAST128KeyWrap extends BcKeyWrap {

  public CAST128KeyWrap() {
    super(new LengthWrap(new IDEAKeyWrap.CbcWrapEngine(new CAST5Engine())));
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      engineInit(opmode, key, params == null ? null : params.getParameterSpec(CAST128ParameterSpec.class), random);
    } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  @Override
  CipherParameters parameters(byte[] kek, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null && !(params instanceof CAST128ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Parameter must be CAST128ParameterSpec");
    }
    if (kek.length < 5 || kek.length > 16) {
      throw new InvalidKeyException("The CAST128 key encryption key must be 40 to 128 bits long");
    }
    if (params != null && ((CAST128ParameterSpec) params).getKeyLength() != kek.length * 8) {
      throw new InvalidKeyException("The key encryption key is not as long as the parameters say");
    }
    return new KeyParameter(kek);
  }

  /**
   * Steps 2 to 4 of the RC2 key wrap (RFC 3217, 4.1) and the last steps of its unwrap (4.2): the
   * key to wrap preceded by its length octet and padded with random octets to a multiple of 8.
   */
  private static final class LengthWrap implements Wrapper {

    private final Wrapper wrapper;
    private SecureRandom random;

    LengthWrap(Wrapper wrapper) {
      this.wrapper = wrapper;
    }

    @Override
    public void init(boolean forWrapping, CipherParameters param) {
      random = param instanceof ParametersWithRandom ? ((ParametersWithRandom) param).getRandom() : null;
      wrapper.init(forWrapping, param);
    }

    @Override
    public String getAlgorithmName() {
      return wrapper.getAlgorithmName();
    }

    @Override
    public byte[] wrap(byte[] in, int inOff, int inLen) {
      if (inLen > 255) {
        throw new IllegalArgumentException("The key to wrap is longer than 255 octets");
      }
      byte[] lcekpad = new byte[(inLen + 8) / 8 * 8];
      (random == null ? new SecureRandom() : random).nextBytes(lcekpad);
      lcekpad[0] = (byte) inLen;
      System.arraycopy(in, inOff, lcekpad, 1, inLen);
      return wrapper.wrap(lcekpad, 0, lcekpad.length);
    }

    @Override
    public byte[] unwrap(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
      byte[] lcekpad = wrapper.unwrap(in, inOff, inLen);
      int length = lcekpad[0] & 0xff;
      int pad = lcekpad.length - 1 - length;
      if (pad < 0 || pad > 7) {
        throw new InvalidCipherTextException("The length octet of the wrapped key is wrong");
      }
      return Arrays.copyOfRange(lcekpad, 1, 1 + length);
    }
  }
}
