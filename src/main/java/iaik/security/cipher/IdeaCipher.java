package iaik.security.cipher;

import com.solrator.toolkit.security.spec.IDEAParameterSpec;

import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * IDEA on 64-bit blocks of four 16-bit words, in ECB or CBC. cipherRounds always reads encKeys, so
 * for decryption encKeys holds the inverted subkeys.
 */
class IdeaCipher extends CipherEngine {

  private int[] block;
  private int[] encKeys;
  private int[] decKeys;
  /**
   * Holds two four-word halves, 0..3 and 4..7. Decryption alternates between them; encryption uses
   * only the first.
   */
  private int[] chain;
  private int chainIndex;

  IdeaCipher() {
    super("IDEA", 8);
    chain = new int[8];
    block = new int[4];
    encKeys = new int[52];
    decKeys = new int[52];
  }

  @Override
  boolean configure(int mode, int cfbWordSize) {
    // 1 = ECB, 2 = CBC
    if ((mode == 1) || (mode == 2)) {
      this.mode = mode;
      return true;
    } else {
      this.mode = 0;
      return false;
    }
  }

  @Override
  void init(int opmode, Key key, AlgorithmParameterSpec parSpec, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!key.getFormat().equals("RAW") || (key.getEncoded().length != 16)) {
      throw new InvalidKeyException("Key must be RAW and 16 bytes!");
    }
    byte[] k = key.getEncoded();
    // Any opmode other than 1 gets decryption subkeys.
    if (opmode == 1) { // encrypt
      encKeys = expandKey(k);
    } else {
      encKeys = invertKey(k);
    }
    CriticalObject.destroy(k);
    if (mode == 2) {
      iv = createIv(opmode, parSpec, r, 8);
      CryptoUtils.squashBytesToShortsBE(iv, 0, chain, 0, 4);
      chainIndex = 0;
    } else {
      iv = null;
    }
  }

  @Override
  java.security.AlgorithmParameters getParameters() {
    IDEAParameterSpec ps = new IDEAParameterSpec(iv);
    try {
      AlgorithmParameters ap = AlgorithmParameters.getInstance("IDEA", "Entrust");
      ap.init(ps);
      return ap;
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  void initWithParameters(int opmode, Key key, java.security.AlgorithmParameters params, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      IDEAParameterSpec ps = params.getParameterSpec(IDEAParameterSpec.class);
      init(opmode, key, ps, r);
    } catch (InvalidParameterSpecException ex) {
      super.initWithParameters(opmode, key, params, r);
    }
  }

  /**
   * Decrypts one block; in CBC mode the result is xored with the previous
   * ciphertext block.
   */
  @Override
  void decrypt(byte[] in, int inOffset, int remaining, byte[] out, int outOffset) {
    CryptoUtils.squashBytesToShortsBE(in, inOffset, block, 0, 4);
    if (mode == 2) {
      // keep this ciphertext block in the other half of the chain buffer
      int nextIndex = chainIndex ^ 4;
      chain[nextIndex] = block[0];
      chain[nextIndex + 1] = block[1];
      chain[nextIndex + 2] = block[2];
      chain[nextIndex + 3] = block[3];
      cipherRounds(block);
      block[0] ^= chain[chainIndex];
      block[1] ^= chain[chainIndex + 1];
      block[2] ^= chain[chainIndex + 2];
      block[3] ^= chain[chainIndex + 3];
      chainIndex = nextIndex;
    } else {
      cipherRounds(block);
    }
    CryptoUtils.spreadShortsToBytesBE(block, 0, out, outOffset, 4);
  }

  /**
   * Encrypts one block; in CBC mode the input is first xored with the
   * previous ciphertext block.
   */
  @Override
  void encrypt(byte[] in, int inOffset, int remaining, byte[] out, int outOffset) {
    CryptoUtils.squashBytesToShortsBE(in, inOffset, block, 0, 4);
    if (mode == 2) {
      block[0] ^= chain[0];
      block[1] ^= chain[1];
      block[2] ^= chain[2];
      block[3] ^= chain[3];
      cipherRounds(block);
      chain[0] = block[0];
      chain[1] = block[1];
      chain[2] = block[2];
      chain[3] = block[3];
    } else {
      cipherRounds(block);
    }
    CryptoUtils.spreadShortsToBytesBE(block, 0, out, outOffset, 4);
  }

  // internal methods
  /**
   * Expands the 128-bit user key into the 52 encryption subkeys, rotating
   * the key left by 25 bits after every eight subkeys.
   * @param User_Key has to be an array of 16 elements.
   */
  private int[] expandKey(byte[] User_Key) {
    // Subkeys are written straight into encKeys, which is also the returned array.
    int[] z = encKeys;
    CryptoUtils.squashBytesToInts(User_Key, 0, z, 0, 4);
    long m = 0x00000000FFFFFFFFL;
    // The 128-bit key is held as two longs, with the high half in aux1.
    long aux1 = ((z[0] & m) << 32) | (z[1] & m);
    long aux2 = ((z[2] & m) << 32) | (z[3] & m);
    for (int i = 0; i < 48; i += 8) {
      z[i]     = (int) (aux1 >>> 32) >>> 16;
      z[i + 1] = ((int) (aux1 >>> 32)) & 0x0000ffff;
      z[i + 2] = ((int) aux1) >>> 16;
      z[i + 3] = ((int) aux1) & 0x0000ffff;
      z[i + 4] = ((int) (aux2 >>> 32)) >>> 16;
      z[i + 5] = ((int) (aux2 >>> 32)) & 0x0000ffff;
      z[i + 6] = ((int) aux2) >>> 16;
      z[i + 7] = ((int) aux2) & 0x0000ffff;
      // Rotates the 128-bit key left by 25 bits; m keeps the old aux1 for the low bits of aux2.
      m = aux1;
      aux1 = (aux1 << 25) | (aux2 >>> 39);
      aux2 = (aux2 << 25) | (m >>> 39);
    }
    // Six passes of eight give 48 subkeys; the last four come from the top of the rotated key.
    z[48] = (int) (aux1 >>> 32) >>> 16;
    z[49] = ((int) (aux1 >>> 32)) & 0x0000ffff;
    z[50] = (int) aux1 >>> 16;
    z[51] = ((int) aux1) & 0x0000ffff;
    return z;
  }

  /**
   * Generates the inverse key from the encryption key.
   * Inverse key is inverse of encryption keys in reverse order.
   * @param Key the user key as array of byte.
   * @return  the inverse key
   */
  private int[] invertKey(byte[] Key) {
    int[] rounds = expandKey(Key);
    int[] z = decKeys;

    z[51] = mulInverse(rounds[3]);
    // Negation gives the additive inverse mod 2^16; higher bits are dropped by the masks in
    // cipherRounds.
    z[50] = -rounds[2];
    z[49] = -rounds[1];
    z[48] = mulInverse(rounds[0]);
    int j = 47;
    for (int i = 4; i < 46; i += 6, j -= 6) {
      z[j]     = rounds[i + 1];
      z[j - 1] = rounds[i];
      z[j - 2] = mulInverse(rounds[i + 5]);
      // In the inner rounds the two additive keys swap places, matching the swap of the middle
      // words in each round.
      z[j - 3] = -rounds[i + 3];
      z[j - 4] = -rounds[i + 4];
      z[j - 5] = mulInverse(rounds[i + 2]);
    }
    z[5]         = rounds[47];
    z[4]         = rounds[46];
    z[3]         = mulInverse(rounds[51]);
    z[2]         = -rounds[50];
    z[1]         = -rounds[49];
    z[0]         = mulInverse(rounds[48]);
    // encKeys ends up holding the decryption subkeys, and rounds is that same array.
    System.arraycopy(decKeys, 0, encKeys, 0, 52);
    return rounds;
  }

  /**
   * Runs the eight IDEA rounds and the output transformation on a block
   * of four 16-bit words.
   * @param block four 16-bit words, replaced by the result.
   */
  private void cipherRounds(int[] block) {
    // input
    int ai = block[0];
    int bi = block[1];
    int ci = block[2];
    int di = block[3];
    // rounds
    int k = 0;
    while (k < 48) {
      int y1 = mulMod(ai, encKeys[k++]);
      int y2 = bi + encKeys[k++];
      int y3 = ci + encKeys[k++];
      int y4 = mulMod(di & 0x0000ffff, encKeys[k++]);
      int t1 = mulMod((y1 ^ y3) & 0x0000ffff, encKeys[k++]);
      // + binds tighter than &, so the whole sum is masked.
      int t2 = mulMod(t1 + (y2 ^ y4) & 0x0000ffff, encKeys[k++]);
      int t3 = t1 + t2;
      ai = y1 ^ t2;
      di = y4 ^ t3;
      ci = t3 ^ y2;
      bi = y3 ^ t2;
    }
    // output
    block[0] = mulMod(ai, encKeys[k++]);
    block[1] = ci + encKeys[k++] & 0x0000ffff;
    block[2] = bi + encKeys[k++] & 0x0000ffff;
    block[3] = mulMod(di & 0x0000ffff, encKeys[k]);
  }

  /**
   * Multiplication modulo 2**16 + 1, where 0 stands for 2**16.
   * @return x*y modulo 2**16 + 1 as a 16-bit value
   */
  private static int mulMod(int x, int y) {
    // Inputs must be in 0..65535 so the product fits in 32 unsigned bits. 0 stands for 2^16, which
    // is -1 mod 2^16+1, so the result is -y wrapped to 16 bits.
    if (x == 0) {
      x = 1 - y & 0x0000ffff;
    } else if (y == 0) {
      x = 1 - x & 0x0000ffff;
    } else {
      int t32 = x * y;
      y = t32 & 0x0000ffff;
      x = t32 >>> 16;
      // Since 2^16 = -1 modulo 2^16+1, the product is low minus high, plus 1 on borrow. E.g.
      // 2^15*4 = 2^17 gives low 0 and high 2, so the result is 0-2+1 = 65535.
      if (y < x) {
        x = (y - x + 1);
      } else {
        x = (y - x);
      }
      x &= 0x0000ffff;
    }
    return x;
  }

  /**
   * Finds the multiplicative inverse for x (modulo 2**16 + 1). If x is not zero then the multiplicative inverse is unique.
   * Let
   *  y.x + z.(2**16 + 1) = 1
   *  y.x = 1 - z.(2**16 + 1)
   *  y.x = 1 (mod 2**16 + 1)
   */
  private static int mulInverse(int x) {
    // 0 (meaning 2^16, i.e. -1) and 1 are their own inverses.
    if (x <= 1) {
      return x;
    } else {
      int q;
      int v = 1;
      int r = 65537;
      int y = 65537 / x;
      r %= x;
      r &= 0x0000ffff;
      while (r != 1) {
          q = x / r;
          x %= r;
          v += q * y;
        if (x == 1) {
          return v;
        }
        q = r / x;
        r %= x;
        y += q * v;
      }
      // Extended Euclid leaves y with y*x = -1, so the inverse is 65537 - y, which (1 - y) &
      // 0xffff yields. E.g. x = 2: y = 32768 and r = 1, giving 32769; 2*32769 = 65538 = 1 mod
      // 65537.
      y = 1 - y;
      y &= 0x0000ffff;
      return y;
    }
  }

}
