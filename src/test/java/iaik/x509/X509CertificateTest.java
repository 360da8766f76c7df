package iaik.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A CA and an end-entity certificate and a CRL, made here with Bouncy Castle, read through
 * iaik.x509.
 */
public class X509CertificateTest {

  private static final long DAY = 24L * 3600 * 1000;
  private static KeyPair caKeys;
  private static byte[] caDer;
  private static byte[] eeDer;
  private static byte[] eeKeyId;
  private static final BigInteger EE_SERIAL = BigInteger.valueOf(4711);

  @BeforeClass
  public static void makeCertificates() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    caKeys = kpg.generateKeyPair();
    KeyPair eeKeys = kpg.generateKeyPair();
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    Date from = new Date(System.currentTimeMillis() - DAY);
    Date to = new Date(System.currentTimeMillis() + 30 * DAY);
    X500Name ca = new X500Name("CN=Test CA,O=Test");
    caDer = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, from, to, ca, caKeys.getPublic())
        .addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(1))
        .addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
            org.bouncycastle.asn1.x509.KeyUsage.keyCertSign | org.bouncycastle.asn1.x509.KeyUsage.cRLSign))
        .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(caKeys.getPublic()))
        .build(signer).getEncoded();
    eeKeyId = utils.createSubjectKeyIdentifier(eeKeys.getPublic()).getKeyIdentifier();
    eeDer = new JcaX509v3CertificateBuilder(ca, EE_SERIAL, from, to, new X500Name("CN=Alice,O=Test"), eeKeys.getPublic())
        .addExtension(Extension.basicConstraints, false, new org.bouncycastle.asn1.x509.BasicConstraints(false))
        .addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
            org.bouncycastle.asn1.x509.KeyUsage.digitalSignature | org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment))
        .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(eeKeys.getPublic()))
        .addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caKeys.getPublic()))
        .build(signer).getEncoded();
  }

  @Test
  public void chainParsesAndVerifies() throws Exception {
    X509Certificate ca = new X509Certificate(caDer);
    X509Certificate ee = new X509Certificate(eeDer);
    assertTrue(ca.isSelfSigned());
    ca.verify();
    ee.verify(ca.getPublicKey());
    assertEquals(EE_SERIAL, ee.getSerialNumber());
    assertEquals(ca.getSubjectDN(), ee.getIssuerDN());
    assertTrue(X509Certificate.isIssuer(ca, ee));
    assertArrayEquals(eeDer, ee.getEncoded());
  }

  @Test
  public void extensionsReadBack() throws Exception {
    X509Certificate ca = new X509Certificate(caDer);
    X509Certificate ee = new X509Certificate(eeDer);

    KeyUsage eeUsage = ee.getKeyUsageExtension();
    assertTrue(eeUsage.isCritical());
    assertTrue(eeUsage.isSet(KeyUsage.digitalSignature));
    assertTrue(eeUsage.isSet(KeyUsage.keyEncipherment));
    assertFalse(eeUsage.isSet(KeyUsage.keyCertSign));
    java.security.cert.X509Certificate jdkEe = (java.security.cert.X509Certificate)
        java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(eeDer));
    assertArrayEquals(jdkEe.getKeyUsage(), ee.getKeyUsage());

    BasicConstraints caConstraints = (BasicConstraints) ca.getExtension(BasicConstraints.oid);
    assertTrue(caConstraints.ca());
    assertEquals(1, caConstraints.getPathLenConstraint());
    assertEquals(1, ca.getBasicConstraints());
    assertFalse(((BasicConstraints) ee.getExtension(BasicConstraints.oid)).ca());
    assertTrue(X509Certificate.isCertIssuingCaCert(ca, false));
    assertFalse(X509Certificate.isCertIssuingCaCert(ee, false));

    SubjectKeyIdentifier ski = (SubjectKeyIdentifier) ee.getExtension(SubjectKeyIdentifier.oid);
    assertArrayEquals(eeKeyId, ski.get());
    assertArrayEquals(eeKeyId, new SubjectKeyIdentifier(ee.getPublicKey()).get());
  }

  @Test
  public void tamperedCertificateFailsVerify() throws Exception {
    byte[] bad = eeDer.clone();
    // change one letter of the subject name "Alice" inside the signed part
    int at = new String(bad, "ISO-8859-1").indexOf("Alice");
    bad[at] = 'M';
    X509Certificate ee = new X509Certificate(bad);
    assertTrue(ee.getSubjectDN().getRFC2253String().contains("CN=Mlice"));
    try {
      ee.verify(new X509Certificate(caDer).getPublicKey());
      fail("tampered certificate verified");
    } catch (SignatureException expected) {
      // the signature no longer covers the content
    }
  }

  @Test
  public void crlListsRevokedSerial() throws Exception {
    Date now = new Date();
    X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA,O=Test"), now);
    builder.setNextUpdate(new Date(now.getTime() + DAY));
    builder.addCRLEntry(EE_SERIAL, now, CRLReason.keyCompromise);
    builder.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.valueOf(7)));
    byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();

    X509CRL crl = new X509CRL(der);
    crl.verify(new X509Certificate(caDer).getPublicKey());
    assertEquals(new X509Certificate(caDer).getSubjectDN(), crl.getIssuerDN());
    RevokedCertificate entry = crl.containsCertificate(new X509Certificate(eeDer));
    assertNotNull(entry);
    assertEquals(EE_SERIAL, entry.getSerialNumber());
    assertEquals(ReasonCode.keyCompromise, entry.getReasonCode().getReasonCode());
    assertNull(crl.getRevokedCertificate(BigInteger.ONE));
    // the project's own CRLNumber extension class is found for its OID
    assertEquals(BigInteger.valueOf(7), ((CRLNumber) crl.getExtension(CRLNumber.oid)).getCRLNumber());
  }
}
