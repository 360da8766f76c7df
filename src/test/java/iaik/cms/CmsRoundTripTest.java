package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrator.toolkit.security.provider.TestProviders;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

/**
 * CMS SignedData and EnvelopedData (RSA key transport) written by iaik.cms are read by Bouncy
 * Castle and by iaik.cms, and Bouncy Castle's are read by iaik.cms.
 */
public class CmsRoundTripTest {

    private static final byte[] MESSAGE = "A CMS message.".getBytes(StandardCharsets.US_ASCII);

    private static TestCerts.Entity ca;
    private static TestCerts.Entity alice;

    @BeforeClass
    public static void keys() throws Exception {
        TestCerts.providers();
        ca = TestCerts.ca("CMS Test CA");
        alice = TestCerts.entity("Alice", ca);
    }

    @Test
    public void signedDataIsReadByBouncyCastleAndByContentInfo() throws Exception {
        SignedDataStream signed = new SignedDataStream(new ByteArrayInputStream(MESSAGE),
            SignedDataStream.IMPLICIT);
        signed.setCertificates(new Certificate[] { alice.cert, ca.cert });
        SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha256,
            alice.keys.getPrivate());
        signer.setSignedAttributes(new Attribute[] {
            new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.cms_data }) });
        signed.addSignerInfo(signer);
        byte[] encoded = DerCoder.encode(new ContentInfoStream(signed).toASN1Object());

        CMSSignedData bc = new CMSSignedData(encoded);
        SignerInformation bcSigner = bc.getSignerInfos().getSigners().iterator().next();
        assertTrue(bcSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
            new X509CertificateHolder(alice.cert.getEncoded()))));
        assertArrayEquals(MESSAGE, (byte[]) bc.getSignedContent().getContent());
        assertEquals(2, bc.getCertificates().getMatches(null).size());

        SignedData read = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
        assertEquals(alice.cert, read.verify(0));
        assertArrayEquals(MESSAGE, read.getContent());
    }

    @Test
    public void bouncyCastleSignedDataIsVerifiedAndAlteredContentRejected() throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
            .build()).build(new JcaContentSignerBuilder("SHA256withRSA").build(alice.keys.getPrivate()),
                new X509CertificateHolder(alice.cert.getEncoded())));
        gen.addCertificates(new JcaCertStore(Collections.singletonList(
            new X509CertificateHolder(alice.cert.getEncoded()))));
        byte[] encoded = gen.generate(new CMSProcessableByteArray(MESSAGE), true).getEncoded();

        SignedDataStream read = readSignedData(encoded);
        assertArrayEquals(MESSAGE, read.getInputStream().readAllBytes());
        assertEquals(alice.cert, read.verify(0));
        // Bouncy Castle writes the indefinite length form; the in-memory SignedData reads it too
        assertEquals(alice.cert, ((SignedData) new ContentInfo(new ByteArrayInputStream(encoded))
            .getContent()).verify(0));

        String text = new String(encoded, StandardCharsets.ISO_8859_1);
        byte[] altered = encoded.clone();
        altered[text.indexOf("CMS message")] ^= 1;
        SignedDataStream tampered = readSignedData(altered);
        tampered.getInputStream().readAllBytes();
        try {
            tampered.verify(0);
            fail("altered content verified");
        } catch (SignatureException expected) {
        }
    }

    /** Reads the SignedData of a ContentInfo with the streaming decoder. */
    private static SignedDataStream readSignedData(byte[] contentInfo) throws Exception {
        DerInputStream seq = new DerInputStream(new ByteArrayInputStream(contentInfo)).readSequence();
        assertEquals(ObjectID.cms_signedData, seq.readObjectID());
        return new SignedDataStream(seq.readContextSpecific());
    }

    @Test
    public void envelopedDataForAnRsaRecipientRoundTripsWithBouncyCastle() throws Exception {
        EnvelopedDataStream enveloped = new EnvelopedDataStream(new ByteArrayInputStream(MESSAGE),
            AlgorithmID.aes_128_CBC);
        enveloped.addRecipientInfo(new KeyTransRecipientInfo(alice.cert, AlgorithmID.rsaEncryption));
        byte[] encoded = DerCoder.encode(new ContentInfoStream(enveloped).toASN1Object());
        assertArrayEquals(MESSAGE, new CMSEnvelopedData(encoded).getRecipientInfos().getRecipients()
            .iterator().next().getContent(new JceKeyTransEnvelopedRecipient(alice.keys.getPrivate())));

        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
            new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                new X509CertificateHolder(alice.cert.getEncoded()))));
        byte[] bc = gen.generate(new CMSProcessableByteArray(MESSAGE),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        EnvelopedData read = (EnvelopedData) new ContentInfo(new ByteArrayInputStream(bc)).getContent();
        read.setupCipher(alice.keys.getPrivate(), alice.cert);
        assertArrayEquals(MESSAGE, read.getContent());
    }

    @Test
    public void envelopedDataForTwoEcRecipientsInOneKeyAgreeRecipientInfoRoundTrips() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair[] recipients = { gen.generateKeyPair(), gen.generateKeyPair() };
        EnvelopedData enveloped = new EnvelopedData(MESSAGE, AlgorithmID.aes_128_CBC);
        KeyAgreeRecipientInfo info = new KeyAgreeRecipientInfo(
            AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme, AlgorithmID.aes_128_wrap, 128);
        info.addRecipient(new IssuerAndSerialNumber(alice.cert), recipients[0].getPublic());
        info.addRecipient(new IssuerAndSerialNumber(ca.cert), recipients[1].getPublic());
        enveloped.addRecipientInfo(info);
        byte[] encoded = new ContentInfo(enveloped).toByteArray();

        for (KeyPair recipient : recipients) {
            EnvelopedData read = (EnvelopedData) new ContentInfo(new ByteArrayInputStream(encoded))
                .getContent();
            read.setupCipher(recipient.getPrivate(), 0);
            assertArrayEquals(MESSAGE, read.getContent());
        }
    }

    @Test
    public void inMemoryAuthenticatedDataRoundTripsItsContentAndMac() throws Exception {
        AlgorithmID hmacSHA256 = new AlgorithmID("1.2.840.113549.2.9", "hmacWithSHA256", "HmacSHA256");
        AuthenticatedData authenticated = new AuthenticatedData(ObjectID.cms_data, MESSAGE, hmacSHA256,
            0, null, AuthenticatedData.IMPLICIT);
        authenticated.addRecipientInfo(new KeyTransRecipientInfo(alice.cert, AlgorithmID.rsaEncryption));
        byte[] encoded = new ContentInfo(authenticated).toByteArray();

        AuthenticatedData read = readAuthenticatedData(encoded);
        assertArrayEquals(MESSAGE, read.getContent());
        assertTrue(read.verifyMac());

        String text = new String(encoded, StandardCharsets.ISO_8859_1);
        byte[] altered = encoded.clone();
        altered[text.indexOf("CMS message")] ^= 1;
        assertFalse(readAuthenticatedData(altered).verifyMac());
    }

    @Test
    public void inMemoryAuthenticatedDataWithAGivenMacKeyCoversItsContent() throws Exception {
        AlgorithmID hmacSHA256 = new AlgorithmID("1.2.840.113549.2.9", "hmacWithSHA256", "HmacSHA256");
        AuthenticatedData authenticated = new AuthenticatedData(ObjectID.cms_data, MESSAGE, hmacSHA256,
            "a MAC key of 32 bytes in length.".getBytes(StandardCharsets.US_ASCII), null,
            AuthenticatedData.IMPLICIT);
        authenticated.addRecipientInfo(new KeyTransRecipientInfo(alice.cert, AlgorithmID.rsaEncryption));
        assertTrue(readAuthenticatedData(new ContentInfo(authenticated).toByteArray()).verifyMac());
    }

    @Test
    public void detachedInMemorySignedDataIsVerifiedWithItsContentGivenLater() throws Exception {
        SignedData signed = new SignedData(MESSAGE, SignedData.EXPLICIT);
        signed.setCertificates(new Certificate[] { alice.cert });
        signed.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha256,
            alice.keys.getPrivate()));
        byte[] encoded = new ContentInfo(signed).toByteArray();

        SignedData read = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
        read.setInputStream(new ByteArrayInputStream(MESSAGE));
        assertEquals(alice.cert, read.verify(0));
    }

    @Test
    public void signerInfoSignedByAGivenProviderWithoutSignedAttributesVerifies() throws Exception {
        SignedData signed = new SignedData(MESSAGE, SignedData.IMPLICIT);
        signed.setCertificates(new Certificate[] { alice.cert });
        signed.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha256,
            AlgorithmID.sha256WithRSAEncryption, alice.keys.getPrivate(), TestProviders.entrust()));
        byte[] encoded = new ContentInfo(signed).toByteArray();

        SignedData read = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
        assertEquals(alice.cert, read.verify(0));
    }

    /** Reads the AuthenticatedData of a ContentInfo and sets up its MAC with Alice's key. */
    private static AuthenticatedData readAuthenticatedData(byte[] contentInfo) throws Exception {
        AuthenticatedData read = (AuthenticatedData) new ContentInfo(new ByteArrayInputStream(contentInfo))
            .getContent();
        read.setupMac(alice.keys.getPrivate(), 0);
        return read;
    }
}
