package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.spec.IDEAParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Holds the 52 16-bit subkeys: six for each of the eight rounds plus four for the output
 * transformation. generateSubKeys fills it for one direction only, so it must be regenerated when
 * switching between encryption and decryption.
 */
final class G extends BlockCipher
{
  /**
   * Each entry is a 16-bit value from 0 to 65535. cryptBlock uses 0..47 in its loop, six per
   * round, and 48..51 in the output transformation.
   */
  int[] subKeys = new int[52];

  G()
  {
    super(8, "IDEA");
  }

  @Override
  int checkKeySize(byte[] argKey)
          throws InvalidKeyException
  {
    // Only exactly 16 bytes are accepted. A null key counts as 0 bits and fails.
    int l = 0;
    if (argKey != null)
      l = argKey.length << 3;
    if (l != 128)
      throw new InvalidKeyException("Invalid IDEA key size; supported key size - 128 bits, found - " + l + " bits");
    return l;
  }

  @Override
  AlgorithmParameterSpec toIvSpec(AlgorithmParameterSpec argsParams)
          throws InvalidAlgorithmParameterException
  {
    byte[] iv = null;
    if ((argsParams instanceof IvParameterSpec))
      iv = ((IvParameterSpec)argsParams).getIV();
    else if ((argsParams instanceof IDEAParameterSpec))
      iv = ((IDEAParameterSpec)argsParams).getIV();
    else
      throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + IDEAParameterSpec.class.getName() + ", " + IvParameterSpec.class.getName() + "]");
    return createParameterSpec(iv);
  }

  @Override
  void checkParametersRequired()
          throws InvalidAlgorithmParameterException
  {
    // Only decryption is refused without parameters. Encryption may go on without them.
    if (getCipherState().isDecryptMode())
      throw new InvalidAlgorithmParameterException("Algorithm parameters are required during decryption; found: null, supported: [" + IDEAParameterSpec.class.getName() + ", " + IvParameterSpec.class.getName() + "]");
  }

  @Override
  AlgorithmParameterSpec decodeParameterSpec(AlgorithmParameters argsParams)
          throws InvalidAlgorithmParameterException
  {
    try
    {
      // The IDEA spec is tried first, then a plain IV spec. When neither converts, the exception
      // below is thrown.
      return argsParams.getParameterSpec(IDEAParameterSpec.class);
    } catch (InvalidParameterSpecException iapsex)
    {
      try
      {
        return argsParams.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException ipsex)
      {
      }
    }
    throw new InvalidAlgorithmParameterException("The algorithm parameters in opaque representation are not supported; only algorithm parameters that can be converted to the following transparent representations are allowed: [" + IDEAParameterSpec.class.getName() + ", " + IvParameterSpec.class.getName() + "]");
  }

  @Override
  AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameterSpec aps = getCipherState().getParameterSpec();
    // Without a stored spec there is nothing to report, so null is returned.
    if (aps != null)
    {
      AlgorithmParameters params = null;
      try
      {
        params = AlgorithmParameters.getInstance("IDEA", "Entrust");
        params.init(aps);
      } catch (InvalidParameterSpecException ipsex)
      {
        throw new EntrustLogicError(ipsex);
      } catch (NoSuchAlgorithmException nsaex)
      {
        throw new EntrustProviderTamperedException("AlgorithmParameters", nsaex);
      } catch (NoSuchProviderException nspex)
      {
        throw new EntrustProviderMissingException();
      }
      return params;
    }
    return null;
  }

  @Override
  void generateSubKeys(boolean encrypt, byte[] inKey)
  {
    // The key is read as four big-endian words, with inKey[0] as the top byte of i1, so it must
    // hold at least 16 bytes. The first byte of each word needs no mask because its sign-extended
    // bits are shifted out.
    int i1 = inKey[0] << 24 | (inKey[1] & 0xFF) << 16 | (inKey[2] & 0xFF) << 8 | inKey[3] & 0xFF;

    int i2 = inKey[4] << 24 | (inKey[5] & 0xFF) << 16 | (inKey[6] & 0xFF) << 8 | inKey[7] & 0xFF;

    int i3 = inKey[8] << 24 | (inKey[9] & 0xFF) << 16 | (inKey[10] & 0xFF) << 8 | inKey[11] & 0xFF;

    int i4 = inKey[12] << 24 | (inKey[13] & 0xFF) << 16 | (inKey[14] & 0xFF) << 8 | inKey[15] & 0xFF;
    int ts1;
    if (encrypt)
    {
      // The first eight subkeys are the key itself cut into 16-bit pieces. For example, i1 =
      // 0x12345678 gives 0x1234 and 0x5678.
      this.subKeys[0] = (i1 >>> 16);
      this.subKeys[1] = (i1 & 0xFFFF);
      this.subKeys[2] = (i2 >>> 16);
      this.subKeys[3] = (i2 & 0xFFFF);
      this.subKeys[4] = (i3 >>> 16);
      this.subKeys[5] = (i3 & 0xFFFF);
      this.subKeys[6] = (i4 >>> 16);
      this.subKeys[7] = (i4 & 0xFFFF);

      // Each group of four lines rotates the 128-bit key i1..i4 left by 25 bits as one value; ts1
      // keeps the old i1 so its top bits wrap into i4.
      ts1 = i1;
      // i2 >>> 7 moves the top 25 bits of i2 into the low 25 bits of i1, and likewise round the
      // four words.
      i1 = i1 << 25 | i2 >>> 7;
      i2 = i2 << 25 | i3 >>> 7;
      i3 = i3 << 25 | i4 >>> 7;
      i4 = i4 << 25 | ts1 >>> 7;
      // Each rotation yields the next eight subkeys. After five rotations the state is the key
      // rotated by 125 bits, which gives subkeys 40..47.
      this.subKeys[8] = (i1 >>> 16);
      this.subKeys[9] = (i1 & 0xFFFF);
      this.subKeys[10] = (i2 >>> 16);
      this.subKeys[11] = (i2 & 0xFFFF);
      this.subKeys[12] = (i3 >>> 16);
      this.subKeys[13] = (i3 & 0xFFFF);
      this.subKeys[14] = (i4 >>> 16);
      this.subKeys[15] = (i4 & 0xFFFF);

      ts1 = i1;
      i1 = i1 << 25 | i2 >>> 7;
      i2 = i2 << 25 | i3 >>> 7;
      i3 = i3 << 25 | i4 >>> 7;
      i4 = i4 << 25 | ts1 >>> 7;
      this.subKeys[16] = (i1 >>> 16);
      this.subKeys[17] = (i1 & 0xFFFF);
      this.subKeys[18] = (i2 >>> 16);
      this.subKeys[19] = (i2 & 0xFFFF);
      this.subKeys[20] = (i3 >>> 16);
      this.subKeys[21] = (i3 & 0xFFFF);
      this.subKeys[22] = (i4 >>> 16);
      this.subKeys[23] = (i4 & 0xFFFF);

      ts1 = i1;
      i1 = i1 << 25 | i2 >>> 7;
      i2 = i2 << 25 | i3 >>> 7;
      i3 = i3 << 25 | i4 >>> 7;
      i4 = i4 << 25 | ts1 >>> 7;
      this.subKeys[24] = (i1 >>> 16);
      this.subKeys[25] = (i1 & 0xFFFF);
      this.subKeys[26] = (i2 >>> 16);
      this.subKeys[27] = (i2 & 0xFFFF);
      this.subKeys[28] = (i3 >>> 16);
      this.subKeys[29] = (i3 & 0xFFFF);
      this.subKeys[30] = (i4 >>> 16);
      this.subKeys[31] = (i4 & 0xFFFF);

      ts1 = i1;
      i1 = i1 << 25 | i2 >>> 7;
      i2 = i2 << 25 | i3 >>> 7;
      i3 = i3 << 25 | i4 >>> 7;
      i4 = i4 << 25 | ts1 >>> 7;
      this.subKeys[32] = (i1 >>> 16);
      this.subKeys[33] = (i1 & 0xFFFF);
      this.subKeys[34] = (i2 >>> 16);
      this.subKeys[35] = (i2 & 0xFFFF);
      this.subKeys[36] = (i3 >>> 16);
      this.subKeys[37] = (i3 & 0xFFFF);
      this.subKeys[38] = (i4 >>> 16);
      this.subKeys[39] = (i4 & 0xFFFF);

      ts1 = i1;
      i1 = i1 << 25 | i2 >>> 7;
      i2 = i2 << 25 | i3 >>> 7;
      i3 = i3 << 25 | i4 >>> 7;
      i4 = i4 << 25 | ts1 >>> 7;
      this.subKeys[40] = (i1 >>> 16);
      this.subKeys[41] = (i1 & 0xFFFF);
      this.subKeys[42] = (i2 >>> 16);
      this.subKeys[43] = (i2 & 0xFFFF);
      this.subKeys[44] = (i3 >>> 16);
      this.subKeys[45] = (i3 & 0xFFFF);
      this.subKeys[46] = (i4 >>> 16);
      this.subKeys[47] = (i4 & 0xFFFF);
      // Only the first 64 bits of the last rotation are needed for the final four subkeys, so i3
      // and i4 are not rotated.
      i1 = i1 << 25 | i2 >>> 7;
      i2 = i2 << 25 | i3 >>> 7;
      this.subKeys[48] = (i1 >>> 16);
      this.subKeys[49] = (i1 & 0xFFFF);
      this.subKeys[50] = (i2 >>> 16);
      this.subKeys[51] = (i2 & 0xFFFF);
    } else
    {
      // decryption keys: walk the key schedule backwards (rotate right by 25 bits)
      // and use multiplicative / additive inverses
      ts1 = i1;
      // Six left rotations of 25 bits make 150 bits, and 150 mod 128 = 22. Rotating left by 22
      // therefore reaches the key state that encryption used for subkeys 48..51, where decryption
      // starts.
      i1 = i1 << 22 | i2 >>> 10;
      i2 = i2 << 22 | i3 >>> 10;
      i3 = i3 << 22 | i4 >>> 10;
      i4 = i4 << 22 | ts1 >>> 10;
      // Multiplicative subkeys are replaced by their inverses mod 65537 and additive ones by 65536
      // - k masked to 16 bits (k = 0 stays 0). The two middle additive keys are swapped for the
      // inner rounds.
      this.subKeys[0] = modInverse(i1 >>> 16);
      // For example, k = 3 gives 65533, and 3 + 65533 = 65536, which is 0 mod 65536.
      this.subKeys[1] = (65536 - (i1 & 0xFFFF) & 0xFFFF);
      this.subKeys[2] = (65536 - (i2 >>> 16) & 0xFFFF);
      this.subKeys[3] = modInverse(i2 & 0xFFFF);

      // Shifting each word left by 7 while taking 25 bits from its neighbour rotates the 128-bit
      // key right by 25, undoing one encryption rotation.
      ts1 = i4;
      i4 = i3 << 7 | i4 >>> 25;
      i3 = i2 << 7 | i3 >>> 25;
      i2 = i1 << 7 | i2 >>> 25;
      i1 = ts1 << 7 | i1 >>> 25;
      // MA keys are used unchanged. Slots 4 and 5 take encryption subkeys 46 and 47, which sit in
      // i4 once the state is back at 125 bits.
      this.subKeys[4] = (i4 >>> 16);
      this.subKeys[5] = (i4 & 0xFFFF);
      // Slots 6..9 take encryption subkeys 42, 44, 43 and 45. The multiplicative ones are
      // inverted, and the additive ones are negated in swapped order.
      this.subKeys[6] = modInverse(i2 >>> 16);
      this.subKeys[7] = (65536 - (i3 >>> 16) & 0xFFFF);
      this.subKeys[8] = (65536 - (i2 & 0xFFFF) & 0xFFFF);
      this.subKeys[9] = modInverse(i3 & 0xFFFF);
      // Slots 10 and 11 are the MA keys 40 and 41 of the encryption round before.
      this.subKeys[10] = (i1 >>> 16);
      this.subKeys[11] = (i1 & 0xFFFF);

      ts1 = i4;
      i4 = i3 << 7 | i4 >>> 25;
      i3 = i2 << 7 | i3 >>> 25;
      i2 = i1 << 7 | i2 >>> 25;
      i1 = ts1 << 7 | i1 >>> 25;
      // At the 100-bit state i3 holds subkeys 36 and 37 and i4 holds 38 and 39. Slots 12..15
      // therefore become inv(36), -38, -37 and inv(39).
      this.subKeys[12] = modInverse(i3 >>> 16);
      this.subKeys[13] = (65536 - (i4 >>> 16) & 0xFFFF);
      this.subKeys[14] = (65536 - (i3 & 0xFFFF) & 0xFFFF);
      this.subKeys[15] = modInverse(i4 & 0xFFFF);
      this.subKeys[16] = (i2 >>> 16);
      this.subKeys[17] = (i2 & 0xFFFF);
      // Slots are filled as soon as their bits are present in the current rotation state, which is
      // why 19 and 21 are set before 18 and 20.
      this.subKeys[19] = (65536 - (i1 >>> 16) & 0xFFFF);
      this.subKeys[21] = modInverse(i1 & 0xFFFF);

      ts1 = i4;
      i4 = i3 << 7 | i4 >>> 25;
      i3 = i2 << 7 | i3 >>> 25;
      i2 = i1 << 7 | i2 >>> 25;
      i1 = ts1 << 7 | i1 >>> 25;
      // Back at the 75-bit state, i4 holds subkeys 30 and 31, which complete slots 18 and 20.
      this.subKeys[18] = modInverse(i4 >>> 16);
      this.subKeys[20] = (65536 - (i4 & 0xFFFF) & 0xFFFF);
      this.subKeys[22] = (i3 >>> 16);
      this.subKeys[23] = (i3 & 0xFFFF);
      // Slots 24..27 become inv(24), -26, -25 and inv(27), the same swapped pattern as the other
      // inner rounds.
      this.subKeys[24] = modInverse(i1 >>> 16);
      this.subKeys[25] = (65536 - (i2 >>> 16) & 0xFFFF);
      this.subKeys[26] = (65536 - (i1 & 0xFFFF) & 0xFFFF);
      this.subKeys[27] = modInverse(i2 & 0xFFFF);

      ts1 = i4;
      i4 = i3 << 7 | i4 >>> 25;
      i3 = i2 << 7 | i3 >>> 25;
      i2 = i1 << 7 | i2 >>> 25;
      i1 = ts1 << 7 | i1 >>> 25;
      this.subKeys[28] = (i4 >>> 16);
      this.subKeys[29] = (i4 & 0xFFFF);
      this.subKeys[30] = modInverse(i2 >>> 16);
      this.subKeys[31] = (65536 - (i3 >>> 16) & 0xFFFF);
      this.subKeys[32] = (65536 - (i2 & 0xFFFF) & 0xFFFF);
      this.subKeys[33] = modInverse(i3 & 0xFFFF);
      this.subKeys[34] = (i1 >>> 16);
      this.subKeys[35] = (i1 & 0xFFFF);

      ts1 = i4;
      i4 = i3 << 7 | i4 >>> 25;
      i3 = i2 << 7 | i3 >>> 25;
      i2 = i1 << 7 | i2 >>> 25;
      i1 = ts1 << 7 | i1 >>> 25;
      this.subKeys[36] = modInverse(i3 >>> 16);
      this.subKeys[37] = (65536 - (i4 >>> 16) & 0xFFFF);
      this.subKeys[38] = (65536 - (i3 & 0xFFFF) & 0xFFFF);
      this.subKeys[39] = modInverse(i4 & 0xFFFF);
      this.subKeys[40] = (i2 >>> 16);
      this.subKeys[41] = (i2 & 0xFFFF);
      this.subKeys[43] = (65536 - (i1 >>> 16) & 0xFFFF);
      this.subKeys[45] = modInverse(i1 & 0xFFFF);

      ts1 = i4;
      i4 = i3 << 7 | i4 >>> 25;
      i3 = i2 << 7 | i3 >>> 25;
      i2 = i1 << 7 | i2 >>> 25;
      i1 = ts1 << 7 | i1 >>> 25;
      this.subKeys[42] = modInverse(i4 >>> 16);
      this.subKeys[44] = (65536 - (i4 & 0xFFFF) & 0xFFFF);
      this.subKeys[46] = (i3 >>> 16);
      this.subKeys[47] = (i3 & 0xFFFF);
      // After six right rotations the state is the original key again. The last four slots undo
      // encryption subkeys 0..3 in their own order, with no swap.
      this.subKeys[48] = modInverse(i1 >>> 16);
      this.subKeys[49] = (65536 - (i1 & 0xFFFF) & 0xFFFF);
      this.subKeys[50] = (65536 - (i2 >>> 16) & 0xFFFF);
      this.subKeys[51] = modInverse(i2 & 0xFFFF);
    }
    // clear the key material from the locals
    ts1 = 0;
    i1 = 0;
    i2 = 0;
    i3 = 0;
    i4 = 0;
  }

  @Override
  void cryptBlock(byte[] inBuf, int inOffset, byte[] outBuf, int outOffset)
  {
    // Words are read big-endian, and the masks keep bytes unsigned. Each loop pass does two rounds
    // with twelve subkeys, so four passes cover all eight rounds.
    int x1 = (inBuf[(inOffset++)] & 0xFF) << 8 | inBuf[(inOffset++)] & 0xFF;

    int x2 = (inBuf[(inOffset++)] & 0xFF) << 8 | inBuf[(inOffset++)] & 0xFF;

    int x3 = (inBuf[(inOffset++)] & 0xFF) << 8 | inBuf[(inOffset++)] & 0xFF;

    int x4 = (inBuf[(inOffset++)] & 0xFF) << 8 | inBuf[(inOffset++)] & 0xFF;

    // the products below are multiplications modulo 65537, with 0 standing for 65536
    for (int i = 0; i < 48; i += 12)
    {
      // For nonzero operands the product p = a*b is reduced as (p & 0xFFFF) - (p >>> 16), adding
      // 65537 if negative. For example, 0x8000 * 2 = 0x10000 gives 0 - 1 = -1, then 65536, masked
      // to 0, which stands for 65536. An operand of 0 means 65536, which is -1 mod 65537, so the
      // result is 65537 - other. The product can overflow int, but the unsigned shift still reads
      // its top 16 bits correctly.
      x1 = x1 != 0 ? 
              x1 * this.subKeys[i] != 0 ? 
              ((x1 * this.subKeys[i] & 0xFFFF) - (x1 * this.subKeys[i] >>> 16) < 0 ? 
              65537 + ((x1 * this.subKeys[i] & 0xFFFF) - (x1 * this.subKeys[i] >>> 16)) & 0xFFFF : 
              (x1 * this.subKeys[i] & 0xFFFF) - (x1 * this.subKeys[i] >>> 16)) : 
              65537 - x1 & 0xFFFF : 
              65537 - this.subKeys[i] & 0xFFFF;

      // Additions are mod 65536. For example, 0xFFFF + 2 masks to 1.
      x2 = x2 + this.subKeys[(i + 1)] & 0xFFFF;
      x3 = x3 + this.subKeys[(i + 2)] & 0xFFFF;

      x4 = x4 != 0 ? 
              x4 * this.subKeys[(i + 3)] != 0 ? 
              ((x4 * this.subKeys[(i + 3)] & 0xFFFF) - (x4 * this.subKeys[(i + 3)] >>> 16) < 0 ? 
              65537 + ((x4 * this.subKeys[(i + 3)] & 0xFFFF) - (x4 * this.subKeys[(i + 3)] >>> 16)) & 0xFFFF : 
              (x4 * this.subKeys[(i + 3)] & 0xFFFF) - (x4 * this.subKeys[(i + 3)] >>> 16)) : 
              65537 - x4 & 0xFFFF : 
              65537 - this.subKeys[(i + 3)] & 0xFFFF;

      // The multiply-add step works on x1^x3 and x2^x4; its two outputs t2 and t1 are XORed back
      // into all four words.
      int t1 = x1 ^ x3;
      t1 = t1 != 0 ? 
              t1 * this.subKeys[(i + 4)] != 0 ? 
              ((t1 * this.subKeys[(i + 4)] & 0xFFFF) - (t1 * this.subKeys[(i + 4)] >>> 16) < 0 ? 
              65537 + ((t1 * this.subKeys[(i + 4)] & 0xFFFF) - (t1 * this.subKeys[(i + 4)] >>> 16)) & 0xFFFF : 
              (t1 * this.subKeys[(i + 4)] & 0xFFFF) - (t1 * this.subKeys[(i + 4)] >>> 16)) : 
              65537 - t1 & 0xFFFF : 
              65537 - this.subKeys[(i + 4)] & 0xFFFF;

      int t2 = t1 + (x2 ^ x4) & 0xFFFF;
      t2 = t2 != 0 ? 
              t2 * this.subKeys[(i + 5)] != 0 ? 
              ((t2 * this.subKeys[(i + 5)] & 0xFFFF) - (t2 * this.subKeys[(i + 5)] >>> 16) < 0 ? 
              65537 + ((t2 * this.subKeys[(i + 5)] & 0xFFFF) - (t2 * this.subKeys[(i + 5)] >>> 16)) & 0xFFFF : 
              (t2 * this.subKeys[(i + 5)] & 0xFFFF) - (t2 * this.subKeys[(i + 5)] >>> 16)) : 
              65537 - t2 & 0xFFFF : 
              65537 - this.subKeys[(i + 5)] & 0xFFFF;

      // t1 now holds t1 + t2, the MA output XORed into x2 and x4, while t2 goes into x1 and x3.
      t1 = t2 + t1 & 0xFFFF;

      // The second round of the pair starts here. Adding key i+8 to l2 and key i+7 to l3 applies
      // the swap of the middle words implicitly, so no explicit swap is needed.
      int l1 = x1 ^ t2;
      int l2 = x2 ^ t1;
      int l4 = x4 ^ t1;

      l1 = l1 != 0 ? 
              l1 * this.subKeys[(i + 6)] != 0 ? 
              ((l1 * this.subKeys[(i + 6)] & 0xFFFF) - (l1 * this.subKeys[(i + 6)] >>> 16) < 0 ? 
              65537 + ((l1 * this.subKeys[(i + 6)] & 0xFFFF) - (l1 * this.subKeys[(i + 6)] >>> 16)) & 0xFFFF : 
              (l1 * this.subKeys[(i + 6)] & 0xFFFF) - (l1 * this.subKeys[(i + 6)] >>> 16)) : 
              65537 - l1 & 0xFFFF : 
              65537 - this.subKeys[(i + 6)] & 0xFFFF;

      // l3 must use the x3 value from the end of the first round, which is still unchanged at this
      // point.
      l2 = l2 + this.subKeys[(i + 8)] & 0xFFFF;
      int l3 = (x3 ^ t2) + this.subKeys[(i + 7)] & 0xFFFF;

      l4 = l4 != 0 ? 
              l4 * this.subKeys[(i + 9)] != 0 ? 
              ((l4 * this.subKeys[(i + 9)] & 0xFFFF) - (l4 * this.subKeys[(i + 9)] >>> 16) < 0 ? 
              65537 + ((l4 * this.subKeys[(i + 9)] & 0xFFFF) - (l4 * this.subKeys[(i + 9)] >>> 16)) & 0xFFFF : 
              (l4 * this.subKeys[(i + 9)] & 0xFFFF) - (l4 * this.subKeys[(i + 9)] >>> 16)) : 
              65537 - l4 & 0xFFFF : 
              65537 - this.subKeys[(i + 9)] & 0xFFFF;

      // After the implicit swap, l2 sits in the third word position. l1 ^ l2 is therefore the
      // first MA input, as x1 ^ x3 was in the first round.
      int u = l1 ^ l2;
      u = u != 0 ? 
              u * this.subKeys[(i + 10)] != 0 ? 
              ((u * this.subKeys[(i + 10)] & 0xFFFF) - (u * this.subKeys[(i + 10)] >>> 16) < 0 ? 
              65537 + ((u * this.subKeys[(i + 10)] & 0xFFFF) - (u * this.subKeys[(i + 10)] >>> 16)) & 0xFFFF : 
              (u * this.subKeys[(i + 10)] & 0xFFFF) - (u * this.subKeys[(i + 10)] >>> 16)) : 
              65537 - u & 0xFFFF : 
              65537 - this.subKeys[(i + 10)] & 0xFFFF;

      int v = u + (l3 ^ l4) & 0xFFFF;

      v = v != 0 ? 
              v * this.subKeys[(i + 11)] != 0 ? 
              ((v * this.subKeys[(i + 11)] & 0xFFFF) - (v * this.subKeys[(i + 11)] >>> 16) < 0 ? 
              65537 + ((v * this.subKeys[(i + 11)] & 0xFFFF) - (v * this.subKeys[(i + 11)] >>> 16)) & 0xFFFF : 
              (v * this.subKeys[(i + 11)] & 0xFFFF) - (v * this.subKeys[(i + 11)] >>> 16)) : 
              65537 - v & 0xFFFF : 
              65537 - this.subKeys[(i + 11)] & 0xFFFF;

      u = u + v & 0xFFFF;

      // After the second round the middle words are left unswapped, matching the implicit swap
      // used at the top of the next iteration.
      x1 = l1 ^ v;
      x2 = l2 ^ v;
      x3 = l3 ^ u;
      x4 = l4 ^ u;
    }
    // Output transformation: the middle words are paired with swapped keys (50 for x2, 49 for x3).
    // They are then written x3 before x2, which undoes the last round's swap.
    x1 = x1 != 0 ? 
            x1 * this.subKeys[48] != 0 ? 
            ((x1 * this.subKeys[48] & 0xFFFF) - (x1 * this.subKeys[48] >>> 16) < 0 ? 
            65537 + ((x1 * this.subKeys[48] & 0xFFFF) - (x1 * this.subKeys[48] >>> 16)) & 0xFFFF : 
            (x1 * this.subKeys[48] & 0xFFFF) - (x1 * this.subKeys[48] >>> 16)) : 
            65537 - x1 & 0xFFFF : 
            65537 - this.subKeys[48] & 0xFFFF;

    x2 = x2 + this.subKeys[50] & 0xFFFF;
    x3 = x3 + this.subKeys[49] & 0xFFFF;

    x4 = x4 != 0 ? 
            x4 * this.subKeys[51] != 0 ? 
            ((x4 * this.subKeys[51] & 0xFFFF) - (x4 * this.subKeys[51] >>> 16) < 0 ? 
            65537 + ((x4 * this.subKeys[51] & 0xFFFF) - (x4 * this.subKeys[51] >>> 16)) & 0xFFFF : 
            (x4 * this.subKeys[51] & 0xFFFF) - (x4 * this.subKeys[51] >>> 16)) : 
            65537 - x4 & 0xFFFF : 
            65537 - this.subKeys[51] & 0xFFFF;

    outBuf[(outOffset++)] = ((byte)(x1 >>> 8));
    outBuf[(outOffset++)] = ((byte)x1);
    outBuf[(outOffset++)] = ((byte)(x3 >>> 8));
    outBuf[(outOffset++)] = ((byte)x3);
    outBuf[(outOffset++)] = ((byte)(x2 >>> 8));
    outBuf[(outOffset++)] = ((byte)x2);
    outBuf[(outOffset++)] = ((byte)(x4 >>> 8));
    outBuf[(outOffset++)] = ((byte)x4);
    // clear the block data from the locals
    x1 = 0;
    x2 = 0;
    x3 = 0;
    x4 = 0;
  }

  @Override
  void processBlock(byte[] argIn, int argInOffset, byte[] argOut, int argOutOffset)
  {
    // Encryption and decryption share cryptBlock; only the subkeys filled by generateSubKeys
    // differ.
    cryptBlock(argIn, argInOffset, argOut, argOutOffset);
  }

  // multiplicative inverse modulo 65537 (extended Euclidean algorithm)
  private static int modInverse(int x)
  {
    // 1 is its own inverse. 0 stands for 65536, which is -1 mod 65537, and is its own inverse too.
    if (x < 2)
      return x;
    int t1 = 0;
    int t0 = 1;
    int y1 = 1;
    int y0 = 0;
    int w = 65537;
    do
    {
      // The loop keeps w = y0 * x0 and x = y1 * x0 mod 65537, where x0 is the argument. For
      // example, modInverse(2) = 32769, since 2 * 32769 = 65538, which is 1 mod 65537.
      int q = w / x;
      w += -q * x;
      t0 += -q * t1;
      y0 += -q * y1;
      // w reaching 0 leaves x as the gcd, which is 1 because 65537 is prime. y1 is then the
      // inverse, made positive by adding 65537.
      if (w <= 0)
        return y1 < 0 ? 65537 + y1 : y1;
      q = x / w;
      x += -q * w;
      t1 += -q * t0;
      y1 += -q * y0;
    } while (x > 0);

    return y0 < 0 ? 65537 + y0 : y0;
  }
}
