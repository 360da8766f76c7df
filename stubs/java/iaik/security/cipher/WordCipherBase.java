// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Base of the engines that work on a 256-bit block held as eight 32-bit words in
 * {@link #state}, in ECB (mode 1) or CBC (mode 2). A subclass expands the key and transforms
 * state in place.
 */
abstract class WordCipherBase extends CipherEngine {

  /** The block being transformed, eight words. */
  final int[] state = new int[8];

  private final int[] chain = new int[8];
  private final int[] saved = new int[8];
  private final boolean bigEndian;

  /**
   * @param bigEndian 1 if the words are read from the bytes big endian, anything else for little
   *        endian
   */
  WordCipherBase(String algorithm, int bigEndian) {
    super(algorithm, 32);
    this.bigEndian = bigEndian == 1;
  }

  /**
   * @param direction the operation mode of the Cipher API (Cipher.DECRYPT_MODE for decryption)
   */
  abstract void expandKey(int direction, byte[] key) throws InvalidKeyException;

  abstract void encryptBlock();

  abstract void decryptBlock();

  @Override
  boolean configure(int mode, int size) {
    boolean supported = mode == 1 || mode == 2;
    this.mode = supported ? mode : 0;
    return supported;
  }

  @Override
  void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!"RAW".equals(key.getFormat())) {
      throw new InvalidKeyException("Key must be RAW!");
    }
    byte[] raw = key.getEncoded();
    boolean decrypting = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
    try {
      expandKey(decrypting ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, raw);
    } finally {
      java.util.Arrays.fill(raw, (byte) 0);
    }
    if (mode == 2) {
      iv = createIv(opmode, params, random, 32);
      toWords(iv, 0, chain);
    } else {
      iv = null;
    }
  }

  @Override
  void encrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
    toWords(in, inOffset, state);
    if (mode == 2) {
      for (int i = 0; i < 8; i++) {
        state[i] ^= chain[i];
      }
    }
    encryptBlock();
    if (mode == 2) {
      System.arraycopy(state, 0, chain, 0, 8);
    }
    toBytes(state, out, outOffset);
  }

  @Override
  void decrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
    toWords(in, inOffset, state);
    System.arraycopy(state, 0, saved, 0, 8);
    decryptBlock();
    if (mode == 2) {
      for (int i = 0; i < 8; i++) {
        state[i] ^= chain[i];
      }
      System.arraycopy(saved, 0, chain, 0, 8);
    }
    toBytes(state, out, outOffset);
  }

  /** Wipes the block, the chain and the IV. */
  void destroyKeys() {
    java.util.Arrays.fill(state, 0);
    java.util.Arrays.fill(chain, 0);
    java.util.Arrays.fill(saved, 0);
    if (iv != null) {
      java.util.Arrays.fill(iv, (byte) 0);
    }
  }

  private void toWords(byte[] in, int offset, int[] words) {
    if (bigEndian) {
      CryptoUtils.squashBytesToInts(in, offset, words, 0, 8);
    } else {
      CryptoUtils.squashBytesToIntsLE(in, offset, words, 0, 8);
    }
  }

  private void toBytes(int[] words, byte[] out, int offset) {
    if (bigEndian) {
      CryptoUtils.spreadIntsToBytes(words, 0, out, offset, 8);
    } else {
      CryptoUtils.spreadIntsToBytesLE(words, 0, out, offset, 8);
    }
  }
}
