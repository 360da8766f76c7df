package com.solrator.toolkit.asn1.structures;

import static org.junit.Assert.*;

import com.solrator.toolkit.archive.PemOptions;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import org.junit.Test;

public class AlgorithmIDTest {

    @Test
    public void mapsAnObjectIdentifierToItsJcaNameAndBack() throws Exception {
        // SEQUENCE { OID 1.2.840.113549.1.1.11 (sha256WithRSAEncryption), NULL }
        byte[] der = { 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                       0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00 };
        AlgorithmID decoded = new AlgorithmID(DerCoder.decode(der));
        assertEquals("SHA256withRSA", decoded.getJCAAlgName());
        assertTrue(decoded.equalOIDs(AlgorithmID.SignatureAlgs.sha256WithRSAEncryption));
        // The decoded value equals the constant, not just its identifier.
        assertEquals(decoded, AlgorithmID.SignatureAlgs.sha256WithRSAEncryption);
        // The constant encodes with NULL parameters, matching the input byte for byte.
        assertArrayEquals(der, DerCoder.encode(AlgorithmID.SignatureAlgs.sha256WithRSAEncryption.toASN1Object()));

        // algorithms defined here rather than in the superclass's table, found by object identifier
        AlgorithmID cast3 = new AlgorithmID(AlgorithmID.CipherAlgs.cast3CBC.getAlgorithm());
        assertEquals("CAST3/CBC/PKCS5Padding", cast3.getJCAAlgName());
        assertEquals("CAST3", cast3.getJCAKeyName());
        AlgorithmID gcm = new AlgorithmID(ObjectID.Algorithms.id_aes256_GCM);
        assertEquals("AES/GCM/NoPadding", gcm.getJCAAlgName());
        assertEquals(256, gcm.getSymmetricKeySize());
        // An unknown identifier gives its dotted form rather than null or an exception.
        assertEquals("an unknown identifier keeps its dotted form", "1.2.3.4",
                     new AlgorithmID(new ObjectID("1.2.3.4")).getJCAAlgName());
        // 32 bytes, which is 256 bits.
        assertEquals(32, AlgorithmID.MessageDigestAlgs.getDigestLength(AlgorithmID.MessageDigestAlgs.id_sha256));
    }

    @Test
    public void archiveOptionsRecognizeADecodedCipher() throws Exception {
        // The round trip through DER gives a fresh object, so the options must recognise it by its
        // identifier and not as the constant instance.
        AlgorithmID aes192 = new AlgorithmID(DerCoder.decode(
            DerCoder.encode(AlgorithmID.CipherAlgs.id_aes192_CBC.toASN1Object())));
        PemOptions options = new PemOptions();
        // With 0 passed, the key length of 192 comes from the algorithm.
        options.setEncryptionAlgorithm(aes192, 0);
        assertEquals(192, options.getKeyLength());
        assertEquals("AES", options.getEncryptionAlgorithm().getJCAKeyName());
    }
}
