/*
 * Implements the RC4 stream cipher. init runs the key schedule, which permutes the 256-entry sbox
 * and resets posI and posJ. Each encrypted byte then advances that state, so successive calls
 * continue one keystream until init is called again. decrypt is the same xor operation as encrypt.
 */
package iaik.security.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

class Rc4Cipher extends CipherEngine {

  private int[] sbox;
  private int posI;
  private int posJ;

  Rc4Cipher() {
    super("RC4", 1);
    sbox = new int[256];
  }

  @Override
  void init(int mode, Key key, AlgorithmParameterSpec parSpec, SecureRandom r) throws InvalidKeyException {
    if (!key.getFormat().equals("RAW")) {
      throw new InvalidKeyException("Key must be RAW!");
    }
    // Key bytes are signed, but the & 255 in the schedule wraps negative sums back into 0..255.
    byte[] Key = key.getEncoded();
    keySchedule(Key);
  }

  @Override
  void decrypt(byte[] in, int off, int len, byte[] out, int outOff) {
    encrypt(in, off, len, out, outOff);
  }

  /**
   * Xors the input with the next bytes of the RC4 keystream.
   */
  @Override
  void encrypt(byte[] in, int off, int len, byte[] out, int outOff) {
    int ti;
    while (len-- > 0) {
      posI = (posI + 1) & 255;
      ti = sbox[posI];
      posJ = (posJ + ti) & 255;
      sbox[posI] = sbox[posJ];
      sbox[posJ] = ti;
      ti = (ti + sbox[posI]) & 255;
      // The output byte is the sbox entry at the sum, modulo 256, of the two just-swapped values.
      out[outOff++] = (byte) ((in[off++] ^ sbox[ti]));
    }
  }

  /**
   * RC4 key schedule.
   */
  private void keySchedule(byte[] key) {
    // Initialize SBox
    for (int i = 0; i < 256;) {
      // The loop is unrolled four times; since 256 is divisible by 4, the index ends exactly at
      // 256.
      sbox[i] = i++;
      sbox[i] = i++;
      sbox[i] = i++;
      sbox[i] = i++;
    }
    int ti = 0;
    posI = 0;
    posJ = 0;
    int tj = 0;

    for (int i = 0; i < 256; i++) {
      tj = ((key[ti] + sbox[i]) + tj) & 255;
      int swap = sbox[i];
      sbox[i] = sbox[tj];
      sbox[tj] = swap;
      ti++;
      // The key is reused cyclically, so a 5-byte key repeats about 51 times across the 256 steps.
      if (ti == key.length) {
        ti = 0;
      }
    }
  }

}
