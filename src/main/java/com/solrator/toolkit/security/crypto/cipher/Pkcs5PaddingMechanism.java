package com.solrator.toolkit.security.crypto.cipher;

import javax.crypto.BadPaddingException;

/**
 * PKCS#5 padding (RFC 8018, 6.1.1): n bytes of value n complete the last block, a whole block of
 * them when the data ends on a block boundary.
 */
final class Pkcs5PaddingMechanism extends PaddingMechanism {
   Pkcs5PaddingMechanism() {
   }

   @Override
   void pad(byte[] buffer, int position) {
      // For example, position 13 of 16 writes three bytes of value 3.
      byte value = (byte)(buffer.length - position);
      for(int i = position; i < buffer.length; ++i) {
         buffer[i] = value;
      }
   }

   @Override
   int unpad(byte[] buffer) throws BadPaddingException {
      // The last byte gives the count. A count of 0 or one larger than the buffer is refused
      // before the loop uses it as an index.
      int count = buffer[buffer.length - 1] & 0xFF;
      if (count < 1 || count > buffer.length) {
         throw new BadPaddingException("Invalid PKCS#5 padding");
      }
      // Every padding byte is checked, without stopping at the first bad one.
      int bad = 0;
      for(int i = buffer.length - count; i < buffer.length; ++i) {
         bad |= buffer[i] ^ count;
      }
      if (bad != 0) {
         throw new BadPaddingException("Invalid PKCS#5 padding");
      }
      return buffer.length - count;
   }
}
