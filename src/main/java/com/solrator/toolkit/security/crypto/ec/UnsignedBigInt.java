package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.util.CryptoUtils;

/**
 * This class represents a non-negative big integer. It is used for example to represent the scalar of an EC point
 * multiplication. In general this class should <b>not</b> be used to represent the field elements of the John Hopkins
 * University Applied Physics Laboratory Point Multiplication Algorithm implementation because such elements need to be
 * modular.
 */
final class UnsignedBigInt {

   /**
    * The internal word array that contains the magnitude of the big integer. This array is stored in little endian
    * format with the least significant word first. Note that this is different from java.math.BigInteger.
    */
   int[] words;

   /**
    * Constructs an unsigned big integer from the given byte array that contains its big endian magnitude. This byte
    * array is composed of big endian bytes from the most significant to the least significant. Note that this byte
    * array representation is the same as java.math.BigInteger, however the internal representation of UnsignedBigInt
    * is different from java.math.BigInteger.
    *
    * @param bigEndianBytes
    *           The big endian byte array representation of the big integer that is used to create the unsigned big
    *           integer. The bytes are in most significant to least significant order.
    *
    * @throws IllegalArgumentException
    *            If the given byte array reference is null or the byte array is empty.
    */
   UnsignedBigInt(byte[] bigEndianBytes)
   {

      // Both input checks rethrow wrapped in one outer IllegalArgumentException, so callers always
      // see the same message with the specific cause attached.
      try
      {
         if (bigEndianBytes == null)
            throw new IllegalArgumentException(
                  "The byte representation of an unsigned big integer cannot be null");
         if (bigEndianBytes.length == 0)
            throw new IllegalArgumentException(
                  "The byte representation of an unsigned big must contain at least one byte; found zero bytes");
      } catch (IllegalArgumentException e)
      {
         throw new IllegalArgumentException("Invalid unsigned big integer; bad byte representation", e);
      }

      // Four bytes fill one word, rounded up: 5 bytes give (5+3)>>2 = 2 words, 4 bytes give 1
      // word.
      this.words = new int[(bigEndianBytes.length+3) >> 2]; // rounds up

      // Convert the least significant bytes to words, four bytes at a time.
      int i = bigEndianBytes.length - 1;
      int j = 0;
      // The loop stops while one to four bytes remain, so the last word is always built by the
      // branches below. Even an exact multiple of four, such as 8 bytes, leaves i == 3 for the
      // final word.
      while (i > 3)
      {
         // The top byte needs no mask because shifting it left by 24 drops any sign extension. The
         // lower bytes are masked with 0xFF so their sign bits do not spread into the higher bits.
         this.words[j++] = bigEndianBytes[i-3] << 24 | (bigEndianBytes[i-2] & 0xFF) << 16
               | (bigEndianBytes[i-1] & 0xFF) << 8 | (bigEndianBytes[i] & 0xFF);
         i-=4;
      }

      // Convert the remaining one to four most significant bytes into the last word
      if (i == 0)
         this.words[j++] = (bigEndianBytes[i] & 0xFF);
      else if (i == 1)
         this.words[j++] = (bigEndianBytes[i-1] & 0xFF) << 8 | (bigEndianBytes[i] & 0xFF);
      else if (i == 2)
         this.words[j++] = (bigEndianBytes[i-2] & 0xFF) << 16 | (bigEndianBytes[i-1] & 0xFF) << 8
               | (bigEndianBytes[i] & 0xFF);
      else // i == 3
         this.words[j++] = bigEndianBytes[i-3] << 24 | (bigEndianBytes[i-2] & 0xFF) << 16
               | (bigEndianBytes[i-1] & 0xFF) << 8 | (bigEndianBytes[i-0] & 0xFF);
   }

   /**
    * Subtracts an integer from this unsigned big integer, putting the result in this big integer. The subtracted integer
    * value must be positive. It can be any value in the full positive range of positive integers from zero to the
    * maximum positive integer value (0x7FFFFFFF).
    * <p>
    * Precondition: this unsigned big integer is positive or zero in value.
    * <p>
    * Postcondition: this unsigned big integer is now a different value, its initial value minus the integer, and this
    * value is still positive or zero unless the borrowing is lost due to overflow.
    *
    * @param i
    *           The value to be subtracted from this big integer.
    *
    * @throws ArithmeticException
    *            If this unsigned big integer overflows with a borrow, or is not large enough to perform the
    *            subtraction.
    */
   void subtractInt(int i)
   {
      // The widening to long with the 0xFFFFFFFF mask treats the word as unsigned. A result below
      // zero leaves the upper 32 bits all ones, which signals a borrow. For example, 0 - 1 gives
      // 0xFFFFFFFFFFFFFFFF.
      long hiWord = ((long) this.words[0] & 0xFFFFFFFFL) - i;
      this.words[0] = (int) hiWord;

      int j = 1;
      // The loop runs only while a borrow is pending, so a subtraction that fits in word zero
      // touches no other word.
      while (hiWord >>> 32 != 0)
      {
         // Running out of words while a borrow is pending means the integer was smaller than i.
         // That case is reported instead of wrapping around silently.
         if (j == this.words.length)
            throw new ArithmeticException(
                  "Overflow; a borrow or carry occurred that caused overflow (absolute value of operand is too large)");
         // the signed shift propagates a borrow as -1
         hiWord = (this.words[j] & 0xFFFFFFFFL) + (hiWord >> 32);
         this.words[j] = (int) hiWord;
         ++j;
      }
   }

   /**
    * Shift right by one bit.
    */
   void shiftRight1()
   {
      // Start with the most significant word
      int j = this.words.length - 1;
      // A single word only shifts. Otherwise each word takes the low bit of the word above it into
      // its top bit, working from the top word down so each original value is read before it is
      // overwritten.
      if (j == 0)
      {
         this.words[0] = this.words[0] >>> 1; // no sign bit extension
      } else
      {
         int a0 = this.words[j];
         this.words[j] = a0 >>> 1; // no sign bit extension
         --j;
         int a1;
         while (j > 0)
         {
            a1 = this.words[j];
            this.words[j] = (a0 << 31) | (a1 >>> 1); // no sign bit extension
            a0 = a1;
            --j;
         }
         // Word zero is handled after the loop so its low bit is dropped. Its top bit comes from
         // the last word read, which is word 1, or the top word when there are two words.
         this.words[0] = (a0 << 31) | (this.words[0] >>> 1); // no sign bit extension
      }
   }

   /**
    * Tests if this object is equal to zero.
    *
    * @return True if this object is equal to zero, false otherwise.
    */
   boolean isZero()
   {
      // Leading zero words are allowed, so every word must be checked and not just the array
      // length.
      int i = this.words.length - 1;
      while(i > 0)
      {
         if (this.words[i] != 0)
            return false;
         --i;
      }
      return this.words[0] == 0;
   }

   /**
    * Tests if this object is equal to one.
    *
    * @return True if this object is equal to one, false otherwise.
    */
   boolean isOne()
   {
      // One means every upper word is zero and word zero holds exactly 1, however many words the
      // array has.
      int i = this.words.length - 1;
      while(i > 0)
      {
         if (this.words[i] != 0)
            return false;
         --i;
      }
      return this.words[0] == 1;
   }

   /**
    * Tests if this object is odd in value. Zero is even in value 0 % 2 == 0.
    *
    * @return True if this object is odd in value, false otherwise.
    */
   boolean isOdd()
   {
      // Only word zero decides parity, because every higher word has a weight that is a multiple
      // of 2^32.
      return (this.words[0] & 0x01) != 0;
   }

   /**
    * Obtains the bit length of this unsigned big integer.
    *
    * @return The bit length of this unsigned big integer, the number of bits to represent in binary this magnitude.
    */
   int bitLength()
   {
      // The top nonzero word i adds i*32 bits. For example, word 1 holding 1 gives 32 + 1 = 33.
      // Zero words higher up are skipped. If every word is zero, the result comes from word zero
      // alone.
      int i = this.words.length - 1;
      while(i > 0)
      {
         if (this.words[i] != 0)
            return (i << 5) + CryptoUtils.bitLength(this.words[i]);
         --i;
      }
      return CryptoUtils.bitLength(this.words[0]);
   }

   /**
    * Clear the contents of this big integer by setting its data words to zero.
    */
   void clear()
   {
      int i = this.words.length - 1;
      while (i >= 0)
      {
         this.words[i] = 0;
         --i;
      }
   }
}
