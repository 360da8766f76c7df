package com.solrator.toolkit.smproxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps the data a client sends through the SM proxy, so that the proxy knows which service the
 * data is for and which session it belongs to. A wrapped chunk is
 *
 * <pre>
 * type name   2-byte length + UTF-8 (SMProxyType.getTypeName())
 * nonce       8 bytes, big-endian (the session's correlation id)
 * length      4 bytes, big-endian
 * data        length bytes
 * </pre>
 *
 * SMProxyOutputStream sends each wrapped chunk as the body of one HTTP POST; the proxy forwards the
 * data to the service of the type and sends back what the service answers.
 */
public class SMProxyWrapper {

    private final SMProxyType type;
    /**
     * This is not final: setNonce changes only the chunks wrapped afterwards.
     */
    private long nonce;
    private String smProxyHost;

    public SMProxyWrapper(SMProxyType type, long nonce) {
        this.type = type;
        this.nonce = nonce;
    }

    /**
     * Sets the host name of the proxy, sent as the Host header of the requests.
     */
    public void setSMProxyHost(String host) {
        this.smProxyHost = host;
    }

    public String getSMProxyHost() {
        return smProxyHost;
    }

    /**
     * Sets the correlation id carried by the chunks wrapped from now on.
     */
    public void setNonce(long nonce) {
        this.nonce = nonce;
    }

    public byte[] wrap(byte[] data) {
        // This is only an initial size; the stream grows when the type name is longer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 32);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // writeUTF writes Java's modified UTF-8 with a 2-byte length prefix. It equals UTF-8
            // for names without NUL or supplementary characters.
            out.writeUTF(type.getTypeName());
            out.writeLong(nonce);
            // This length counts only the data. For example, type name "x" and 100 data bytes give
            // 2 + 1 + 8 + 4 + 100 = 115 bytes.
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // a ByteArrayOutputStream doesn't fail
            throw new IllegalStateException(e.getMessage());
        }
        return bytes.toByteArray();
    }
}
