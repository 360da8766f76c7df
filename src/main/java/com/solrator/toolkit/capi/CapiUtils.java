package com.solrator.toolkit.capi;

import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;

public class CapiUtils {
	
	private CapiUtils() {}
	
    /**
     * Reverses in place and returns the same array; null comes back as null. For length 5 the loop
     * swaps 0 with 4 and 1 with 3, and leaves index 2.
     */
    public static byte[] reverseArray(byte[] buffer) {
	 // Param validation
	    try {
	        if (buffer == null) {
	            return buffer; // Step out
	        }
	    } catch (IllegalArgumentException iae) {
	        throw iae;  // Step out
	    }
	
	    // Swap the bytes in place
	    byte temp;
	    int limit = buffer.length >>> 1;
	    for (int i = 0; i < limit; i++) {
	        temp = buffer[i];
	        buffer[i] = buffer[buffer.length - 1 - i];
	        buffer[buffer.length - 1 - i] = temp;
	    }
	
	    return buffer;
	}

    /** Convert a BigInteger into a byte array of a specific size, in little
        endian format.

        <p>The BigInteger is first converted to a byte array using its
        toByteArray() method. This byte array is checked to ensure that there
        is enough space in the encoded format.
        <p>Care must be taken as the BigInteger byte array can (if the magnitude
        of the BigInteger is high enough) contain an additional sign byte at
        the front of the array. This sign byte is ignored. If there is not
        enough space to encode the BigInteger (excluding a possible sign byte),
        then an IllegalArgumentException is thrown.
     
        @param buffer    The output buffer to write the encoded BigInteger to.
        @param startPos  The starting position in buffer to write the encoded
                         BigInteger to.
        @param size      The size of the encoded BigInteger.
        @param value     The BigInteger to encode.
     */
    static public void encodeBigInteger(byte[] buffer, int startPos, int size, BigInteger value) {
        encodeBigInteger(buffer, startPos, size, value, true);
    }

    /**
     * Convert a BigInteger into a byte array of a specific size, in little
     * or big endian format.
     */
    static public void encodeBigInteger(byte[] buffer, int startPos, int size, BigInteger value, boolean littleEndian) {
        // toByteArray is two's complement big endian, so a positive value with its top bit set
        // gains a leading 0x00: 255 gives {0x00, 0xFF}. The buffer must hold size bytes from
        // startPos.
        final byte[] valueInBytes = value.toByteArray();
        final int lengthDiff = size - valueInBytes.length;
        
        try {
        	// If the encoding is exactly one byte longer than size, its leading byte is skipped:
        	// size 1 with 255 stores just 0xFF. Two or more bytes over is rejected.
        	int adjustOffset = 0; // 0 or 1
        
            // CAPI takes integer values in little endian format.
            // Don't throw an exception for one too many sign bytes... The
            // value is still good.
            if (lengthDiff == -1) {
                adjustOffset = 1;
            } else if (lengthDiff < -1) {
                throw new IllegalArgumentException("The provided BigInteger value it too large; its magnitude exceeds the provided size");
            }
    
            // Zero padding is only written when there is room left over
            if (littleEndian) {
                // Little endian format
                int endPosition  = startPos + size - 1;
                // Little endian pads at the high end. With size 4 and 0x80 ({0x00, 0x80}), bytes 3
                // and 2 are zeroed, then 0x00 goes to startPos+1 and 0x80 to startPos, giving 80
                // 00 00 00.
                if (lengthDiff > 0) {
                    for (int i = 0; i < lengthDiff; i++) {
                        buffer[endPosition - i] = 0x00;
                    }   
                    // Move past those 0's
                    endPosition -= lengthDiff;
                }

            	// Now copy the data itself
            	for (int i = 0; i < valueInBytes.length - adjustOffset; i++) {
            		buffer[endPosition - i] = valueInBytes[adjustOffset + i];
            	}
            } else {
                // Big endian format
                int startPosition  = startPos;
                // Big endian pads at the front. The same example gives 00 00 00 80.
                if (lengthDiff > 0) {
                	for (int i = 0; i < lengthDiff; i++) {
                		buffer[startPosition + i] = 0x00;
                	}
                	// Move past those 0's
                	startPosition += lengthDiff;
                }
                
                // Now copy the data itself
                for (int i = 0; i < valueInBytes.length - adjustOffset; i++) {
                		buffer[startPosition + i] = valueInBytes[adjustOffset + i];
                }
            }
        } finally {
            // Runs on every exit, including the size exception, so the temporary byte copy of the
            // value is always wiped.
            SecureUtils.wipe(valueInBytes);
        }
    }

    /** Read a BigInteger from a large byte array. The input is assumed to be
        in little endian format.

        @param src         The byte array containing the encoded BigInteger
        @param startPos    The position in src where the encoded BigInteger
                           starts.
        @param size        The size of the encoded BigInteger in src.
     
        @returns  The BigInteger contained in src
        */
    static BigInteger readBigInteger(byte[] src, int startPos, final int size) {
        return readBigInteger(src, startPos, size, true);
    }
    
    static BigInteger readBigInteger(byte[] src, int startPos, final int size, boolean littleEndian) {
        // Arrange the relevant data into a new big endian byte array, then
        // use BigInteger(signum, magnitude)
        final byte[] value = new byte[size];
        
        if (littleEndian) {
            // CAPI returns numeric values in little endian order
            for (int i = 0; i < size; i++) {
                // The bytes are rebuilt in big endian order for the BigInteger constructor.
                value[i] = src[startPos + size - 1 - i];
            }
        } else {
            // Big endian format
        	for (int i = 0; i < size; i++) {
        		value[i] = src[startPos + i];
        	}
        }
        // Signum 1 keeps the result non-negative even with the top bit set: little endian {0x01,
        // 0x80} gives 0x8001 = 32769. Size 0 gives zero.
        return new BigInteger(1, value);
    }

    /** Utility method for writing an integer into a byte array in little
        endian format.

        @param dst    The byte array to write the value into.
        @param offset The offset into <tt>dst</tt> where the value should be
                      written.
        @param value  The int value that will be written into <tt>dst</tt>.
     */
    static void writeIntLittleEndian(byte[] dst, int offset, int value) {
        // The lowest byte comes first, so 0x12345678 is stored as 78 56 34 12 in
        // dst[offset..offset+3].
        dst[offset] = (byte) value;
        dst[offset + 1] = (byte) (value >>> 8);
        dst[offset + 2] = (byte) (value >>> 16);
        dst[offset + 3] = (byte) (value >>> 24);
    }
    
    /** Utility method for reading an integer from a byte array in little
        endian format.

        @param src    The byte array containing the value
        @param offset The offset into <tt>src</tt> where the int value occurs.
     */
    static int readIntLittleEndian(byte[] src, int offset) {
        // The top byte needs no mask, because shifting by 24 discards its sign-extended bits. The
        // lower bytes are masked so a negative byte cannot set higher bits. FF FF FF 7F reads as
        // 0x7FFFFFFF.
        int value = src[offset + 3] << 24;
        value |= (src[offset + 2] & 0xFF) << 16;
        value |= (src[offset + 1] & 0xFF) << 8;
        value |= src[offset] & 0xFF;

        return value;
    }
    
    /** Copies <tt>length</tt> bytes from <tt>in</tt> into <tt>bytes</tt> in
        reverse order. */
    static void copyReversed(byte[] bytes, int offset, byte[] in, int start, int length) {
        // in[start] lands at bytes[offset+length-1] and in[start+length-1] at bytes[offset]. A
        // length of 0 copies nothing.
        int stopPos = offset + (length - 1);

        for (int i = 0; i < length; i++) {
            bytes[stopPos - i] = in[start + i];
        }
    }
}
