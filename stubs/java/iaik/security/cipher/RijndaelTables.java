// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import javax.crypto.Cipher;

/**
 * The tables of Rijndael (FIPS 197; the Rijndael proposal for other block sizes), computed from
 * the field GF(2^8) with the polynomial x^8 + x^4 + x^3 + x + 1, and its key expansion.
 * <p>
 * A round table combines SubBytes and MixColumns for the byte that lands in one row:
 * encRound3 holds (2s, s, s, 3s) for the byte of the top row, encRound2, encRound1 and encRound0
 * the same rotated right by 8, 16 and 24 bits; decRound3..0 hold (14s', 9s', 13s', 11s') and its
 * rotations for the inverse S-box value s'. The final tables hold the S-box value alone in the
 * byte of its row. extraTable is the S-box.
 */
final class RijndaelTables {

  static final int[] encRound0 = new int[256];
  static final int[] encRound1 = new int[256];
  static final int[] encRound2 = new int[256];
  static final int[] encRound3 = new int[256];
  static final int[] encFinal0 = new int[256];
  static final int[] encFinal1 = new int[256];
  static final int[] encFinal2 = new int[256];
  static final int[] encFinal3 = new int[256];
  static final int[] decRound0 = new int[256];
  static final int[] decRound1 = new int[256];
  static final int[] decRound2 = new int[256];
  static final int[] decRound3 = new int[256];
  static final int[] decFinal0 = new int[256];
  static final int[] decFinal1 = new int[256];
  static final int[] decFinal2 = new int[256];
  static final int[] decFinal3 = new int[256];
  static final int[] extraTable = new int[256];

  private static final int[] inverseSBox = new int[256];

  static {
    // S-box: the multiplicative inverse followed by the affine transformation of FIPS 197, 5.1.1.
    for (int x = 0; x < 256; x++) {
      int inverse = 0;
      for (int y = 1; y < 256 && x != 0; y++) {
        if (multiply(x, y) == 1) {
          inverse = y;
          break;
        }
      }
      int s = inverse ^ rotl8(inverse, 1) ^ rotl8(inverse, 2) ^ rotl8(inverse, 3) ^ rotl8(inverse, 4) ^ 0x63;
      extraTable[x] = s;
      inverseSBox[s] = x;
    }
    for (int x = 0; x < 256; x++) {
      int s = extraTable[x];
      int e = multiply(s, 2) << 24 | s << 16 | s << 8 | multiply(s, 3);
      encRound3[x] = e;
      encRound2[x] = Integer.rotateRight(e, 8);
      encRound1[x] = Integer.rotateRight(e, 16);
      encRound0[x] = Integer.rotateRight(e, 24);
      encFinal3[x] = s << 24;
      encFinal2[x] = s << 16;
      encFinal1[x] = s << 8;
      encFinal0[x] = s;
      int si = inverseSBox[x];
      int d = multiply(si, 14) << 24 | multiply(si, 9) << 16 | multiply(si, 13) << 8 | multiply(si, 11);
      decRound3[x] = d;
      decRound2[x] = Integer.rotateRight(d, 8);
      decRound1[x] = Integer.rotateRight(d, 16);
      decRound0[x] = Integer.rotateRight(d, 24);
      decFinal3[x] = si << 24;
      decFinal2[x] = si << 16;
      decFinal1[x] = si << 8;
      decFinal0[x] = si;
    }
  }

  private RijndaelTables() {
  }

  /**
   * Expands the key (16 to 32 bytes, in steps of 4) for a block of blockBytes bytes, with
   * max(Nk, Nb) + 6 rounds. For decryption, InvMixColumns is applied to the keys of the inner
   * rounds, as the round tables of the inverse cipher need.
   *
   * @param direction Cipher.DECRYPT_MODE for decryption keys
   * @param roundKeys an array to reuse if it has the right size, or null
   * @return the round keys, Nb words per round
   */
  static int[] generateRoundKeys(int direction, byte[] key, int[] roundKeys, int blockBytes) {
    int nk = key.length / 4;
    int nb = blockBytes / 4;
    int rounds = Math.max(nk, nb) + 6;
    int total = nb * (rounds + 1);
    int[] w = roundKeys != null && roundKeys.length == total ? roundKeys : new int[total];
    for (int i = 0; i < nk; i++) {
      w[i] = (key[4 * i] & 0xff) << 24 | (key[4 * i + 1] & 0xff) << 16 | (key[4 * i + 2] & 0xff) << 8 | (key[4 * i + 3] & 0xff);
    }
    int rcon = 1;
    for (int i = nk; i < total; i++) {
      int temp = w[i - 1];
      if (i % nk == 0) {
        temp = subWord(Integer.rotateLeft(temp, 8)) ^ (rcon << 24);
        rcon = multiply(rcon, 2);
      } else if (nk > 6 && i % nk == 4) {
        temp = subWord(temp);
      }
      w[i] = w[i - nk] ^ temp;
    }
    if (direction == Cipher.DECRYPT_MODE) {
      for (int i = nb; i < nb * rounds; i++) {
        int word = w[i];
        w[i] = decRound3[extraTable[word >>> 24]] ^ decRound2[extraTable[(word >>> 16) & 0xff]]
            ^ decRound1[extraTable[(word >>> 8) & 0xff]] ^ decRound0[extraTable[word & 0xff]];
      }
    }
    return w;
  }

  private static int subWord(int word) {
    return extraTable[word >>> 24] << 24 | extraTable[(word >>> 16) & 0xff] << 16
        | extraTable[(word >>> 8) & 0xff] << 8 | extraTable[word & 0xff];
  }

  private static int rotl8(int x, int n) {
    return ((x << n) | (x >>> (8 - n))) & 0xff;
  }

  /** Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1. */
  private static int multiply(int a, int b) {
    int product = 0;
    while (b != 0) {
      if ((b & 1) != 0) {
        product ^= a;
      }
      a <<= 1;
      if ((a & 0x100) != 0) {
        a ^= 0x11b;
      }
      b >>= 1;
    }
    return product;
  }
}
