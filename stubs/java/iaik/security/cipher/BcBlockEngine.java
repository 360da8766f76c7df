// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A block cipher engine in ECB (mode 1) or CBC (mode 2) whose block function is Bouncy Castle's
 * lightweight implementation of the algorithm.
 */
class BcBlockEngine extends CipherEngine {

  private final BlockCipher cipher;
  private final int minKeyLength;
  private final int maxKeyLength;
  private final byte[] chain;
  private final byte[] work;
  private int keyLength;

  /**
   * @param minKeyLength the shortest key taken, in bytes
   * @param maxKeyLength the longest key taken, in bytes
   */
  BcBlockEngine(String algorithm, BlockCipher cipher, int minKeyLength, int maxKeyLength) {
    super(algorithm, cipher.getBlockSize());
    this.cipher = cipher;
    this.minKeyLength = minKeyLength;
    this.maxKeyLength = maxKeyLength;
    this.chain = new byte[blockSize];
    this.work = new byte[blockSize];
  }

  @Override
  boolean configure(int mode, int size) {
    boolean supported = mode == 1 || mode == 2;
    this.mode = supported ? mode : 0;
    return supported;
  }

  /** @return the key length in bits of the last init */
  int getKeyLength() {
    return keyLength * 8;
  }

  /** @return the key (and any further parameters of the algorithm) as Bouncy Castle takes them */
  CipherParameters cipherParameters(byte[] key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    return new KeyParameter(key);
  }

  @Override
  void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] raw = key.getEncoded();
    if (raw == null || raw.length < minKeyLength || raw.length > maxKeyLength) {
      throw new InvalidKeyException("Invalid " + getAlgorithm() + " key length: "
          + (raw == null ? 0 : raw.length * 8) + " bits");
    }
    boolean encrypting = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
    try {
      cipher.init(encrypting, cipherParameters(raw, params));
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException("Invalid " + getAlgorithm() + " key: " + e.getMessage());
    } finally {
      java.util.Arrays.fill(raw, (byte) 0);
    }
    keyLength = raw.length;
    if (mode == 2) {
      iv = createIv(opmode, params, random, blockSize);
      System.arraycopy(iv, 0, chain, 0, blockSize);
    } else {
      iv = null;
    }
  }

  @Override
  void encrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
    if (mode == 2) {
      for (int i = 0; i < blockSize; i++) {
        work[i] = (byte) (in[inOffset + i] ^ chain[i]);
      }
      cipher.processBlock(work, 0, out, outOffset);
      System.arraycopy(out, outOffset, chain, 0, blockSize);
    } else {
      cipher.processBlock(in, inOffset, out, outOffset);
    }
  }

  @Override
  void decrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
    if (mode == 2) {
      System.arraycopy(in, inOffset, work, 0, blockSize);
      cipher.processBlock(in, inOffset, out, outOffset);
      for (int i = 0; i < blockSize; i++) {
        out[outOffset + i] ^= chain[i];
      }
      System.arraycopy(work, 0, chain, 0, blockSize);
    } else {
      cipher.processBlock(in, inOffset, out, outOffset);
    }
  }
}
