package com.solrator.toolkit.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.Name;
import iaik.cms.TestCerts;
import iaik.utils.Util;

/**
 * An archive of two files is written for a recipient by a signer with the package's encoding
 * classes (Archive, ArchiveFile, FileInfo, PemHeader, the file backed streams) and read back with
 * PemInputStream by the recipient, a user logged in from PKCS#12. The archive content is the
 * Archive directory, then each file's FileInfo and its data as an OCTET STRING.
 */
public class PemInputStreamTest {

    private static final byte[] FIRST = "The first file of the archive.\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Filled in setUp so the data is not all zero.
     */
    private static final byte[] SECOND = new byte[5000];

    private static TestCerts.Entity signer;
    private static TestCerts.Entity recipient;
    private static TestCerts.Entity commaRecipient;
    private static User user;
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("Archive CA");
        signer = TestCerts.entity("Archive Signer", ca);
        recipient = TestCerts.entity("Archive Recipient", ca);
        // the DER encoding of this issuer's name holds a comma
        commaRecipient = TestCerts.entity("Comma Recipient", TestCerts.ca("Example Issuing CA\\, Inc."));
        // The shared recipient login that read() decrypts with; it is logged out once, after all
        // the tests.
        user = TestCerts.login(recipient, ca, "Recipient-secret1".toCharArray());
        for (int i = 0; i < SECOND.length; i++) {
            // The cast wraps modulo 256; for example i = 40 gives 280, stored as 24.
            SECOND[i] = (byte) (i * 7);
        }
        dir = Files.createTempDirectory("archive").toFile();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        user.logout();
    }

    /** The archive: the header PemHeader writes, then the body; returns { archive, header length }. */
    static Object[] write(PemOptions options, boolean binaryLength) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        Archive archive = new Archive();
        FileInfo[] infos = new FileInfo[2];
        String[] names = { "first.txt", "second.bin" };
        for (int i = 0; i < 2; i++) {
            ArchiveFile entry = new ArchiveFile();
            entry.setName(names[i]);
            entry.setDescription("file " + i);
            entry.setCryptoOp(ArchiveFile.CRYPTO_OP_0);
            archive.addEntry(entry);
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), i == 0 ? FIRST : SECOND);
            infos[i] = new FileInfo();
            infos[i].setFile(f);
        }
        // Order of the content: the Archive directory, then for each file its FileInfo and its
        // data; assertFiles reads it back in the same order.
        content.write(DerCoder.encode(archive.toASN1Object()));
        for (int i = 0; i < 2; i++) {
            content.write(DerCoder.encode(infos[i].toASN1Object()));
            content.write(DerCoder.encode(new OCTET_STRING(i == 0 ? FIRST : SECOND)));
        }

        Signature sig = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        sig.initSign(signer.keys.getPrivate());
        // The signature covers the plain content, before compression and encryption, so the reader
        // can only check it after undoing both.
        sig.update(content.toByteArray());

        // The compressed form is always built but only used when the options ask for it.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        deflater.write(content.toByteArray());
        deflater.close();
        byte[] data = options.isCompressed() ? compressed.toByteArray() : content.toByteArray();

        KeyGenerator kg = KeyGenerator.getInstance("AES", "SunJCE");
        kg.init(options.getKeyLength());
        SecretKey key = kg.generateKey();
        Cipher cipher = options.getEncryptionAlgorithm().getCipherInstance();
        cipher.init(Cipher.ENCRYPT_MODE, key);
        data = cipher.doFinal(data);
        // Base64 is applied after encryption, to the ciphertext.
        if (options.isBase64Encoded()) {
            data = Util.Base64Encode(data);
        }
        LargeFileOptions large = new LargeFileOptions(0, 1, dir, "archive", null);
        FileBackedOutputStream body = new FileBackedOutputStream(large.getMemorySizeMB(),
            large.getStorageFileSizeMB(), large.getStorageDirectory(), large.getStorageFilePrefix(),
            large.getStorageFileSuffix());
        body.write(data);
        body.close();

        PemHeader header = new PemHeader(options);
        // This is the same cipher object that encrypted the body above.
        header.setCipher(cipher);
        header.setSecretKey(key);
        header.setEncryptionCertificate(signer.cert);
        header.setVerificationCertificate(signer.cert);
        header.setSignature(sig.sign());
        header.addRecipient(recipient.cert);
        // The second recipient is the one read by
        // aRecipientWhoseIssuerNameHasACommaReadsTheArchive.
        header.addRecipient(commaRecipient.cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int headerLength = header.write(out);
        byte[] headerBytes = out.toByteArray();
        // For text archives the header length counts characters without CR or LF, so it still
        // holds after line ends change; a three-line header with CRLF counts 6 fewer.
        if (!binaryLength) {
            headerLength = new String(headerBytes, StandardCharsets.US_ASCII).replaceAll("[\r\n]", "").length();
        }
        // The body follows the header directly in the same stream.
        out.write(new FileBackedInputStream(body).readAllBytes());
        return new Object[] { out.toByteArray(), headerLength };
    }

    static PemInputStream read(Object[] archive, boolean binaryLength) throws Exception {
        InputStream in = new ByteArrayInputStream((byte[]) archive[0]);
        // The same stream is passed twice, and the header length tells the reader where the body
        // starts.
        return new PemInputStream(new KeyAndCertificateSource(user), in, binaryLength, in, (Integer) archive[1]);
    }

    /** A key source that holds only the entity's decryption key. */
    static KeyAndCertificateSource keysOf(final TestCerts.Entity entity) {
        return new KeyAndCertificateSource() {
            public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber) {
                // Anything but this entity's issuer and serial number gets null, so only its own
                // recipient entry can be opened.
                return issuer.equals(entity.cert.getIssuerDN()) && serialNumber.equals(entity.cert.getSerialNumber())
                    ? entity.keys.getPrivate() : null;
            }
        };
    }

    static void assertFiles(PemInputStream in) throws Exception {
        Archive archive = new Archive();
        archive.decode(DerCoder.decode(in));
        ArchiveFile[] entries = archive.getEntries();
        assertEquals(2, entries.length);
        assertEquals("second.bin", entries[1].getName());
        byte[][] expected = { FIRST, SECOND };
        for (int i = 0; i < 2; i++) {
            new FileInfo().decode(DerCoder.decode(in));
            assertArrayEquals(expected[i], (byte[]) DerCoder.decode(in).getValue());
        }
        // -1 shows that nothing follows the second file.
        assertEquals(-1, in.read());
        in.close();
    }

    @Test
    public void theRecipientReadsBothFilesAndTheSignerIsVerified() throws Exception {
        PemOptions options = new PemOptions();
        options.setCompressed(true);
        PemInputStream in = read(write(options, true), true);

        assertEquals(signer.cert, in.getHeader().getVerificationCertificate());
        assertFiles(in);
        // Checked only after the whole stream was read, since the signature covers all the
        // content.
        assertTrue(in.isSignatureValid());
    }

    @Test
    public void closingTwiceKeepsTheSignatureValid() throws Exception {
        PemInputStream in = read(write(new PemOptions(), true), true);
        assertFiles(in);
        // assertFiles already closed the stream once; the second close must not change the result.
        in.close();
        assertTrue(in.isSignatureValid());
    }

    @Test
    public void aRecipientWhoseIssuerNameHasACommaReadsTheArchive() throws Exception {
        Object[] archive = write(new PemOptions(), true);
        InputStream in = new ByteArrayInputStream((byte[]) archive[0]);
        assertFiles(new PemInputStream(keysOf(commaRecipient), in, true, in, (Integer) archive[1]));
    }

    @Test
    public void aTextArchiveStillReadsAfterItsLineEndsChanged() throws Exception {
        PemOptions options = new PemOptions();
        options.setBase64Encoded(true);
        Object[] archive = write(options, false);
        // With binaryLength false, the header length counts no line ends, so turning CRLF into LF
        // does not move the start of the body.
        archive[0] = new String((byte[]) archive[0], StandardCharsets.US_ASCII).replace("\r\n", "\n")
            .getBytes(StandardCharsets.US_ASCII);

        PemInputStream in = read(archive, false);
        assertFiles(in);
        assertTrue(in.isSignatureValid());
    }

    @Test
    public void aCorruptedArchiveIsRefused() throws Exception {
        Object[] archive = write(new PemOptions(), true);
        byte[] bytes = (byte[]) archive[0];
        // The header length plus 40 lands inside the body; the read must still finish, and only
        // the signature shows the damage.
        bytes[(Integer) archive[1] + 40] ^= 1;

        PemInputStream in = read(archive, true);
        in.readAllBytes();
        in.close();
        assertFalse(in.isSignatureValid());
    }

    @Test
    public void anotherEntityIsNotARecipient() throws Exception {
        TestCerts.Entity other = TestCerts.entity("Someone Else", TestCerts.ca("Other CA"));
        Object[] archive = write(new PemOptions(), true);
        InputStream in = new ByteArrayInputStream((byte[]) archive[0]);
        try {
            new PemInputStream(keysOf(other), in, true, in, (Integer) archive[1]).read();
            fail("an entity that is not a recipient decrypted the archive");
        } catch (ArchiveException expected) {
            // Matched by substring, so the message may carry more text.
            assertTrue(expected.getMessage(), expected.getMessage().contains("not on recipient list"));
        }
    }
}
