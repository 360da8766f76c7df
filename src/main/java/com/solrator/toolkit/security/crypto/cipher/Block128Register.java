/*
 * Keeps a 128-bit value as four 32-bit words, with state0 holding bytes 0 to 3 in big-endian order
 * and state3 holding bytes 12 to 15. storeIfChanged and xorIn pack 16 bytes into words the same
 * way, and copyTo unpacks them back in that order, so a value written by one method compares and
 * round-trips through the others; reset zeroes all four words.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class Block128Register {
    int state0;
    int state1;
    int state2;
    int state3;

    // Returns true if the 16-byte block equals the stored value; otherwise stores it and returns false
    boolean storeIfChanged(byte[] data) {
        // The first byte needs no 0xFF mask because shifting by 24 drops its sign-extension bits;
        // for example, byte 0x80 (-128) becomes 0x80000000. The other bytes are masked so that a
        // negative byte cannot set the upper bits over earlier bytes.
        int val0 = (data[0] << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int val1 = (data[4] << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        int val2 = (data[8] << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
        int val3 = (data[12] << 24) | ((data[13] & 0xFF) << 16) | ((data[14] & 0xFF) << 8) | (data[15] & 0xFF);
        if (val0 == this.state0 && val1 == this.state1 && val2 == this.state2 && val3 == this.state3) {
            return true;
        }
        this.state0 = val0;
        this.state1 = val1;
        this.state2 = val2;
        this.state3 = val3;
        return false;
    }

    void reset() {
        this.state0 = 0;
        this.state1 = 0;
        this.state2 = 0;
        this.state3 = 0;
    }

    /**
     * Reads data[offset] through data[offset+15], so offset + 16 must not exceed the array length;
     * unlike storeIfChanged, which reads only from index 0, the slice can start anywhere.
     */
    void xorIn(byte[] data, int offset) {
        this.state0 ^= (data[0 + offset] << 24) | ((data[1 + offset] & 0xFF) << 16) | ((data[2 + offset] & 0xFF) << 8) | (data[3 + offset] & 0xFF);
        this.state1 ^= (data[4 + offset] << 24) | ((data[5 + offset] & 0xFF) << 16) | ((data[6 + offset] & 0xFF) << 8) | (data[7 + offset] & 0xFF);
        this.state2 ^= (data[8 + offset] << 24) | ((data[9 + offset] & 0xFF) << 16) | ((data[10 + offset] & 0xFF) << 8) | (data[11 + offset] & 0xFF);
        this.state3 ^= (data[12 + offset] << 24) | ((data[13 + offset] & 0xFF) << 16) | ((data[14 + offset] & 0xFF) << 8) | (data[15 + offset] & 0xFF);
    }

    void copyTo(byte[] data) {
        // Casting to byte keeps the low eight bits, so the shift alone picks which byte of the
        // word lands in each slot.
        data[0] = (byte) (this.state0 >>> 24);
        data[1] = (byte) (this.state0 >>> 16);
        data[2] = (byte) (this.state0 >>> 8);
        data[3] = (byte) this.state0;
        data[4] = (byte) (this.state1 >>> 24);
        data[5] = (byte) (this.state1 >>> 16);
        data[6] = (byte) (this.state1 >>> 8);
        data[7] = (byte) this.state1;
        data[8] = (byte) (this.state2 >>> 24);
        data[9] = (byte) (this.state2 >>> 16);
        data[10] = (byte) (this.state2 >>> 8);
        data[11] = (byte) this.state2;
        data[12] = (byte) (this.state3 >>> 24);
        data[13] = (byte) (this.state3 >>> 16);
        data[14] = (byte) (this.state3 >>> 8);
        data[15] = (byte) this.state3;
    }
}
