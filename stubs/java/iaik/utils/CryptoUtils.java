// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Block helpers of the cipher implementations: copying, comparing, xor-ing and packing octets
 * into big or little endian ints and 16-bit values.
 */
public class CryptoUtils {

  protected CryptoUtils() {
  }

  public static void copyBlock(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
    System.arraycopy(src, srcOff, dst, dstOff, len);
  }

  /** @return whether both arrays have the same length and content (time independent of content) */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return MessageDigest.isEqual(a, b);
  }

  /** @return whether the len octets at aOff and bOff are equal */
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    if (aOff + len > a.length || bOff + len > b.length) {
      return false;
    }
    return MessageDigest.isEqual(Arrays.copyOfRange(a, aOff, aOff + len),
        Arrays.copyOfRange(b, bOff, bOff + len));
  }

  /** out[i] = a[i] ^ b[i] for every octet of a. */
  public static void xorBlock(byte[] a, byte[] b, byte[] out) {
    xorBlock(a, 0, b, 0, out, 0, a.length);
  }

  public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff,
      int len) {
    for (int i = 0; i < len; i++) {
      out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
    }
  }

  public static void zeroBlock(byte[] block) {
    Arrays.fill(block, (byte) 0);
  }

  /** Packs 4 * intLen octets into intLen big endian ints. */
  public static void squashBytesToInts(byte[] in, int inOff, int[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int p = inOff + 4 * i;
      out[outOff + i] = (in[p] & 0xFF) << 24 | (in[p + 1] & 0xFF) << 16
          | (in[p + 2] & 0xFF) << 8 | (in[p + 3] & 0xFF);
    }
  }

  /** Packs 4 * intLen octets into intLen little endian ints. */
  public static void squashBytesToIntsLE(byte[] in, int inOff, int[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int p = inOff + 4 * i;
      out[outOff + i] = (in[p + 3] & 0xFF) << 24 | (in[p + 2] & 0xFF) << 16
          | (in[p + 1] & 0xFF) << 8 | (in[p] & 0xFF);
    }
  }

  /** Packs 2 * shortLen octets into shortLen big endian 16-bit values. */
  public static void squashBytesToShortsBE(byte[] in, int inOff, int[] out, int outOff,
      int shortLen) {
    for (int i = 0; i < shortLen; i++) {
      int p = inOff + 2 * i;
      out[outOff + i] = (in[p] & 0xFF) << 8 | (in[p + 1] & 0xFF);
    }
  }

  /** Unpacks intLen ints into 4 * intLen octets, big endian. */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOff + i];
      int p = outOff + 4 * i;
      out[p] = (byte) (v >>> 24);
      out[p + 1] = (byte) (v >>> 16);
      out[p + 2] = (byte) (v >>> 8);
      out[p + 3] = (byte) v;
    }
  }

  /** Unpacks intLen ints into 4 * intLen octets, little endian. */
  public static void spreadIntsToBytesLE(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOff + i];
      int p = outOff + 4 * i;
      out[p] = (byte) v;
      out[p + 1] = (byte) (v >>> 8);
      out[p + 2] = (byte) (v >>> 16);
      out[p + 3] = (byte) (v >>> 24);
    }
  }

  /** Unpacks shortLen 16-bit values into 2 * shortLen octets, big endian. */
  public static void spreadShortsToBytesBE(int[] in, int inOff, byte[] out, int outOff,
      int shortLen) {
    for (int i = 0; i < shortLen; i++) {
      int v = in[inOff + i];
      out[outOff + 2 * i] = (byte) (v >>> 8);
      out[outOff + 2 * i + 1] = (byte) v;
    }
  }
}
