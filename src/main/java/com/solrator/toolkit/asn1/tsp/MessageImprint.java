package com.solrator.toolkit.asn1.tsp;

import com.solrator.toolkit.exceptions.TimeStampException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The hash of the data a time-stamp covers (RFC 3161, 2.4.1):
 * 
 * <pre>
 * MessageImprint ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING }
 * </pre>
 */
public class MessageImprint implements ASN1Type {
    private AlgorithmID hashAlgorithm;
    private byte[] hashedMessage;

    /**
     * Creates a message imprint for the given hash algorithm; calculateHashedMessage fills in
     * the hash.
     */
    public MessageImprint(AlgorithmID hashAlgorithm) {
        if (hashAlgorithm == null) {
            throw new IllegalArgumentException("'hashAlgorithm' cannot be null");
        }
        this.hashAlgorithm = hashAlgorithm;
    }

    public MessageImprint(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Returns the hash, or null if none has been calculated or decoded.
     */
    public byte[] getHashedMessage() {
        return hashedMessage;
    }

    /**
     * Hashes the data with the hash algorithm and keeps the result as the hashed message.
     * 
     * @exception TimeStampException if no provider implements the hash algorithm
     */
    public void calculateHashedMessage(byte[] data) throws TimeStampException {
        // A fresh digest on each call, so calling again replaces the earlier hash rather than
        // adding to it.
        MessageDigest digest = getDigest();
        hashedMessage = digest.digest(data);
    }

    /**
     * Hashes the data read from the stream, up to its end.
     * 
     * @exception TimeStampException if the stream cannot be read or no provider implements the
     *                hash algorithm
     */
    public void calculateHashedMessage(InputStream data) throws TimeStampException {
        MessageDigest digest = getDigest();
        byte[] buffer = new byte[4096];
        try {
            // Reads until end of stream. The stream is left open for the caller to close.
            for (int n; (n = data.read(buffer)) != -1;) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new TimeStampException("The data to be time-stamped cannot be read", e);
        }
        hashedMessage = digest.digest();
    }

    private MessageDigest getDigest() throws TimeStampException {
        try {
            return hashAlgorithm.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e) {
            throw new TimeStampException("The hash algorithm " + hashAlgorithm.getName() + " is not available", e);
        }
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            // Anything but exactly two components is rejected before any component is decoded.
            if (obj.countComponents() != 2) {
                throw new CodingException("MessageImprint must have two components");
            }
            hashAlgorithm = new AlgorithmID(obj.getComponentAt(0));
            // A second component that is no OCTET STRING fails the cast. The catch below turns
            // that into a CodingException.
            hashedMessage = (byte[]) ((OCTET_STRING) obj.getComponentAt(1)).getValue();
        } catch (ClassCastException e) {
            throw new CodingException("Invalid MessageImprint: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        // Encoding needs the hash, which only a calculate call or decoding provides.
        if (hashedMessage == null) {
            throw new CodingException("The hashed message has not been calculated");
        }
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(hashAlgorithm.toASN1Object());
        seq.addComponent(new OCTET_STRING(hashedMessage));
        return seq;
    }

    /**
     * Two message imprints are equal when their hash algorithms and hashes are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageImprint)) {
            return false;
        }
        MessageImprint other = (MessageImprint) o;
        // Only the object identifiers of the hash algorithms are compared, not their parameters.
        // Two imprints without a hash yet are equal when their algorithms match.
        return hashAlgorithm.getAlgorithm().equals(other.hashAlgorithm.getAlgorithm())
            && Arrays.equals(hashedMessage, other.hashedMessage);
    }

    @Override
    public int hashCode() {
        // Built from the hash alone, so equal imprints always share a hash code.
        return Arrays.hashCode(hashedMessage);
    }
}
