/*
 * Bit padding: pad writes 0x80 and then zeros to the end of the array. unpad scans backward over
 * zeros to the 0x80 and returns its index as the data length.
 */
package com.solrator.toolkit.security.crypto.cipher;

import javax.crypto.BadPaddingException;

public final class Sp80038aPaddingMechanism extends PaddingMechanism {
   Sp80038aPaddingMechanism() {
   }

   @Override
   void pad(byte[] buffer, int position) {
      // Padding runs to the end of the whole array, so the buffer passed in must be exactly one
      // block.
      int last = buffer.length;
      buffer[position] = (byte)0x80;

      for(int i = position + 1; i < last; ++i) {
         buffer[i] = 0;
      }

   }

   @Override
   int unpad(byte[] buffer) throws BadPaddingException {
      int pos;
      // For example, [0x41, 0x80, 0, 0] returns 1. An empty or all-zero buffer, or any non-zero
      // byte other than 0x80 found before the marker, throws.
      for(pos = buffer.length - 1; pos >= 0; --pos) {
         if (buffer[pos] == (byte)0x80) {
            return pos;
         }

         if (buffer[pos] != 0) {
            throw new BadPaddingException("Invalid SP 800-38A padding");
         }
      }

      throw new BadPaddingException("Invalid SP 800-38A padding");
   }
}
