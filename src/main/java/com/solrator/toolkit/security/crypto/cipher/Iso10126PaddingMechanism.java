package com.solrator.toolkit.security.crypto.cipher;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * ISO 10126 padding: random bytes complete the last block, and its last byte gives their number
 * (including itself).
 */
final class Iso10126PaddingMechanism extends PaddingMechanism {
   private final SecureRandom random = new SecureRandom();

   Iso10126PaddingMechanism() {
   }

   @Override
   void pad(byte[] buffer, int position) {
      // The fill runs from position to the end. For example, position 13 of a 16-byte buffer gives
      // 3 random bytes, and the last one is then set to 3.
      byte[] fill = new byte[buffer.length - position];
      this.random.nextBytes(fill);
      System.arraycopy(fill, 0, buffer, position, fill.length);
      buffer[buffer.length - 1] = (byte)fill.length;
   }

   @Override
   int unpad(byte[] buffer) throws BadPaddingException {
      int count = buffer[buffer.length - 1] & 0xFF;
      // The random bytes cannot be checked. Only the count is bounded by the buffer.
      if (count < 1 || count > buffer.length) {
         throw new BadPaddingException("Invalid ISO 10126 padding");
      }
      return buffer.length - count;
   }
}
