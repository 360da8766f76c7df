package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.extensions.CertificateIssuer;
import com.solrator.toolkit.x509.extensions.DeltaCRLIndicator;
import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.HoldInstructionCode;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;
import com.solrator.toolkit.x509.extensions.InvalidityDate;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;

import iaik.asn1.ObjectID;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs the testlets over the extensions of a certificate chain or a CRL. Each extension is handed
 * to the testlet registered for its OID; a critical extension that no testlet handles makes the
 * certificate or CRL invalid (RFC 5280, 4.2 and 5.2).
 */
public class ExtensionTester {
  static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.x509.testlets.ExtensionTester", "ExtensionTester");

  static {
    // the testlets cast the extensions to these classes, so they are parsed as such
    X509Extensions.register(InhibitAnyPolicy.oid, InhibitAnyPolicy.class);
    X509Extensions.register(OldBasicConstraints.oid, OldBasicConstraints.class);
  }

  private ValidationInfo validationInfo;
  /**
   * Keyed by extension OID. An OID absent from a map is not understood in that context, so a
   * critical extension with it fails the test. FreshestCRL and AuthorityInfoAccess sit in both the
   * certificate and the CRL map, each with its own testlet.
   */
  private Hashtable<ObjectID, CertTestlet> certTestlets = new Hashtable<ObjectID, CertTestlet>();
  private Hashtable<ObjectID, CRLTestlet> crlTestlets = new Hashtable<ObjectID, CRLTestlet>();
  private Hashtable<ObjectID, CRLEntryTestlet> crlEntryTestlets = new Hashtable<ObjectID, CRLEntryTestlet>();

  /**
   * Creates a tester with the testlets for the extensions the toolkit processes; extensions that
   * need no check beyond being understood get the null testlets.
   */
  public ExtensionTester(ValidationInfo validationInfo) {
    this.validationInfo = validationInfo;

    certTestlets.put(BasicConstraints.oid, new BasicConstraintsCertTestlet());
    certTestlets.put(KeyUsage.oid, new KeyUsageCertTestlet());
    certTestlets.put(ExtendedKeyUsage.oid, new ExtendedKeyUsageCertTestlet());
    certTestlets.put(SubjectAltName.oid, new SubjectAltNameCertTestlet());
    certTestlets.put(InhibitAnyPolicy.oid, new InhibitAnyPolicyCertTestlet());
    certTestlets.put(OldBasicConstraints.oid, new OldBasicConstraintsCertTestlet());
    // The null testlets only mark these OIDs as understood, so a critical one does not fail. A put
    // for an OID already present replaces its testlet.
    ObjectID[] understood = { AuthorityKeyIdentifier.oid, SubjectKeyIdentifier.oid,
        CRLDistributionPoints.oid, AuthorityInfoAccess.oid, SubjectInfoAccess.oid,
        CertificatePolicies.oid, PrivateKeyUsagePeriod.oid, FreshestCRL.oid, NameConstraints.oid,
        EntrustVersInfo.oid, KeyAttributes.oid, OldAuthorityKeyIdentifier.oid,
        OldCRLDistributionPoints.oid, PKCS12ExportPermission.oid };
    for (int i = 0; i < understood.length; i++)
      certTestlets.put(understood[i], new NullCertTestlet());

    crlTestlets.put(AuthorityKeyIdentifier.oid, new AuthorityKeyIdentifierCRLTestlet());
    crlTestlets.put(IssuingDistributionPoint.oid, new IssuingDistributionPointCRLTestlet());
    ObjectID[] understoodCrl = { CRLNumber.oid, DeltaCRLIndicator.oid, FreshestCRL.oid,
        AuthorityInfoAccess.oid };
    for (int i = 0; i < understoodCrl.length; i++)
      crlTestlets.put(understoodCrl[i], new NullCRLTestlet());

    crlEntryTestlets.put(CertificateIssuer.oid, new CertificateIssuerCRLEntryTestlet());
    ObjectID[] understoodEntry = { ReasonCode.oid, InvalidityDate.oid, HoldInstructionCode.oid };
    for (int i = 0; i < understoodEntry.length; i++)
      crlEntryTestlets.put(understoodEntry[i], new NullCRLEntryTestlet());
  }

  /**
   * Replaces the testlet for certificate extensions with the given OID, for example with an
   * ExtendedKeyUsageCertTestlet that accepts other key purposes. Null removes it, so the
   * extension is no longer understood.
   */
  public void setCertTestlet(ObjectID oid, CertTestlet testlet) {
    // Hashtable accepts no null value, so null is turned into a removal. A null oid throws
    // NullPointerException either way.
    if (testlet == null)
      certTestlets.remove(oid);
    else
      certTestlets.put(oid, testlet);
  }

  /**
   * Tests the extensions of every certificate of a chain ordered from the trust anchor
   * (index 0) to the end entity.
   *
   * @exception ExtensionException if an extension of a certificate is not valid in this chain
   */
  public void validate(X509Certificate[] chain) throws ExtensionException {
    // A new data set per call, so no state carries over from an earlier chain.
    TestletDataSet dataSet = newDataSet();
    // Every registered testlet is initialized, also those whose extension the chain never carries.
    // The values are copied before use.
    Collection<CertTestlet> all = new ArrayList<CertTestlet>(certTestlets.values());
    for (CertTestlet testlet : all)
      testlet.init(chain, dataSet);

    for (int i = 0; i < chain.length; i++) {
      X509Certificate cert = chain[i];
      // Position 0 is the trust anchor and chain.length - 1 the end entity.
      dataSet.setChainPosition(i);
      dataSet.setTargetCertificate(cert);
      List<CertTestlet> notified = new ArrayList<CertTestlet>();
      Set<String> critical = cert.getCriticalExtensionOIDs();
      // Critical OIDs come first. Either set may be null, which counts as empty.
      for (String oid : extensionOids(critical, cert.getNonCriticalExtensionOIDs())) {
        ObjectID objectID = ObjectID.getObjectID(oid);
        CertTestlet testlet = certTestlets.get(objectID);
        if (testlet == null) {
          // An unknown non-critical extension is skipped; only an unknown critical one is an
          // error.
          if (critical != null && critical.contains(oid))
            throw new ExtensionException("The certificate '" + cert.getSubjectDN()
                + "' contains the unsupported critical extension " + oid);
          continue;
        }
        // Once a testlet is registered for the OID, a parse failure is an error even for a
        // non-critical extension.
        try {
          testlet.notify(cert.getExtension(objectID), dataSet);
        } catch (X509ExtensionInitException e) {
          throw new ExtensionException("The extension " + oid + " of the certificate '"
              + cert.getSubjectDN() + "' cannot be parsed: " + e.getMessage(), e);
        }
        notified.add(testlet);
      }
      // All notifies of a certificate run before any validate, so a validate sees what every
      // testlet stored for it. A testlet whose extension the certificate lacks is neither
      // validated nor reset for it.
      try {
        for (CertTestlet testlet : notified)
          testlet.validate(cert, dataSet);
      } finally {
        for (CertTestlet testlet : notified)
          testlet.reset(dataSet);
      }
    }
  }

  /**
   * Tests the extensions of a CRL and of its entries; issuer is the certificate of the CRL's
   * signer.
   *
   * @exception ExtensionException if an extension of the CRL or of an entry is not valid
   */
  public void validate(X509CRL crl, X509Certificate issuer) throws ExtensionException {
    TestletDataSet dataSet = newDataSet();
    // The signer's certificate is the target, and no chain position is set here.
    dataSet.setTargetCertificate(issuer);
    List<CRLTestlet> notified = new ArrayList<CRLTestlet>();
    Set<String> critical = crl.getCriticalExtensionOIDs();
    for (String oid : extensionOids(critical, crl.getNonCriticalExtensionOIDs())) {
      ObjectID objectID = ObjectID.getObjectID(oid);
      CRLTestlet testlet = crlTestlets.get(objectID);
      if (testlet == null) {
        if (critical != null && critical.contains(oid))
          throw new ExtensionException("The CRL of '" + crl.getIssuerDN()
              + "' contains the unsupported critical extension " + oid);
        continue;
      }
      // Unlike the chain test, only testlets whose extension the CRL carries are initialized, each
      // right before its notify.
      testlet.init(issuer, dataSet);
      try {
        testlet.notify(crl.getExtension(objectID), dataSet);
      } catch (X509ExtensionInitException e) {
        throw new ExtensionException("The extension " + oid + " of the CRL of '"
            + crl.getIssuerDN() + "' cannot be parsed: " + e.getMessage(), e);
      }
      notified.add(testlet);
    }
    try {
      for (CRLTestlet testlet : notified)
        testlet.validate(crl, dataSet);
    } finally {
      for (CRLTestlet testlet : notified)
        testlet.reset(dataSet);
    }

    // The CRL-level testlets are reset before the entries are tested. Null means the CRL lists no
    // revoked certificate.
    Set<RevokedCertificate> entries = crl.getRevokedCertificates();
    if (entries == null)
      return;
    // Each entry is tested on its own with its own notified list, but all entries share the one
    // data set.
    for (Iterator<RevokedCertificate> it = entries.iterator(); it.hasNext();) {
      RevokedCertificate entry = it.next();
      Set<String> entryCritical = entry.getCriticalExtensionOIDs();
      List<CRLEntryTestlet> entryNotified = new ArrayList<CRLEntryTestlet>();
      for (String oid : extensionOids(entryCritical, entry.getNonCriticalExtensionOIDs())) {
        ObjectID objectID = ObjectID.getObjectID(oid);
        CRLEntryTestlet testlet = crlEntryTestlets.get(objectID);
        if (testlet == null) {
          if (entryCritical != null && entryCritical.contains(oid))
            throw new ExtensionException("The CRL entry for serial number " + entry.getSerialNumber()
                + " contains the unsupported critical extension " + oid);
          continue;
        }
        // Entry testlets are initialized with the CRL, not with the issuer certificate.
        testlet.init(crl, dataSet);
        try {
          testlet.notify(entry.getExtension(objectID), dataSet);
        } catch (X509ExtensionInitException e) {
          throw new ExtensionException("The extension " + oid + " of the CRL entry for serial number "
              + entry.getSerialNumber() + " cannot be parsed: " + e.getMessage(), e);
        }
        entryNotified.add(testlet);
      }
      try {
        for (CRLEntryTestlet testlet : entryNotified)
          testlet.validate(entry, dataSet);
      } finally {
        for (CRLEntryTestlet testlet : entryNotified)
          testlet.reset(dataSet);
      }
    }
  }

  private static List<String> extensionOids(Set<String> critical, Set<String> nonCritical) {
    List<String> oids = new ArrayList<String>();
    if (critical != null)
      oids.addAll(critical);
    if (nonCritical != null)
      oids.addAll(nonCritical);
    return oids;
  }

  /**
   * A ClassNotFoundException from the data set is reported as an ExtensionException.
   */
  private static TestletDataSet newDataSet() throws ExtensionException {
    try {
      return new TestletDataSet();
    } catch (ClassNotFoundException e) {
      throw new ExtensionException("The testlet data classes are missing: " + e.getMessage(), e);
    }
  }
}
