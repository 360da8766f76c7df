package com.solrator.toolkit.util;

/**
 * A 16-bit cyclic redundancy check: CRC-16/CCITT (polynomial x^16 + x^12 + x^5 + 1, 0x1021),
 * initial value 0xFFFF, bits taken most significant first, no final XOR. The check value of the
 * ASCII bytes "123456789" is 0x29B1.
 */
public final class CRC {

    private static final int POLYNOMIAL = 0x1021;

    /**
     * @return the CRC of the bytes, 0 to 0xFFFF
     */
    public int calculateCRC(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            // The byte enters the top 8 bits of the register because bits are taken most
            // significant first.
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            // Masking once per byte is enough: the extra high bits never feed back into the low
            // 16.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
