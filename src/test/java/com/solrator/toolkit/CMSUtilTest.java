package com.solrator.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.junit.Test;

import com.solrator.toolkit.cms.NotARecipientException;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.ContentInfo;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.TestCerts;

/**
 * CMSUtil finds the decryption key of a CMS EnvelopedData's recipient, and refuses others.
 */
public class CMSUtilTest {

    @Test
    public void recipientKeyIsFoundAndOthersAreNotRecipients() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("CMSUtil Test CA");
        TestCerts.Entity alice = TestCerts.entity("Alice", ca);
        TestCerts.Entity bob = TestCerts.entity("Bob", ca);
        byte[] message = "For Alice only.".getBytes(StandardCharsets.US_ASCII);
        EnvelopedDataStream enveloped = new EnvelopedDataStream(new ByteArrayInputStream(message),
            AlgorithmID.aes_256_CBC);
        enveloped.addRecipientInfo(new KeyTransRecipientInfo(alice.cert, AlgorithmID.rsaEncryption));
        byte[] encoded = DerCoder.encode(new ContentInfoStream(enveloped).toASN1Object());

        // The message is read back from its DER bytes, so the key lookup runs on the recipient
        // infos as parsed.
        EnvelopedData read = (EnvelopedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
        // key[0] is the private key and key[1] the Integer that setupCipher takes with it.
        Object[] key = CMSUtil.getRecipientDecryptionKey(PKCS7EncodeStreamTest.source(alice, ca),
            read.getRecipientInfos());
        read.setupCipher((PrivateKey) key[0], (Integer) key[1]);
        assertArrayEquals(message, read.getContent());

        // bob shares the CA with the recipient, so this checks a refusal in a case where the
        // issuer alone would match.
        try {
            CMSUtil.getRecipientDecryptionKey(PKCS7EncodeStreamTest.source(bob, ca),
                read.getRecipientInfos());
            fail("Bob found a key for a message to Alice");
        } catch (NotARecipientException expected) {
        }
    }
}
