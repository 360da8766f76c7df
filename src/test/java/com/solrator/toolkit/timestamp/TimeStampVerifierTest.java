package com.solrator.toolkit.timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.asn1.tsp.CMSTimeStampToken;
import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TSTInfo;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.TestPki;
import com.solrator.toolkit.x509.testlets.ExtendedKeyUsageCertTestlet;

import hosts.TimeStampAuthority;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Assume;
import org.junit.Test;

public class TimeStampVerifierTest {

  @Test
  public void tokenFromTsaVerifiesOnlyForItsData() throws Exception {
    // the token is parsed by CMSTimeStampToken, which needs the CMS classes (iaik.cms)
    Assume.assumeTrue(present("com.solrator.toolkit.asn1.tsp.CMSTimeStampToken"));
    TestPki root = TestPki.root("CN=TSA Root,O=Example,C=US");
    TestPki.Options o = new TestPki.Options();
    o.purpose = KeyPurposeId.id_kp_timeStamping;
    TestPki tsaCert = root.issue("CN=Test TSA,O=Example,C=US", o);
    TimeStampAuthority tsa = new TimeStampAuthority(tsaCert.cert, tsaCert.key);
    tsa.start(0);
    try {
      byte[] data = "the data stamped".getBytes(StandardCharsets.UTF_8);
      TimeStampToken token = new TimeStampClient(new URL(tsa.getURL())).requestTimeStampToken(data);
      CertVerifier certVerifier = new CertVerifier(root.cert, null, null);
      // RFC 3161 makes the TSA's extended key usage critical; the tester must accept the purpose
      certVerifier.getExtensionTester().setCertTestlet(ExtendedKeyUsage.oid,
          new ExtendedKeyUsageCertTestlet(new ObjectID[] { ExtendedKeyUsage.timeStamping }, false));
      TimeStampVerifier verifier = new TimeStampVerifier(certVerifier);
      assertEquals(tsaCert.cert, verifier.verify(data, token));
      try {
        verifier.verify("other data".getBytes(StandardCharsets.UTF_8), token);
        fail("the token verified for other data");
      } catch (TimeStampException expected) {
      }
      // the signed content altered to stamp other data, the authority's signature left as it was
      byte[] other = "other data".getBytes(StandardCharsets.UTF_8);
      MessageImprint imprint = new MessageImprint(token.getTstInfo().getMessageImprint().getHashAlgorithm());
      imprint.calculateHashedMessage(other);
      String der = new String(DerCoder.encode(((CMSTimeStampToken) token).toASN1Object()), StandardCharsets.ISO_8859_1);
      String hash = new String(token.getTstInfo().getMessageImprint().getHashedMessage(), StandardCharsets.ISO_8859_1);
      TimeStampToken altered = new CMSTimeStampToken(DerCoder.decode(der.replace(hash,
          new String(imprint.getHashedMessage(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1)));
      try {
        verifier.verify(other, altered);
        fail("a token whose signed content was altered verified");
      } catch (TimeStampException expected) {
      }
    } finally {
      tsa.stop();
    }
  }

  @Test
  public void tokenSignedWithTheDefaultDigestIsSha256AndVerifies() throws Exception {
    TestPki tsa = TestPki.root("CN=Test TSA,O=Example,C=US");
    SignerInformation signer = signAndVerify(new CMSTimeStampToken(tstInfo(), tsa.cert, tsa.key), tsa);
    assertEquals(AlgorithmID.sha256.getAlgorithm().getID(), signer.getDigestAlgOID());
  }

  @Test
  public void tokenSignedByAnEcKeyWithSha384IsLabelledEcdsaWithSha384() throws Exception {
    TestPki tsa = TestPki.root("CN=Test TSA,O=Example,C=US");
    SignerInformation signer = signAndVerify(
        new CMSTimeStampToken(tstInfo(), tsa.cert, tsa.key, AlgorithmID.sha384, true, true), tsa);
    assertEquals(AlgorithmID.ecdsa_with_Sha384.getAlgorithm().getID(), signer.getEncryptionAlgOID());
  }

  private static TSTInfo tstInfo() throws Exception {
    MessageImprint imprint = new MessageImprint(AlgorithmID.sha256);
    imprint.calculateHashedMessage("the data stamped".getBytes(StandardCharsets.UTF_8));
    return new TSTInfo(new ObjectID("1.2.3.4"), imprint, BigInteger.ONE, new Date());
  }

  /** Verifies the token's encoding with CMSTimeStampToken and with Bouncy Castle; returns its signer. */
  private static SignerInformation signAndVerify(CMSTimeStampToken token, TestPki tsa) throws Exception {
    byte[] der = DerCoder.encode(token.toASN1Object());
    TimeStampToken.newInstance(DerCoder.decode(der)).verifySignature(tsa.cert);
    SignerInformation signer = new CMSSignedData(der).getSignerInfos().getSigners().iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
        new X509CertificateHolder(tsa.cert.getEncoded()))));
    return signer;
  }

  private static boolean present(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
