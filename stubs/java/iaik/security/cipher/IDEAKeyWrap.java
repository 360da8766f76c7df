// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * The CMS IDEA key wrap (RFC 3058, 3): an IDEA key wrapped under a 128-bit IDEA key encryption key
 * as the CMS Triple-DES key wrap does it (RFC 3217, 3), with IDEA in CBC mode.
 */
public class IDEAKeyWrap extends BcKeyWrap {

  public IDEAKeyWrap() {
    super(new CbcWrapEngine(new IDEAEngine()));
  }

  @Override
  CipherParameters parameters(byte[] kek, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("The IDEA key wrap takes no parameters");
    }
    if (kek.length != 16) {
      throw new InvalidKeyException("The IDEA key encryption key must be 128 bits long");
    }
    return new KeyParameter(kek);
  }

  /**
   * The CMS key wrap of RFC 3217 (3.1, 3.2) with a 64-bit block cipher of Bouncy Castle: the key
   * and its checksum (the first 8 octets of its SHA-1 digest) encrypted in CBC mode under a random
   * IV; that IV and the result, in reverse octet order, encrypted in CBC mode again under the IV
   * 0x4adda22c79e82105. The key to wrap must be a multiple of 8 octets long. {@link CAST128KeyWrap}
   * wraps with it too.
   */
  static final class CbcWrapEngine implements Wrapper {

    private static final byte[] IV2 = { (byte) 0x4a, (byte) 0xdd, (byte) 0xa2, (byte) 0x2c,
        (byte) 0x79, (byte) 0xe8, (byte) 0x21, (byte) 0x05 };

    private final CBCModeCipher cbc;
    private CipherParameters key;
    private SecureRandom random;
    private boolean forWrapping;

    CbcWrapEngine(BlockCipher cipher) {
      cbc = CBCBlockCipher.newInstance(cipher);
    }

    @Override
    public void init(boolean forWrapping, CipherParameters param) {
      this.forWrapping = forWrapping;
      random = null;
      if (param instanceof ParametersWithRandom) {
        random = ((ParametersWithRandom) param).getRandom();
        param = ((ParametersWithRandom) param).getParameters();
      }
      key = param;
      // fails now on a key the cipher does not take
      cbc.init(forWrapping, key);
    }

    @Override
    public String getAlgorithmName() {
      return cbc.getUnderlyingCipher().getAlgorithmName() + "Wrap";
    }

    @Override
    public byte[] wrap(byte[] in, int inOff, int inLen) {
      if (!forWrapping) {
        throw new IllegalStateException("Not initialized for wrapping");
      }
      if (inLen % 8 != 0) {
        throw new IllegalArgumentException("The key to wrap must be a multiple of 8 octets long");
      }
      // IV || CEK || ICV
      byte[] temp = new byte[inLen + 16];
      (random == null ? new SecureRandom() : random).nextBytes(temp);
      System.arraycopy(in, inOff, temp, 8, inLen);
      System.arraycopy(checksum(temp, 8, inLen), 0, temp, 8 + inLen, 8);
      crypt(true, Arrays.copyOf(temp, 8), temp, 8);
      reverse(temp);
      crypt(true, IV2, temp, 0);
      return temp;
    }

    @Override
    public byte[] unwrap(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
      if (forWrapping) {
        throw new IllegalStateException("Not initialized for unwrapping");
      }
      if (inLen < 24 || inLen % 8 != 0) {
        throw new InvalidCipherTextException("The wrapped key has an invalid length");
      }
      byte[] temp = Arrays.copyOfRange(in, inOff, inOff + inLen);
      crypt(false, IV2, temp, 0);
      reverse(temp);
      crypt(false, Arrays.copyOf(temp, 8), temp, 8);
      if (!MessageDigest.isEqual(checksum(temp, 8, inLen - 16), Arrays.copyOfRange(temp, inLen - 8, inLen))) {
        throw new InvalidCipherTextException("The checksum of the wrapped key is wrong");
      }
      return Arrays.copyOfRange(temp, 8, inLen - 8);
    }

    /** En- or decrypts data from offset on in place, in CBC mode under the given IV. */
    private void crypt(boolean encrypt, byte[] iv, byte[] data, int offset) {
      cbc.init(encrypt, new ParametersWithIV(key, iv));
      for (int i = offset; i < data.length; i += 8) {
        cbc.processBlock(data, i, data, i);
      }
    }

    /** @return the CMS key checksum: the first 8 octets of the SHA-1 digest */
    private static byte[] checksum(byte[] data, int offset, int length) {
      SHA1Digest sha1 = new SHA1Digest();
      byte[] digest = new byte[sha1.getDigestSize()];
      sha1.update(data, offset, length);
      sha1.doFinal(digest, 0);
      return Arrays.copyOf(digest, 8);
    }

    private static void reverse(byte[] data) {
      for (int i = 0, j = data.length - 1; i < j; i++, j--) {
        byte b = data[i];
        data[i] = data[j];
        data[j] = b;
      }
    }
  }
}
