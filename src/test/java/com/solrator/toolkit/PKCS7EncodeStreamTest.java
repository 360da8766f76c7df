package com.solrator.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceAlgorithmIdentifierConverter;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import com.solrator.toolkit.x509.TestPki;

import hosts.TimeStampAuthority;

import iaik.asn1.structures.Name;
import iaik.cms.TestCerts;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.x509.X509Certificate;

/**
 * PKCS7EncodeStream signs, encrypts, signs and encrypts, clear-signs and exports certificates
 * with the keys of a user logged in from PKCS#12 data (made with the JDK's KeyStore); the output
 * is read through iaik.pkcs.pkcs7 (with PKCS7Util finding the user's decryption key) and through
 * Bouncy Castle.
 */
public class PKCS7EncodeStreamTest {

    /**
     * The message is 52 ASCII bytes, so with a block size of 16 the content cannot fit in one
     * segment, and it spans several cipher blocks.
     */
    private static final byte[] MESSAGE = "A PKCS#7 message, long enough to span cipher blocks."
        .getBytes(StandardCharsets.US_ASCII);
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * These fields are shared by all tests: login fills them once, and logout ends the session
     * after the last test.
     */
    private static User user;
    private static X509Certificate userCert;
    private static PrivateKey userKey;
    private static TestCerts.Entity bob;

    @BeforeClass
    public static void login() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("PKCS7 Test CA");
        TestCerts.Entity alice = TestCerts.entity("Alice", ca);
        user = TestCerts.login(alice, ca, "Alice-secret1".toCharArray());
        userCert = user.getVerificationCertificate();
        // userKey comes straight from the key pair, not through the logged-in user, so the Bouncy
        // Castle checks do not depend on User.
        userKey = alice.keys.getPrivate();
        // bob is issued by a CA of his own, so his issuer differs from the user's.
        bob = TestCerts.entity("Bob", TestCerts.ca("Bob's CA"));
    }

    @AfterClass
    public static void logout() throws Exception {
        user.logout();
    }

    /** The keys of one entity, which uses one key pair to sign and to encrypt. */
    static KeyAndCertificateSource source(final TestCerts.Entity e, final TestCerts.Entity ca) {
        return new KeyAndCertificateSource() {
            public PrivateKey getSigningKey() {
                return e.keys.getPrivate();
            }

            public X509Certificate getVerificationCertificate() {
                return e.cert;
            }

            public X509Certificate getEncryptionCertificate() {
                return e.cert;
            }

            public X509Certificate[] getCertificateChain() {
                return new X509Certificate[] { ca.cert };
            }

            // A key is returned only when issuer and serial number both match the entity's
            // certificate; any other recipient gets null, not an exception.
            public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber) {
                return issuer.equals(e.cert.getIssuerDN()) && serialNumber.equals(e.cert.getSerialNumber())
                    ? e.keys.getPrivate() : null;
            }
        };
    }

    /** @param blockSize &gt; 0: the indefinite length (BER) form with content in such segments */
    static byte[] encode(int operation, int blockSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PKCS7EncodeStream p7 = new PKCS7EncodeStream(user, out, operation);
        p7.setBlockSize(blockSize);
        p7.write(MESSAGE);
        p7.close();
        return out.toByteArray();
    }

    static void assertBouncyCastleVerifies(CMSSignedData signed, X509Certificate signer) throws Exception {
        // Only the first signer is verified, against the given certificate rather than one found
        // in the message.
        SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
            new X509CertificateHolder(signer.getEncoded()))));
    }

    @Test
    public void signOnlyIsReadAndVerified() throws Exception {
        byte[] p7 = encode(PKCS7EncodeStream.SIGN_ONLY, 0);

        SignedDataStream signed = (SignedDataStream) new ContentInfoStream(new ByteArrayInputStream(p7))
            .getContent();
        assertArrayEquals(MESSAGE, signed.getInputStream().readAllBytes());
        assertEquals(userCert, signed.verify(0));

        CMSSignedData bc = new CMSSignedData(p7);
        assertBouncyCastleVerifies(bc, userCert);
        assertArrayEquals(MESSAGE, (byte[]) bc.getSignedContent().getContent());
    }

    @Test
    public void encryptOnlyIsDecryptedByTheRecipientAndRefusedToOthers() throws Exception {
        byte[] p7 = encode(PKCS7EncodeStream.ENCRYPT_ONLY, 0);

        EnvelopedDataStream enveloped = (EnvelopedDataStream) new ContentInfoStream(
            new ByteArrayInputStream(p7)).getContent();
        // key[0] is the private key and key[1] the Integer that setupCipher takes with it.
        Object[] key = PKCS7Util.getRecipientDecryptionKey(user, enveloped.getRecipientInfos());
        enveloped.setupCipher((PrivateKey) key[0], (Integer) key[1]);
        assertArrayEquals(MESSAGE, enveloped.getInputStream().readAllBytes());

        assertArrayEquals(MESSAGE, new CMSEnvelopedData(p7).getRecipientInfos().getRecipients().iterator()
            .next().getContent(new JceKeyTransEnvelopedRecipient(userKey).setProvider(BC)));

        try {
            // source(bob, bob) makes bob his own CA; the lookup must throw NotARecipientException
            // rather than return a key.
            PKCS7Util.getRecipientDecryptionKey(source(bob, bob), enveloped.getRecipientInfos());
            fail("Bob found a key for a message to the user");
        } catch (NotARecipientException expected) {
        }
    }

    @Test
    public void signAndEncryptIsDecryptedAndVerified() throws Exception {
        byte[] p7 = encode(PKCS7EncodeStream.SIGN_AND_ENCRYPT, 16);

        SignedAndEnvelopedDataStream sealed = (SignedAndEnvelopedDataStream) new ContentInfoStream(
            new ByteArrayInputStream(p7)).getContent();
        Object[] key = PKCS7Util.getRecipientDecryptionKey(user, sealed.getRecipientInfos());
        sealed.setupCipher((PrivateKey) key[0], (Integer) key[1]);
        assertArrayEquals(MESSAGE, sealed.getInputStream().readAllBytes());
        assertEquals(userCert, sealed.verify(0));

        CMSSignedData bc = openSignedAndEnveloped(p7, userKey);
        assertArrayEquals(MESSAGE, (byte[]) bc.getSignedContent().getContent());
        assertBouncyCastleVerifies(bc, userCert);
    }

    /**
     * Reads signed-and-enveloped-data with Bouncy Castle, which has no class for it: its
     * recipient infos and encrypted content make an EnvelopedData that Bouncy Castle decrypts; the
     * encrypted digests, decrypted with the content encryption key, make a SignedData of the
     * content that Bouncy Castle verifies.
     */
    static CMSSignedData openSignedAndEnveloped(byte[] p7, PrivateKey key) throws Exception {
        ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7));
        assertEquals("1.2.840.113549.1.7.4", ci.getContentType().getId());
        ASN1Sequence saed = ASN1Sequence.getInstance(ci.getContent());
        // The positions follow the PKCS #7 layout: 0 version, 1 recipient infos, 2 digest
        // algorithms, 3 encrypted content info, then optional tagged certificates and CRLs, then
        // the signer infos.
        ASN1Set recipients = ASN1Set.getInstance(saed.getObjectAt(1));
        EncryptedContentInfo eci = EncryptedContentInfo.getInstance(saed.getObjectAt(3));
        // The EnvelopedData is rebuilt from the recipients and the encrypted content only, with no
        // originator info and no unprotected attributes.
        byte[] content = new CMSEnvelopedData(new ContentInfo(CMSObjectIdentifiers.envelopedData,
            new EnvelopedData(null, recipients, eci, (ASN1Set) null))).getRecipientInfos().getRecipients()
            .iterator().next().getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(BC));

        // The content encryption key is unwrapped again by hand, because the encrypted digests
        // need it; only the first recipient info is used, so it must be the one for key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] cek = rsa.doFinal(KeyTransRecipientInfo.getInstance(recipients.getObjectAt(0))
            .getEncryptedKey().getOctets());
        String alg = eci.getContentEncryptionAlgorithm().getAlgorithm().getId();
        java.security.AlgorithmParameters params = new JceAlgorithmIdentifierConverter().setProvider(BC)
            .getAlgorithmParameters(eci.getContentEncryptionAlgorithm());
        // The digest cipher takes the content's algorithm and parameters, such as an IV, so it
        // starts from the same state as the content cipher.
        Cipher digestCipher = Cipher.getInstance(alg, BC);
        digestCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, alg), params);

        ASN1Encodable certificates = null;
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (int i = 4; i < saed.size(); i++) {
            // Tagged elements are the optional certificates [0] and CRLs [1]; only tag 0 is kept,
            // read as implicitly tagged, hence the false.
            if (saed.getObjectAt(i) instanceof ASN1TaggedObject) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) saed.getObjectAt(i);
                if (tagged.getTagNo() == 0) {
                    certificates = ASN1Set.getInstance(tagged, false);
                }
                continue;
            }
            for (ASN1Encodable s : ASN1Set.getInstance(saed.getObjectAt(i))) {
                SignerInfo si = SignerInfo.getInstance(s);
                // doFinal returns the cipher to its initialized state, so every encrypted digest
                // is decrypted with the same key and parameters.
                signers.add(new SignerInfo(si.getSID(), si.getDigestAlgorithm(),
                    si.getAuthenticatedAttributes(), si.getDigestEncryptionAlgorithm(), new DEROctetString(
                        digestCipher.doFinal(si.getEncryptedDigest().getOctets())),
                    si.getUnauthenticatedAttributes()));
            }
        }
        // The decrypted content is attached as plain data, so Bouncy Castle verifies the
        // signatures over those bytes; no CRLs are passed.
        SignedData sd = new SignedData(ASN1Set.getInstance(saed.getObjectAt(2)), new ContentInfo(
            CMSObjectIdentifiers.data, new DEROctetString(content)), (ASN1Set) certificates, null,
            new DERSet(signers));
        return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, sd));
    }

    /**
     * The timeout turns a write that blocks on the full pipe into a failed test instead of a hung
     * run.
     */
    @Test(timeout = 10000)
    public void aWriteToAFullPipeReportsTheFailureOfItsReader() throws Exception {
        PKCS7EncodeStream.ConsumerInputStream pipe = new PKCS7EncodeStream(user, new ByteArrayOutputStream(),
            PKCS7EncodeStream.SIGN_ONLY).new ConsumerInputStream(2);
        IOException failure = new IOException("destination full");
        pipe.write('a');
        // what the worker does when it fails
        pipe.close();
        // The exception is set after close; the following write must throw that same exception
        // object instead of blocking or raising a new one.
        pipe.setException(failure);
        try {
            pipe.write('b');
            fail("a write to a full pipe went through after its reader failed");
        } catch (IOException expected) {
            assertSame(failure, expected);
        }
    }

    @Test
    public void clearSignAndCertificateExportAreReadByBouncyCastle() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // With two streams the data goes unchanged to one and the detached signature to the other,
        // as the checks below show.
        PKCS7EncodeStream p7 = new PKCS7EncodeStream(user, data, signature);
        p7.write(MESSAGE);
        p7.close();
        assertArrayEquals(MESSAGE, data.toByteArray());
        assertBouncyCastleVerifies(new CMSSignedData(new CMSProcessableByteArray(MESSAGE),
            signature.toByteArray()), userCert);

        CMSSignedData certs = new CMSSignedData(encode(PKCS7EncodeStream.EXPORT_CERTIFICATES, 0));
        List<BigInteger> serials = new ArrayList<>();
        for (Object c : certs.getCertificates().getMatches(null)) {
            serials.add(((X509CertificateHolder) c).getSerialNumber());
        }
        assertTrue(serials.contains(userCert.getSerialNumber()));
        assertTrue(serials.contains(user.getCaCertificate().getSerialNumber()));
        assertEquals(0, certs.getSignerInfos().size());
    }

    @Test
    public void signatureGetsATimeStampFromTheAuthority() throws Exception {
        TestPki root = TestPki.root("CN=TSA Root,O=Example");
        TestPki.Options o = new TestPki.Options();
        o.purpose = KeyPurposeId.id_kp_timeStamping;
        TestPki tsaCert = root.issue("CN=Test TSA,O=Example", o);
        TimeStampAuthority tsa = new TimeStampAuthority(tsaCert.cert, tsaCert.key);
        tsa.start(0);
        // stop runs in finally, so a failed assertion does not leave the authority running.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PKCS7EncodeStream p7 = new PKCS7EncodeStream(user, out, PKCS7EncodeStream.SIGN_ONLY);
            p7.requestTimeStamp(new TimeStampClient(new URL(tsa.getURL())));
            p7.write(MESSAGE);
            p7.close();

            CMSSignedData bc = new CMSSignedData(out.toByteArray());
            assertBouncyCastleVerifies(bc, userCert);
            SignerInformation signer = bc.getSignerInfos().getSigners().iterator().next();
            TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
            // The token's message imprint must be the SHA-256 digest of the signature value, not
            // of the message.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        } finally {
            tsa.stop();
        }
    }
}
