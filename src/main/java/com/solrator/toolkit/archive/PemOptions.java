package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;

/**
 * Option flags and encryption settings of an Entrust Archive.
 */
public class PemOptions {
    private boolean compressed;
    private boolean base64Encoded;
    private boolean encrypted;
    private boolean signed;
    private AlgorithmID encryptionAlgorithm;
    private int keyLength;

    /**
     * Defaults are encrypted and signed with AES-256-CBC, with no compression and no base 64
     * encoding.
     */
    public PemOptions() {
        encrypted = true;
        signed = true;
        compressed = false;
        base64Encoded = false;
        encryptionAlgorithm = AlgorithmID.CipherAlgs.id_aes256_CBC;
        keyLength = 256;
    }
    
    /**
     * Copy Constructor.
     * @param other the PemOptions to copy.
     */
    public PemOptions(PemOptions other) {
        compressed = other.compressed;
        base64Encoded = other.base64Encoded;
        // The algorithm is cloned so copies do not share one AlgorithmID. It is never null, since
        // both constructors and setEncryptionAlgorithm always set one.
        encryptionAlgorithm = (AlgorithmID)other.encryptionAlgorithm.clone();
        encrypted = other.encrypted;
        signed = other.signed;
        keyLength = other.keyLength;
    }
    
    public boolean isBase64Encoded() {
        return base64Encoded;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSigned() {
        return signed;
    }

    public AlgorithmID getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Key length in bits.
     */
    public int getKeyLength() {
        return keyLength;
    }

    public void setBase64Encoded(boolean base64Encoded) {
        this.base64Encoded = base64Encoded;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * Sets the encryption algorithm. AES (128, 192 and 256 bit), IDEA, DES and triple DES use a fixed key length and
     * ignore <code>keyLength</code>. CAST3 accepts 40 or 64 bit keys, CAST5 80 or 128 bit keys and RC2 40 or 128 bit
     * keys.
     * 
     * @param algorithm one of id_aes128_CBC, id_aes192_CBC, id_aes256_CBC, cast3CBC, cast5CBC, ideaCBC, desCBC,
     *        des_EDE3_CBC or rc2CBC.
     * @param keyLength key length in bits, used by CAST3, CAST5 and RC2.
     * @throws ArchiveAlgorithmException if an unsupported algorithm or key length was specified.
     */ 
    public void setEncryptionAlgorithm(AlgorithmID algorithm, int keyLength) throws ArchiveAlgorithmException {
        // Algorithms are matched by OID only, and the caller's AlgorithmID object is stored as
        // given. For fixed-length ciphers the keyLength argument is overridden; for example,
        // des_EDE3_CBC with 40 stores 192.
        if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = 128;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = 192;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = 256;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.cast3CBC)
                   && (keyLength == 40 || keyLength == 64)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = keyLength;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.cast5CBC)
                   && (keyLength == 80 || keyLength == 128)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = keyLength;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.ideaCBC)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = 128;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.desCBC)) {
            this.encryptionAlgorithm = algorithm;
            // 64 bits, counting the 8 DES parity bits.
            this.keyLength = 64;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = 192;
        } else if (algorithm.equalOIDs(AlgorithmID.CipherAlgs.rc2CBC) 
                && (keyLength == 40 || keyLength == 128)) {
            this.encryptionAlgorithm = algorithm;
            this.keyLength = keyLength;
        } else {
            // Any other algorithm, or a variable-length cipher given an unlisted length (such as
            // CAST3 with 128), is rejected, and the previous settings stay in place.
            throw new ArchiveAlgorithmException("The given algorithm and key length are not acceptable for Entrust Archive encryption");
        }
    }
}
