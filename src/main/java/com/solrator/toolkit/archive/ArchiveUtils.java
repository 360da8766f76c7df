package com.solrator.toolkit.archive;

/**
 * Utility class for those typically annoying byte[] <-> int methods.
 *
 */
class ArchiveUtils
{
  /**
   * Hash seed value, {@value}.
   *
   */
  static final int HASH_SEED = 33796;

  /**
   * General utility method to generate a hash for a supplied byte
   * array. Only bytes that are Base64 characters are hashed, and each
   * hashed byte is counted.
   *
   * @param               buffer              The buffer from which the
   *                                          hash will be generated.
   * @param               count               An array whose first
   *                                          element is incremented for
   *                                          every byte hashed.
   * @return                                  The hash value generated
   *                                          from the buffer supplied.
   */
  static int hashWithCount(byte[] buffer, int[] count)
  {
    // The hash depends only on Base64 characters, so whitespace and line breaks do not change it.
    int hash = 0;
    // Loop around the buffer supplied calculating the hash and
    // counting the values hashed.
    for(int i = 0; i < buffer.length; i++)
    {
      // Only hash Base64 characters; all other bytes are skipped.
      if(isBase64Char((char)buffer[i]))
      {
        // The multiplication can overflow and wrap, so hash can become negative. Java's % then
        // returns a negative result in the range -1048582 to 0.
        hash = (hash * 37) ^ (buffer[i] - 32);
        // count must have at least one element. Its value is added to, not reset.
        count[0]++;
      }
    }
    return((hash % 1048583));
  }

  /**
   * General utility method for generating a hash of the supplied byte
   * arrray.
   *
   * @param               buffer              The buffer from which the
   *                                          hash will be generated.
   * @return                                  The hash value generated
   *                                          from the buffer supplied.
   */
  static int hash(byte[] buffer)
  {
    // The count is thrown away; only the hash is returned.
    return(hashWithCount(buffer, new int[1]));
  }

  /**
   * General utility method for checking that a character is one of
   * those provided in the Base64 encoding character set.
   *
   * @param               c                   The character to test.
   * @return                                  Returns <code>true</code>
   *                                          if the character is of
   *                                          the Base64 encoding
   *                                          character set,
   *                                          <code>false</code>
   *                                          otherwise.
   */
  static boolean isBase64Char(char c)
  {
    if((c >= 'a' && c <= 'z') ||
       (c >= 'A' && c <= 'Z') ||
       (c >= '0' && c <= '9') ||
       (c == '+' || c == '/' || c == '='))
    {
      return(true);
    }
    return(false);
  }

  /**
   * Returns the integer passed to the method as an array of four bytes
   * where the most significant bits are returned in the first array
   * element.
   *
   * @param               value               The integer to convert to
   *                                          an array of bytes.
   * @return                                  The conversion is returned
   *                                          as an array of four bytes
   *                                          where the most
   *                                          significant bits of the
   *                                          <code>int</code> are
   *                                          returned in the first
   *                                          array element.
   */
  static byte[] intToBytes(int value)
  {
    byte[] result = new byte[4];
    // Iterate over the four bytes that make up a standard integer,
    // taking the last eight bits with a bitwise and operation.
    // Going in reverse order, start at the end of the array and work
    // towards the first element in the array.
    for(int i = 3; i >= 0; i--)
    {
      // For example, 0x01020304 becomes the bytes {1, 2, 3, 4}.
      result[i] = (byte)(value & 255);
      // Shift to the next byte to take the value for with the bitwise
      // and operation.
      value >>>= 8;
    }
    return(result);
  }

  /**
   * Returns the array of bytes passed to the method as an integer.
   * Where the array of bytes is not exactly four bytes long a zero
   * value will be returned.
   *
   * @param               value               The array of bytes where
   *                                          the most significant bits
   *                                          appear in the first array
   *                                          element.
   * @return                                  The conversion is returned
   *                                          as an integer.
   */
  static int bytesToInt(byte[] value)
  {
    int result = 0;
    // The array needs to be exactly four bytes in order to convert the
    // value to an integer.
    if(value.length != 4)
    {
      // A result of 0 cannot be told apart from a real encoding of zero.
      return(result);
    }
    // Iterate over the four bytes that make up a standard integer,
    // taking the eight bits of each byte and shifting them into their
    // position, the first array element being the most significant.
    for(int i = 3; i >= 0; i--)
    {
      // Masking with 255 stops sign extension from negative bytes. For example, {0xFF, 0, 0, 1}
      // gives 0xFF000001.
      result |= ((value[i] & 255) << ((3 - i) * 8));
    }
    return(result);
  }
}
