package com.solrator.toolkit.capi;

/**
 * Base of the classes whose instances stand for the numeric constants of CryptoAPI (algorithm
 * identifiers, parameter numbers, flags, error codes): each instance holds one value, and two
 * instances of the same class with the same value are equal. It also reads the 32-bit values
 * CryptoAPI hands back in byte arrays.
 */
public abstract class CapiConstants {

    private final int value;

    CapiConstants(int value) {
        this.value = value;
    }

    /** The CryptoAPI value. */
    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // The classes must match exactly. A flag and an error code with the same number are
        // therefore never equal.
        return obj != null && obj.getClass() == getClass() && ((CapiConstants) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    /**
     * The 32-bit value at the offset of data CryptoAPI returns (a DWORD, in Intel (little endian)
     * byte order).
     */
    static int toInt(byte[] data, int offset) {
        return CapiUtils.readIntLittleEndian(data, offset);
    }

    /**
     * The 32-bit value at the offset of a CryptoAPI structure (little endian); see
     * {@link #toInt(byte[], int)}.
     */
    static int readInt(byte[] data, int offset) {
        return toInt(data, offset);
    }

    /**
     * The 32-bit value at the offset of big endian bytes, such as a key parameter that
     * {@link CryptKey#getKeyParameter(KeyParam)} has turned around.
     */
    static int bytesToInt(byte[] data, int offset) {
        // Needs four bytes from the offset. For example, {0x00, 0x00, 0x01, 0x02} gives 258.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
            | (data[offset + 3] & 0xFF);
    }

    /**
     * The class of an algorithm identifier (ALG_ID): its bits 13 to 15, for example 0x6000
     * (ALG_CLASS_DATA_ENCRYPT) for CALG_AES_256 (0x6610).
     */
    static int getAlgClass(int algId) {
        // 7 << 13 is 0xE000, the mask of bits 13 to 15.
        return algId & (7 << 13);
    }
}
