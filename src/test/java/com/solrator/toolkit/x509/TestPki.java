package com.solrator.toolkit.x509;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import iaik.x509.X509Certificate;

/**
 * A test CA made with Bouncy Castle: EC P-256 keys, certificates and CRLs, the certificates as
 * the toolkit's X509Certificate.
 */
public final class TestPki {

  /**
   * Seeded from the clock so serials differ between runs, and incremented atomically so no serial
   * repeats within a run.
   */
  private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
  /**
   * 24 * 3600 * 1000 = 86,400,000 ms, computed as long so that 365 * DAY (31,536,000,000) does not
   * overflow int.
   */
  public static final long DAY = 24L * 3600 * 1000;

  public final X509Certificate cert;
  public final PrivateKey key;

  private TestPki(X509Certificate cert, PrivateKey key) {
    this.cert = cert;
    this.key = key;
  }

  public static KeyPair keyPair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    return g.generateKeyPair();
  }

  /** A self-signed root CA valid from yesterday for a year. */
  public static TestPki root(String dn) throws Exception {
    KeyPair kp = keyPair();
    // Issuer and subject are the same name and the key signs itself; the null issuer certificate
    // leaves out the authority key identifier.
    return new TestPki(build(name(dn), kp.getPrivate(), name(dn), kp, null,
        new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY),
        true, null, null, null, null, false), kp.getPrivate());
  }

  /** What an issued certificate has besides subject and validity; null leaves a part out. */
  public static final class Options {
    public boolean ca;
    public String crlUrl;
    public String ocspUrl;
    public String caIssuersUrl;
    public KeyPurposeId purpose;
    /** An extension of an OID no one registered, added as critical. */
    public boolean unknownCritical;
    /**
     * Defaults: valid from a day before this Options was created until 30 days after.
     */
    public Date notBefore = new Date(System.currentTimeMillis() - DAY);
    public Date notAfter = new Date(System.currentTimeMillis() + 30 * DAY);
  }

  public TestPki issue(String dn, Options o) throws Exception {
    KeyPair kp = keyPair();
    // The issuer name comes from this CA's encoded certificate, so it matches its subject byte for
    // byte.
    X509CertificateHolder issuer = new X509CertificateHolder(cert.getEncoded());
    return new TestPki(build(issuer.getSubject(), key, name(dn), kp, issuer, o.notBefore,
        o.notAfter, o.ca, o.crlUrl, o.ocspUrl, o.caIssuersUrl, o.purpose, o.unknownCritical), kp.getPrivate());
  }

  /** A certificate that names this CA as issuer but is signed with another key. */
  public TestPki forge(String dn, Options o) throws Exception {
    KeyPair other = keyPair();
    KeyPair kp = keyPair();
    // Signed by a fresh key no certificate holds; with no issuer certificate there is no authority
    // key identifier, so the issuer is matched by name only.
    return new TestPki(build(new X509CertificateHolder(cert.getEncoded()).getSubject(), other.getPrivate(),
        name(dn), kp, null, o.notBefore, o.notAfter, false, null, null, o.caIssuersUrl, null, false),
        kp.getPrivate());
  }

  /** A CRL of this CA, valid for an hour, that lists the given serial numbers. */
  public byte[] crl(BigInteger... revoked) throws Exception {
    Date now = new Date();
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X509CertificateHolder(cert.getEncoded()).getSubject(),
        new Date(now.getTime() - 60000));
    b.setNextUpdate(new Date(now.getTime() + 3600 * 1000));
    for (BigInteger serial : revoked) {
      b.addCRLEntry(serial, new Date(now.getTime() - 60000), CRLReason.keyCompromise);
    }
    // Every CRL carries the same CRL number, 1.
    b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.ONE));
    return b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key)).getEncoded();
  }

  /** The name of an RFC 4514 string, most significant RDN first in the encoding. */
  private static X500Name name(String dn) {
    return X500Name.getInstance(new X500Principal(dn).getEncoded());
  }

  private static X509Certificate build(X500Name issuer, PrivateKey signer, X500Name subject, KeyPair kp,
      X509CertificateHolder issuerCert, Date from, Date to, boolean ca, String crlUrl, String ocspUrl,
      String caIssuersUrl, KeyPurposeId purpose, boolean unknownCritical) throws Exception {
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
        from, to, subject, kp.getPublic());
    // Every certificate gets a subject key identifier, so an issuer can be matched by key as well
    // as by name.
    b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(kp.getPublic()));
    if (issuerCert != null) {
      b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerCert));
    }
    if (ca) {
      // CA certificates get critical basicConstraints with no path length and may sign
      // certificates and CRLs; all others only get digitalSignature.
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
      b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    } else {
      b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
    }
    if (crlUrl != null) {
      GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
      b.addExtension(Extension.cRLDistributionPoints, false,
          new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
    }
    if (ocspUrl != null || caIssuersUrl != null) {
      java.util.List<AccessDescription> ads = new java.util.ArrayList<>();
      if (ocspUrl != null) {
        ads.add(new AccessDescription(AccessDescription.id_ad_ocsp,
            new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
      }
      if (caIssuersUrl != null) {
        ads.add(new AccessDescription(AccessDescription.id_ad_caIssuers,
            new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl)));
      }
      b.addExtension(Extension.authorityInfoAccess, false,
          new AuthorityInformationAccess(ads.toArray(new AccessDescription[0])));
    }
    if (purpose != null) {
      // When set, the extended key usage is marked critical.
      b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
    }
    if (unknownCritical) {
      // Critical with a NULL value; a verifier that does not know this OID has to refuse the
      // certificate.
      b.addExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier("2.25.1.2.3"), true, org.bouncycastle.asn1.DERNull.INSTANCE);
    }
    byte[] der = b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)).getEncoded();
    // Re-parsed from the DER into the toolkit's certificate class.
    return new X509Certificate(der);
  }
}
