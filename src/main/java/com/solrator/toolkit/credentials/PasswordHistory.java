/*
 * Keeps a password history as a list of password digests, oldest first, plus the time in seconds
 * since the epoch of the last update, and converts it to and from DER. addPassword and
 * addPasswordLimited append through hashPassword, which also refreshes the timestamp; the limited
 * form first drops the oldest entries. encode writes SEQUENCE { INTEGER timestamp, SEQUENCE OF
 * OCTET STRING }, and the byte-array constructor parses that same layout through decode.
 * TokenInitializer2 stores the Base64 of encode under the key pwHistory.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

final class PasswordHistory {
    private int timestamp;
    private List<byte[]> digests;
    private ExtendedHasher hasher = new ExtendedHasher();

    /**
     * A null password gives an empty history stamped with the current time; otherwise the history
     * starts with that password's digest.
     */
    PasswordHistory(SecureStringBuffer password) {
        this.digests = new ArrayList<>();
        if (null == password) {
            this.timestamp = (int)(System.currentTimeMillis() / 1000L);
        } else {
            this.addPassword(password);
        }

    }

    /**
     * Parses bytes in the layout encode produces; structural problems found by decode surface as a
     * CodingException whose message starts with PasswordHistory decode error.
     */
    PasswordHistory(byte[] encoded) throws CodingException {
        this.decode(DerCoder.decode(encoded));
    }

    void addPassword(SecureStringBuffer password) {
        try {
            if (null == password) {
                throw new IllegalArgumentException("'password' cannot be null");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        this.hashPassword(password);
    }

    /**
     * Keeps at most maxEntries digests counting the new one: with 5 stored and maxEntries 3,
     * trimDigests(2) drops the 3 oldest and the new digest makes 3. A maxEntries below 1 empties
     * the history and only refreshes the timestamp, without hashing the password.
     */
    void addPasswordLimited(SecureStringBuffer password, int maxEntries) {
        try {
            if (null == password) {
                throw new IllegalArgumentException("'password' cannot be null");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (maxEntries < 1) {
                this.digests.clear();
                this.timestamp = (int)(System.currentTimeMillis() / 1000L);
                return;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        this.trimDigests(maxEntries - 1);
        this.hashPassword(password);
    }

    int getTimestamp() {
        return this.timestamp;
    }

    /**
     * The outer array is new, but the inner digest arrays are the stored ones, so writing into
     * them changes the history.
     */
    byte[][] getDigests() {
        return this.digests.toArray(new byte[this.digests.size()][]);
    }

    int getDigestCount() {
        return this.digests.size();
    }

    byte[] encode() {
        return DerCoder.encode(this.toAsn1());
    }

    /**
     * Removes from index 0, the oldest end, because new digests are appended; a count already at
     * or below maxEntries is left untouched.
     */
    void trimDigests(int maxEntries) {
        int excess = 0;
        if (!(this.digests.size() <= maxEntries)) {
            excess = this.digests.size() - maxEntries;

            try {
                for(int i = 0; i < excess; ++i) {
                    this.digests.remove(0);
                }

            } catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    /**
     * The timestamp is set before hashing, so it changes even if hashing fails; the finally block
     * wipes the UTF-8 copy of the password and the hasher state on every path.
     */
    private void hashPassword(SecureStringBuffer password) {
        this.timestamp = (int)(System.currentTimeMillis() / 1000L);
        byte[] passwordBytes = null;

        try {
            passwordBytes = password.toUTF8ByteArray();
            this.hasher.setInput(passwordBytes);
            byte[] digest = this.hasher.getOutput(20, 2);
            this.digests.add(digest);
        } finally {
            SecureUtils.wipe(passwordBytes);
            passwordBytes = null;
            this.hasher.wipe();
        }

    }

    /**
     * Requires an outer SEQUENCE of one or two components, reads the timestamp from the first and
     * one OCTET STRING per digest from the second, and replaces the digest list. Each structural
     * failure becomes a CodingException rethrown with the decode-error prefix, while a null object
     * raises IllegalArgumentException unwrapped.
     */
    private void decode(ASN1Object obj) throws CodingException {
        try {
            if (null == obj) {
                throw new IllegalArgumentException("'obj' cannot be null");
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            SEQUENCE sequence = null;

            try {
                sequence = (SEQUENCE)obj;
            } catch (Exception e) {
                throw new CodingException("must be a SEQUENCE");
            }

            int componentCount = sequence.countComponents();

            try {
                if (componentCount < 1) {
                    throw new CodingException("not enough components");
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                if (componentCount > 2) {
                    throw new CodingException("too many components");
                }
            } catch (Exception e) {
                throw e;
            }

            INTEGER timestampValue = null;

            try {
                timestampValue = (INTEGER)sequence.getComponentAt(0);
                // BigInteger.intValue keeps only the low 32 bits, so an out-of-range timestamp is
                // truncated rather than rejected.
                this.timestamp = ((BigInteger)timestampValue.getValue()).intValue();
            } catch (Exception e) {
                throw new CodingException("'timestamp' must be an INTEGER");
            }

            SEQUENCE digestSequence = null;

            try {
                digestSequence = (SEQUENCE)sequence.getComponentAt(1);
            } catch (Exception e) {
                throw new CodingException("'digests' must be a SEQUENCE");
            }

            int digestCount = digestSequence.countComponents();
            this.digests = new ArrayList<>(digestCount);

            try {
                for(int i = 0; i < digestCount; ++i) {
                    OCTET_STRING octetString = (OCTET_STRING)digestSequence.getComponentAt(i);
                    byte[] digest = (byte[])octetString.getValue();
                    this.digests.add(digest);
                }

            } catch (Exception e) {
                throw new CodingException("'digests' components must be an OCTET_STRINGs");
            }
        } catch (CodingException e) {
            throw new CodingException("PasswordHistory decode error - " + e.getMessage());
        }
    }

    private ASN1Object toAsn1() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(new INTEGER(this.timestamp));
        SEQUENCE digestSequence = new SEQUENCE();

        try {
            for(int i = 0; i < this.digests.size(); ++i) {
                digestSequence.addComponent(new OCTET_STRING(this.digests.get(i)));
            }

            sequence.addComponent(digestSequence);
            return sequence;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }
}
