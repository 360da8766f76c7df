package com.solrator.toolkit.roaming;

/**
 * The fixed 12-byte header in front of every roaming message, all numbers big-endian:
 *
 * <pre>
 * bytes 0-1   signature (protocol version, see RoamingConnection.SIGNATURE_*)
 * bytes 2-3   operation code
 * bytes 4-7   message type
 * bytes 8-11  body length
 * </pre>
 *
 * Headers built here for sending carry SIGNATURE_B, the signature of the current protocol.
 */
class RoamingMessageHeader {

    static final int LENGTH = 12;

    private final byte[] signature;
    private final int operationCode;
    private final int messageType;
    private final int bodyLength;

    RoamingMessageHeader(int operationCode, int messageType, int bodyLength) {
        // Cloned so this header's signature and the shared constant cannot change each other.
        this.signature = RoamingConnection.SIGNATURE_B.clone();
        this.operationCode = operationCode;
        this.messageType = messageType;
        this.bodyLength = bodyLength;
    }

    /**
     * Reads a received header.
     */
    RoamingMessageHeader(byte[] header) throws RoamingException {
        // Exactly 12 bytes are required; a null, short or long array is refused before any index
        // is read.
        if (header == null || header.length != LENGTH) {
            throw new RoamingException("Invalid Roaming Server message header");
        }
        signature = new byte[] { header[0], header[1] };
        // Read as unsigned 16 bits, so the code is always 0 to 65535. getBytes writes only the low
        // 16 bits of a larger value given to the other constructor.
        operationCode = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        messageType = readInt(header, 4);
        bodyLength = readInt(header, 8);
    }

    int getOperationCode() {
        return operationCode;
    }

    int getMessageType() {
        return messageType;
    }

    int getBodyLength() {
        return bodyLength;
    }

    byte[] getSignature() {
        // A copy, so callers cannot change the header.
        return signature.clone();
    }

    /**
     * Returns the protocol version of the peer, which is the signature of its header.
     */
    byte[] toByteArray() {
        return getSignature();
    }

    /**
     * Returns the 12 header bytes as they go on the wire.
     */
    byte[] getBytes() {
        byte[] header = new byte[LENGTH];
        header[0] = signature[0];
        header[1] = signature[1];
        header[2] = (byte) (operationCode >>> 8);
        header[3] = (byte) operationCode;
        writeInt(header, 4, messageType);
        writeInt(header, 8, bodyLength);
        return header;
    }

    private static int readInt(byte[] b, int off) {
        // The 0xff masks stop bytes from sign-extending, e.g. 00 00 01 2C reads as 300. A first
        // byte of 0x80 or more gives a negative int.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int value) {
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }
}
