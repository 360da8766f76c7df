package com.solrator.toolkit.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.ContentInfo;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.TestCerts;

/**
 * With the toolkit's CMS provider installed, CMS signatures are made and verified with the
 * Signature objects it hands out.
 */
public class EntrustProviderTest {

    @Test
    public void signedDataMadeAndVerifiedThroughTheProvider() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("Provider Test CA");
        TestCerts.Entity signer = TestCerts.entity("Signer", ca);
        // The provider is set globally; the finally clears it so later tests do not run through
        // it.
        SecurityProvider.setSecurityProvider(new EntrustProvider());
        try {
            // IMPLICIT puts the content inside the message, since both verifiers below get only
            // the encoding.
            SignedDataStream signed = new SignedDataStream(new ByteArrayInputStream(
                "signed".getBytes(StandardCharsets.US_ASCII)), SignedDataStream.IMPLICIT);
            signed.setCertificates(new java.security.cert.Certificate[] { signer.cert });
            // no signed attributes: the provider signs the DigestInfo of the content digest
            signed.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(signer.cert), AlgorithmID.sha256,
                signer.keys.getPrivate()));
            byte[] encoded = DerCoder.encode(new ContentInfoStream(signed).toASN1Object());

            // Bouncy Castle verifies it independently, so the signature is checked outside the
            // toolkit's own code.
            assertTrue(new CMSSignedData(encoded).getSignerInfos().getSigners().iterator().next().verify(
                new JcaSimpleSignerInfoVerifierBuilder().build(
                    new X509CertificateHolder(signer.cert.getEncoded()))));
            SignedData read = (SignedData) new ContentInfo(new ByteArrayInputStream(encoded)).getContent();
            // verify(0) checks the first signer and hands back its certificate.
            assertEquals(signer.cert, read.verify(0));
        } finally {
            SecurityProvider.setSecurityProvider(null);
        }
    }
}
