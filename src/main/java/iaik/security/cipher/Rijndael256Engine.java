package iaik.security.cipher;

import iaik.utils.CriticalObject;

import java.security.InvalidKeyException;

/**
 * This class implements "Rijndael" with a 256 bit block size.
 * The key size may be 128, 160, 192, 224, or 256 bits.
 */

class Rijndael256Engine extends WordCipherBase {

  /**
   * the number of rounds
   */
  private final static int ROUNDS = 14;

  /**
   * The key expanded.
   */
  private int[] roundKeys;

  /**
   * Each of these fields holds the same array as the RijndaelTables field it is set from. The
   * assignment copies the reference, not the table contents.
   */
  private final static int[] encLastTable0 = RijndaelTables.encFinal0;
  private final static int[] encLastTable1 = RijndaelTables.encFinal1;
  private final static int[] encLastTable2 = RijndaelTables.encFinal2;
  private final static int[] encLastTable3 = RijndaelTables.encFinal3;
  private final static int[] encTable3 = RijndaelTables.encRound3;
  private final static int[] encTable2 = RijndaelTables.encRound2;
  private final static int[] encTable1 = RijndaelTables.encRound1;
  private final static int[] encTable0 = RijndaelTables.encRound0;
  private final static int[] decLastTable0 = RijndaelTables.decFinal0;
  private final static int[] decLastTable1 = RijndaelTables.decFinal1;
  private final static int[] decLastTable2 = RijndaelTables.decFinal2;
  private final static int[] decLastTable3 = RijndaelTables.decFinal3;
  private final static int[] decTable3 = RijndaelTables.decRound3;
  private final static int[] decTable2 = RijndaelTables.decRound2;
  private final static int[] decTable1 = RijndaelTables.decRound1;
  private final static int[] decTable0 = RijndaelTables.decRound0;
  private final static int[] unusedTable = RijndaelTables.extraTable;

  /**
   * Construct a Rijndael cipher
   */
  Rijndael256Engine() {
    super("Rijndael-256", 1);
  }

  /**
   * @param roundKey
   *          the direction, passed on to the key expansion
   * @param key
   *          the key
   * @exception InvalidKeyException
   *              if the key is the wrong length
   */
  @Override
  void expandKey(int roundKey, byte[] key) throws InvalidKeyException {
    // Accepted lengths are 16, 20, 24, 28 and 32 bytes, that is 128 to 256 bits in 32-bit steps.
    // For example, 20 bytes passes as 160 bits, while 18 or 36 bytes is rejected. A null key fails
    // here with a NullPointerException from key.length.
    if (key.length < 16 || key.length > 32 || key.length % 4 != 0)
      throw new InvalidKeyException("Key must be 128, 160, 192, 224, or 256 bits in length");

    // Both block methods read roundKeys[0] to roundKeys[119], so the expansion must yield at least
    // 120 words: 15 groups of 8 words, one group per round plus the initial key addition.
    roundKeys = RijndaelTables.generateRoundKeys(roundKey, key, roundKeys, 32);
  }

  /**
   * encrypt in encryption mode. <code>state</code> must have the input block and
   * will be replaced by the cipherblock.
   */
  @Override
  void encryptBlock() {
    // This is the initial key addition with words 0..7. Key words are used in 8-word groups, so
    // round r uses indices 8r to 8r+7.
    int temp0 = state[0] ^ roundKeys[0];
    // state holds the 256-bit block as eight 32-bit words, and word j is combined with key word j;
    // a shorter state array fails with ArrayIndexOutOfBoundsException.
    int temp1 = state[1] ^ roundKeys[1];
    int temp2 = state[2] ^ roundKeys[2];
    int temp3 = state[3] ^ roundKeys[3];
    int temp4 = state[4] ^ roundKeys[4];
    int temp5 = state[5] ^ roundKeys[5];
    int temp6 = state[6] ^ roundKeys[6];
    int temp7 = state[7] ^ roundKeys[7];

    // two rounds per pass
    for (int round = 8; round < 104; round += 16) {

      // The loop runs with round = 8, 24, ..., 88, giving six passes of two rounds each (keys
      // 8..103). The two rounds after it bring the total to 14 and the last key index to 119.
      int s0 = encTable3[temp0 >>> 24]
          ^ encTable2[(temp1 >>> 16) & 0xff]
          ^ encTable1[(temp3 >>> 8) & 0xff]
          ^ encTable0[temp4 & 0xff]
          ^ roundKeys[round];

      // Output word j takes its four bytes, high to low, from words j, j+1, j+3 and j+4 modulo 8.
      // For s1 these are temp1, temp2, temp4 and temp5.
      int s1 = encTable3[temp1 >>> 24]
          ^ encTable2[(temp2 >>> 16) & 0xff]
          ^ encTable1[(temp4 >>> 8) & 0xff]
          ^ encTable0[temp5 & 0xff]
          ^ roundKeys[round + 1];

      int s2 = encTable3[temp2 >>> 24]
          ^ encTable2[(temp3 >>> 16) & 0xff]
          ^ encTable1[(temp5 >>> 8) & 0xff]
          ^ encTable0[temp6 & 0xff]
          ^ roundKeys[round + 2];

      int s3 = encTable3[temp3 >>> 24]
          ^ encTable2[(temp4 >>> 16) & 0xff]
          ^ encTable1[(temp6 >>> 8) & 0xff]
          ^ encTable0[temp7 & 0xff]
          ^ roundKeys[round + 3];

      // From here the indices wrap: s4 takes its low byte from temp0, because 4 + 4 = 8 is 0
      // modulo 8.
      int s4 = encTable3[temp4 >>> 24]
          ^ encTable2[(temp5 >>> 16) & 0xff]
          ^ encTable1[(temp7 >>> 8) & 0xff]
          ^ encTable0[temp0 & 0xff]
          ^ roundKeys[round + 4];

      int s5 = encTable3[temp5 >>> 24]
          ^ encTable2[(temp6 >>> 16) & 0xff]
          ^ encTable1[(temp0 >>> 8) & 0xff]
          ^ encTable0[temp1 & 0xff]
          ^ roundKeys[round + 5];

      int s6 = encTable3[temp6 >>> 24]
          ^ encTable2[(temp7 >>> 16) & 0xff]
          ^ encTable1[(temp1 >>> 8) & 0xff]
          ^ encTable0[temp2 & 0xff]
          ^ roundKeys[round + 6];

      // For s7 all three later words wrap: 7 + 1, 7 + 3 and 7 + 4 give temp0, temp2 and temp3.
      int s7 = encTable3[temp7 >>> 24]
          ^ encTable2[(temp0 >>> 16) & 0xff]
          ^ encTable1[(temp2 >>> 8) & 0xff]
          ^ encTable0[temp3 & 0xff]
          ^ roundKeys[round + 7];

      // The second half of the pass reads only s0..s7 and writes temp0..temp7, so each round reads
      // a complete state before any word of it is replaced. Writing back into the words still
      // being read would mix two rounds.
      temp0 = encTable3[s0 >>> 24]
          ^ encTable2[(s1 >>> 16) & 0xff]
          ^ encTable1[(s3 >>> 8) & 0xff]
          ^ encTable0[s4 & 0xff]
          ^ roundKeys[round + 8];

      // Key offsets continue from round + 8, so the second round of a pass uses the next group of
      // eight words without a separate counter.
      temp1 = encTable3[s1 >>> 24]
          ^ encTable2[(s2 >>> 16) & 0xff]
          ^ encTable1[(s4 >>> 8) & 0xff]
          ^ encTable0[s5 & 0xff]
          ^ roundKeys[round + 9];

      temp2 = encTable3[s2 >>> 24]
          ^ encTable2[(s3 >>> 16) & 0xff]
          ^ encTable1[(s5 >>> 8) & 0xff]
          ^ encTable0[s6 & 0xff]
          ^ roundKeys[round + 10];

      temp3 = encTable3[s3 >>> 24]
          ^ encTable2[(s4 >>> 16) & 0xff]
          ^ encTable1[(s6 >>> 8) & 0xff]
          ^ encTable0[s7 & 0xff]
          ^ roundKeys[round + 11];

      temp4 = encTable3[s4 >>> 24]
          ^ encTable2[(s5 >>> 16) & 0xff]
          ^ encTable1[(s7 >>> 8) & 0xff]
          ^ encTable0[s0 & 0xff]
          ^ roundKeys[round + 12];

      temp5 = encTable3[s5 >>> 24]
          ^ encTable2[(s6 >>> 16) & 0xff]
          ^ encTable1[(s0 >>> 8) & 0xff]
          ^ encTable0[s1 & 0xff]
          ^ roundKeys[round + 13];

      temp6 = encTable3[s6 >>> 24]
          ^ encTable2[(s7 >>> 16) & 0xff]
          ^ encTable1[(s1 >>> 8) & 0xff]
          ^ encTable0[s2 & 0xff]
          ^ roundKeys[round + 14];

      // round + 15 is the highest index read in the loop; on the last pass, with round = 88, that
      // is word 103.
      temp7 = encTable3[s7 >>> 24]
          ^ encTable2[(s0 >>> 16) & 0xff]
          ^ encTable1[(s2 >>> 8) & 0xff]
          ^ encTable0[s3 & 0xff]
          ^ roundKeys[round + 15];
    }

    // The loop has used keys up to 103, so this round uses 104..111 and the final round uses
    // 112..119.
    final int round = 104;

    // The byte selection is the same as in the loop, so this round is the loop's first half with
    // round fixed at 104.
    int s0 = encTable3[temp0 >>> 24]
        ^ encTable2[(temp1 >>> 16) & 0xff]
        ^ encTable1[(temp3 >>> 8) & 0xff]
        ^ encTable0[temp4 & 0xff]
        ^ roundKeys[round];

    int s1 = encTable3[temp1 >>> 24]
        ^ encTable2[(temp2 >>> 16) & 0xff]
        ^ encTable1[(temp4 >>> 8) & 0xff]
        ^ encTable0[temp5 & 0xff]
        ^ roundKeys[round + 1];

    int s2 = encTable3[temp2 >>> 24]
        ^ encTable2[(temp3 >>> 16) & 0xff]
        ^ encTable1[(temp5 >>> 8) & 0xff]
        ^ encTable0[temp6 & 0xff]
        ^ roundKeys[round + 2];

    int s3 = encTable3[temp3 >>> 24]
        ^ encTable2[(temp4 >>> 16) & 0xff]
        ^ encTable1[(temp6 >>> 8) & 0xff]
        ^ encTable0[temp7 & 0xff]
        ^ roundKeys[round + 3];

    int s4 = encTable3[temp4 >>> 24]
        ^ encTable2[(temp5 >>> 16) & 0xff]
        ^ encTable1[(temp7 >>> 8) & 0xff]
        ^ encTable0[temp0 & 0xff]
        ^ roundKeys[round + 4];

    int s5 = encTable3[temp5 >>> 24]
        ^ encTable2[(temp6 >>> 16) & 0xff]
        ^ encTable1[(temp0 >>> 8) & 0xff]
        ^ encTable0[temp1 & 0xff]
        ^ roundKeys[round + 5];

    int s6 = encTable3[temp6 >>> 24]
        ^ encTable2[(temp7 >>> 16) & 0xff]
        ^ encTable1[(temp1 >>> 8) & 0xff]
        ^ encTable0[temp2 & 0xff]
        ^ roundKeys[round + 6];
    int s7 = encTable3[temp7 >>> 24]
        ^ encTable2[(temp0 >>> 16) & 0xff]
        ^ encTable1[(temp2 >>> 8) & 0xff]
        ^ encTable0[temp3 & 0xff]
        ^ roundKeys[round + 7];

    // The final round uses the separate final tables with the same byte selection and writes
    // directly into state, replacing the input block.
    state[0] = encLastTable3[s0 >>> 24]
        ^ encLastTable2[(s1 >>> 16) & 0xff]
        ^ encLastTable1[(s3 >>> 8) & 0xff]
        ^ encLastTable0[s4 & 0xff]
        ^ roundKeys[round + 8];

    // The final tables are indexed with the same columns as the round tables; decryptBlock undoes
    // exactly this selection, so the two methods must change together.
    state[1] = encLastTable3[s1 >>> 24]
        ^ encLastTable2[(s2 >>> 16) & 0xff]
        ^ encLastTable1[(s4 >>> 8) & 0xff]
        ^ encLastTable0[s5 & 0xff]
        ^ roundKeys[round + 9];

    state[2] = encLastTable3[s2 >>> 24]
        ^ encLastTable2[(s3 >>> 16) & 0xff]
        ^ encLastTable1[(s5 >>> 8) & 0xff]
        ^ encLastTable0[s6 & 0xff]
        ^ roundKeys[round + 10];

    state[3] = encLastTable3[s3 >>> 24]
        ^ encLastTable2[(s4 >>> 16) & 0xff]
        ^ encLastTable1[(s6 >>> 8) & 0xff]
        ^ encLastTable0[s7 & 0xff]
        ^ roundKeys[round + 11];

    state[4] = encLastTable3[s4 >>> 24]
        ^ encLastTable2[(s5 >>> 16) & 0xff]
        ^ encLastTable1[(s7 >>> 8) & 0xff]
        ^ encLastTable0[s0 & 0xff]
        ^ roundKeys[round + 12];

    state[5] = encLastTable3[s5 >>> 24]
        ^ encLastTable2[(s6 >>> 16) & 0xff]
        ^ encLastTable1[(s0 >>> 8) & 0xff]
        ^ encLastTable0[s1 & 0xff]
        ^ roundKeys[round + 13];

    state[6] = encLastTable3[s6 >>> 24]
        ^ encLastTable2[(s7 >>> 16) & 0xff]
        ^ encLastTable1[(s1 >>> 8) & 0xff]
        ^ encLastTable0[s2 & 0xff]
        ^ roundKeys[round + 14];

    // round + 15 = 119 is the last word read, matching the 120 words the key expansion must
    // provide.
    state[7] = encLastTable3[s7 >>> 24]
        ^ encLastTable2[(s0 >>> 16) & 0xff]
        ^ encLastTable1[(s2 >>> 8) & 0xff]
        ^ encLastTable0[s3 & 0xff]
        ^ roundKeys[round + 15];
  }

  /**
   * decrypt in decryption mode. <code>state</code> must have the cipherblock
   * and will be replaced by the input block.
   */
  @Override
  void decryptBlock() {
    // Decryption walks the key groups backwards. It starts with words 112..119 and ends with words
    // 0..7.
    int temp0 = state[0] ^ roundKeys[112];
    // The first key addition uses the last group, so word j of the block meets key word 112 + j,
    // the same word the final encryption step added.
    int temp1 = state[1] ^ roundKeys[113];
    int temp2 = state[2] ^ roundKeys[114];
    int temp3 = state[3] ^ roundKeys[115];
    int temp4 = state[4] ^ roundKeys[116];
    int temp5 = state[5] ^ roundKeys[117];
    int temp6 = state[6] ^ roundKeys[118];
    int temp7 = state[7] ^ roundKeys[119];

    // two rounds per pass
    for (int round = 96; round >= 16; round -= 16) {

      // Bytes come from columns j, j+7, j+5 and j+4 modulo 8, which are right shifts of 0, 1, 3
      // and 4 and undo the left shifts of encryptBlock. The loop runs with round = 96, 80, ...,
      // 16. Each pass uses round+8..round+15 and then round..round+7, so the six passes consume
      // keys 111 down to 16.
      int s0 = decTable3[temp0 >>> 24]
          ^ decTable2[(temp7 >>> 16) & 0xff]
          ^ decTable1[(temp5 >>> 8) & 0xff]
          ^ decTable0[temp4 & 0xff]
          ^ roundKeys[round + 8];

      // For s1 the rule gives temp1, temp0, temp6 and temp5: 1 + 7 = 8 wraps to 0, 1 + 5 = 6 and 1
      // + 4 = 5.
      int s1 = decTable3[temp1 >>> 24]
          ^ decTable2[(temp0 >>> 16) & 0xff]
          ^ decTable1[(temp6 >>> 8) & 0xff]
          ^ decTable0[temp5 & 0xff]
          ^ roundKeys[round + 9];

      int s2 = decTable3[temp2 >>> 24]
          ^ decTable2[(temp1 >>> 16) & 0xff]
          ^ decTable1[(temp7 >>> 8) & 0xff]
          ^ decTable0[temp6 & 0xff]
          ^ roundKeys[round + 10];

      int s3 = decTable3[temp3 >>> 24]
          ^ decTable2[(temp2 >>> 16) & 0xff]
          ^ decTable1[(temp0 >>> 8) & 0xff]
          ^ decTable0[temp7 & 0xff]
          ^ roundKeys[round + 11];

      // For s4 the top byte comes from temp4 and the others from temp3, temp1 and temp0, since 4 +
      // 7, 4 + 5 and 4 + 4 wrap to 3, 1 and 0.
      int s4 = decTable3[temp4 >>> 24]
          ^ decTable2[(temp3 >>> 16) & 0xff]
          ^ decTable1[(temp1 >>> 8) & 0xff]
          ^ decTable0[temp0 & 0xff]
          ^ roundKeys[round + 12];

      int s5 = decTable3[temp5 >>> 24]
          ^ decTable2[(temp4 >>> 16) & 0xff]
          ^ decTable1[(temp2 >>> 8) & 0xff]
          ^ decTable0[temp1 & 0xff]
          ^ roundKeys[round + 13];

      int s6 = decTable3[temp6 >>> 24]
          ^ decTable2[(temp5 >>> 16) & 0xff]
          ^ decTable1[(temp3 >>> 8) & 0xff]
          ^ decTable0[temp2 & 0xff]
          ^ roundKeys[round + 14];

      int s7 = decTable3[temp7 >>> 24]
          ^ decTable2[(temp6 >>> 16) & 0xff]
          ^ decTable1[(temp4 >>> 8) & 0xff]
          ^ decTable0[temp3 & 0xff]
          ^ roundKeys[round + 15];

      // As in encryption, the s words are complete before any temp word is overwritten.
      temp0 = decTable3[s0 >>> 24]
          ^ decTable2[(s7 >>> 16) & 0xff]
          ^ decTable1[(s5 >>> 8) & 0xff]
          ^ decTable0[s4 & 0xff]
          ^ roundKeys[round];

      // Within a pass the groups go down, round + 8 before round, but within a group the words
      // still go up from offset 0 to 7.
      temp1 = decTable3[s1 >>> 24]
          ^ decTable2[(s0 >>> 16) & 0xff]
          ^ decTable1[(s6 >>> 8) & 0xff]
          ^ decTable0[s5 & 0xff]
          ^ roundKeys[round + 1];

      temp2 = decTable3[s2 >>> 24]
          ^ decTable2[(s1 >>> 16) & 0xff]
          ^ decTable1[(s7 >>> 8) & 0xff]
          ^ decTable0[s6 & 0xff]
          ^ roundKeys[round + 2];

      temp3 = decTable3[s3 >>> 24]
          ^ decTable2[(s2 >>> 16) & 0xff]
          ^ decTable1[(s0 >>> 8) & 0xff]
          ^ decTable0[s7 & 0xff]
          ^ roundKeys[round + 3];

      temp4 = decTable3[s4 >>> 24]
          ^ decTable2[(s3 >>> 16) & 0xff]
          ^ decTable1[(s1 >>> 8) & 0xff]
          ^ decTable0[s0 & 0xff]
          ^ roundKeys[round + 4];

      temp5 = decTable3[s5 >>> 24]
          ^ decTable2[(s4 >>> 16) & 0xff]
          ^ decTable1[(s2 >>> 8) & 0xff]
          ^ decTable0[s1 & 0xff]
          ^ roundKeys[round + 5];

      temp6 = decTable3[s6 >>> 24]
          ^ decTable2[(s5 >>> 16) & 0xff]
          ^ decTable1[(s3 >>> 8) & 0xff]
          ^ decTable0[s2 & 0xff]
          ^ roundKeys[round + 6];

      // temp7 is written last and reads s3, s4, s6 and s7, which are all unchanged because this
      // half writes only temp words.
      temp7 = decTable3[s7 >>> 24]
          ^ decTable2[(s6 >>> 16) & 0xff]
          ^ decTable1[(s4 >>> 8) & 0xff]
          ^ decTable0[s3 & 0xff]
          ^ roundKeys[round + 7];
    }

    // After the loop only keys 0..15 remain: words 8..15 for this round and words 0..7 for the
    // final one.
    int s0 = decTable3[temp0 >>> 24]
        ^ decTable2[(temp7 >>> 16) & 0xff]
        ^ decTable1[(temp5 >>> 8) & 0xff]
        ^ decTable0[temp4 & 0xff]
        ^ roundKeys[8];

    // This is the loop's first half with round fixed at 0; the final step below is its second
    // half, but with the final tables.
    int s1 = decTable3[temp1 >>> 24]
        ^ decTable2[(temp0 >>> 16) & 0xff]
        ^ decTable1[(temp6 >>> 8) & 0xff]
        ^ decTable0[temp5 & 0xff]
        ^ roundKeys[9];

    int s2 = decTable3[temp2 >>> 24]
        ^ decTable2[(temp1 >>> 16) & 0xff]
        ^ decTable1[(temp7 >>> 8) & 0xff]
        ^ decTable0[temp6 & 0xff]
        ^ roundKeys[10];

    int s3 = decTable3[temp3 >>> 24]
        ^ decTable2[(temp2 >>> 16) & 0xff]
        ^ decTable1[(temp0 >>> 8) & 0xff]
        ^ decTable0[temp7 & 0xff]
        ^ roundKeys[11];

    int s4 = decTable3[temp4 >>> 24]
        ^ decTable2[(temp3 >>> 16) & 0xff]
        ^ decTable1[(temp1 >>> 8) & 0xff]
        ^ decTable0[temp0 & 0xff]
        ^ roundKeys[12];

    int s5 = decTable3[temp5 >>> 24]
        ^ decTable2[(temp4 >>> 16) & 0xff]
        ^ decTable1[(temp2 >>> 8) & 0xff]
        ^ decTable0[temp1 & 0xff]
        ^ roundKeys[13];

    int s6 = decTable3[temp6 >>> 24]
        ^ decTable2[(temp5 >>> 16) & 0xff]
        ^ decTable1[(temp3 >>> 8) & 0xff]
        ^ decTable0[temp2 & 0xff]
        ^ roundKeys[14];

    int s7 = decTable3[temp7 >>> 24]
        ^ decTable2[(temp6 >>> 16) & 0xff]
        ^ decTable1[(temp4 >>> 8) & 0xff]
        ^ decTable0[temp3 & 0xff]
        ^ roundKeys[15];

    // The final round uses the separate final tables. State receives the recovered block.
    state[0] = decLastTable3[s0 >>> 24]
        ^ decLastTable2[(s7 >>> 16) & 0xff]
        ^ decLastTable1[(s5 >>> 8) & 0xff]
        ^ decLastTable0[s4 & 0xff]
        ^ roundKeys[0];

    // Each output word j again takes bytes from words j, j+7, j+5 and j+4 modulo 8, here state[1]
    // from s1, s0, s6 and s5.
    state[1] = decLastTable3[s1 >>> 24]
        ^ decLastTable2[(s0 >>> 16) & 0xff]
        ^ decLastTable1[(s6 >>> 8) & 0xff]
        ^ decLastTable0[s5 & 0xff]
        ^ roundKeys[1];

    state[2] = decLastTable3[s2 >>> 24]
        ^ decLastTable2[(s1 >>> 16) & 0xff]
        ^ decLastTable1[(s7 >>> 8) & 0xff]
        ^ decLastTable0[s6 & 0xff]
        ^ roundKeys[2];

    state[3] = decLastTable3[s3 >>> 24]
        ^ decLastTable2[(s2 >>> 16) & 0xff]
        ^ decLastTable1[(s0 >>> 8) & 0xff]
        ^ decLastTable0[s7 & 0xff]
        ^ roundKeys[3];

    state[4] = decLastTable3[s4 >>> 24]
        ^ decLastTable2[(s3 >>> 16) & 0xff]
        ^ decLastTable1[(s1 >>> 8) & 0xff]
        ^ decLastTable0[s0 & 0xff]
        ^ roundKeys[4];

    state[5] = decLastTable3[s5 >>> 24]
        ^ decLastTable2[(s4 >>> 16) & 0xff]
        ^ decLastTable1[(s2 >>> 8) & 0xff]
        ^ decLastTable0[s1 & 0xff]
        ^ roundKeys[5];

    state[6] = decLastTable3[s6 >>> 24]
        ^ decLastTable2[(s5 >>> 16) & 0xff]
        ^ decLastTable1[(s3 >>> 8) & 0xff]
        ^ decLastTable0[s2 & 0xff]
        ^ roundKeys[6];

    state[7] = decLastTable3[s7 >>> 24]
        ^ decLastTable2[(s6 >>> 16) & 0xff]
        ^ decLastTable1[(s4 >>> 8) & 0xff]
        ^ decLastTable0[s3 & 0xff]
        ^ roundKeys[7];
  }

  @Override
  void destroyKeys() {
    // The superclass wipes its buffers first. Once roundKeys is null, a block call made before the
    // next expandKey throws a NullPointerException instead of running with wiped keys.
    super.destroyKeys();
    CriticalObject.destroy(roundKeys);
    roundKeys = null;
  }

  /**
   * r &= 31 keeps the shift in 0..31. For r = 0 the left shift is by 32, which Java masks to 0, so
   * the result is i | i, that is i unchanged.
   */
  private static int rotateRight(int i, int r) {
    r &= 31;

    return ((i >>> r) | (i << (32 - r)));
  }

  /**
   * The same masking applies, and r = 0 returns i. For example, rotateLeft(0x80000001, 1) gives
   * 0x00000003: the top bit moves to bit 0.
   */
  private static int rotateLeft(int i, int r) {
    r &= 31;
    return ((i << r) | (i >>> (32 - r)));
  }

}
