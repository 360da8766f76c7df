package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * This class is used to access the (authorized) certficates and policy informations defined by a
 * ESS Signing Certificate attribute (SigningCertificate).
 * </p>
 *
 * <b>NOTE:</b> Currently, only the SHA-1 algorithm is supported to calculate the certificate's
 * hash value. If you use the <code>SigningCertificate (
 * <code>Certificate[], boolean</code>)</code> constructor the SHA-1 <code>MessageDigest</code>
 * object is obtained from the currently installed <code>iaik.cms.SecurityProvider</code>.
 * </p>
 *
 * @see iaik.smime.ess.ESSCertID
 * @see iaik.smime.ess.ESSIssuerSerial
 */
public class SigningCertificate {

  /** This contains the certfication path's certIDs. */
  ESSCertID[] essCertIDs;

  /** The policy informations used to filter the certificates' policies. */
  PolicyInformation[] policies;

  /**
   * The array is used as given. A null array makes toString and toASN1Object fail.
   */
  public SigningCertificate(ESSCertID[] essCertIDs) {
    this.essCertIDs = essCertIDs;
  }

  /**
   * Creates a (new) ESS Signing Certificate (= SigningCertificate) attribute with the given
   * certificates.
   *
   * @param certs the certification path to add to this ESS Signing Certificate. The first
   *     certificate is the signer's cert.
   * @param wIssuerSerial if set to true, the certIDs also contain the issuer and serial number of
   *     the certificates.
   * @exception CertificateException if the first certificate is not an X.509 public key
   *     certificate.
   * @exception IllegalArgumentException if a certificate from the given array is neither an
   *     iaik.x509.X509Certificate nor an iaik.x509.attr.AttributeCertificate.
   */
  public SigningCertificate(Certificate[] certs, boolean wIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException {
    Vector tmpESSCertIDs = new Vector();

    // certID for first cert. (signer's cert) is always first certID
    try {
      // Position 0 is reserved for the signer's certificate, and isSignerCertificate checks only
      // that entry.
      if (certs[0] instanceof X509Certificate) {
        // certs must be non-empty. An empty array throws ArrayIndexOutOfBoundsException here.
        tmpESSCertIDs.addElement(new ESSCertID((X509Certificate) certs[0], wIssuerSerial));
      } else {
        throw new CertificateException(
            "Cannot create SigningCertificate attribute. First cert has to be an X.509 public key certificate!");
      }

      // create rest of certIDs
      for (int i = 1; i < certs.length; i++) {
        // currently, just X509 public key Certs. and attribute certs are
        // allowed
        if (certs[i] instanceof X509Certificate) {
          tmpESSCertIDs.addElement(new ESSCertID((X509Certificate) certs[i], wIssuerSerial));
        } else {
          if (certs[i] instanceof AttributeCertificate) {
            // Attribute certificates are allowed only after the first position.
            tmpESSCertIDs.addElement(new ESSCertID((AttributeCertificate) certs[i], wIssuerSerial));
          } else {
            throw new IllegalArgumentException(
                    "Cannot create SigningCertificate attribute. certificate number "
                        + i
                        + " has to be X509Certificte or AttributeCertificate!");
          }
        }
      }
    } catch (NoSuchAlgorithmException nsae) {
      // This rethrows the exception unchanged, so NoSuchAlgorithmException reaches the caller as
      // it would without the try block.
      throw nsae;
    }

    // write tmp essCertIDs to instance variable
    essCertIDs = new ESSCertID[tmpESSCertIDs.size()];
    // The order of the input path is kept in essCertIDs.
    tmpESSCertIDs.copyInto(essCertIDs);
  }

  /**
   * Creates a (new) ESS Signing Certificate (= SigningCertificate) attribute using the certification
   * path defined by the given CertificateSet.
   *
   * @param certSet the certification path to add to this ESS Signing Certificate. The first
   *     certificate is the signer's cert.
   * @exception IllegalArgumentException if a certificate from the given array is neither an
   *     iaik.x509.X509Certificate nor an iaik.x509.attr.AttributeCertificate.
   */
  public SigningCertificate(CertificateSet certSet, boolean wIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException {
    // An empty set makes the delegated constructor fail on certs[0].
    this(certSet.getCertificates(), wIssuerSerial);
  }

  /**
   * Decodes a ESS Signing Certificate attribute from the given ASN1 structure.
   *
   * @param asn1 the ASN1 representation of the attribute.
   * @exception CodingException if the given ASN1 structure cannot be decoded.
   */
  public SigningCertificate(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /**
   * Initialize the policy informations used by this class. These policies are checked when querying
   * policy informations from certificates. Only policy informations defined for a certificate and
   * contained in the SigningCertificate are returned.
   *
   * @param policies the policy informations to use.
   */
  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
  }

  /** Get the essCertIDs contained in this SigningCertificate. */
  public ESSCertID[] getESSCertIDs() {
    return essCertIDs;
  }

  /**
   * Find the certID identifying the given certificate.
   *
   * @param cert the certificate to check.
   * @return the certID identifying the given certificate, or null if this SigningCertificate does
   *     not contain any certID for the given certificate.
   */
  public ESSCertID getESSCertID(Certificate cert) {
    // Every entry is searched, including the signer's entry at position 0.
    return findCertID(cert, false);
  }

  /**
   * Find the certID identifying the given certificate.
   *
   * @param cert the certificate to check.
   * @param ignoreSigningCert if true, the first certificate (= the signing certificate) is ignored.
   * @return the certID identifying the given certificate, or null if this SigningCertificate does
   *     not contain any certID for the given certificate.
   */
  private ESSCertID findCertID(Certificate cert, boolean ignoreSigningCert) {
    try {
      if (essCertIDs == null) {
        return null;
      }

      // Starting at 1 skips the signer's certID.
      int i = ignoreSigningCert ? 1 : 0;
      // check, if cert is contained in this SigningCertificate
      for (; i < essCertIDs.length; i++) {
        try {
          // The first match is returned, so duplicate IDs are never reached.
          if (essCertIDs[i].identifiesCert(cert)) {
            return essCertIDs[i];
          }
        }
         catch (NoSuchAlgorithmException nsae) {
          throw nsae;
        }
      }

      // cert not contained in cert path
      return null;
    } catch (NoSuchAlgorithmException nsae) {
      // A missing SHA-1 digest is reported as "not found" rather than as an exception.
      return null;
    }
 }

  /**
   * Checks whether the given cert is the signer's certificate contained in this SigningCertificate.
   *
   * @param cert the certificate to check.
   * @return true if cert is the signer's cert (or no cert is given), false otherwise.
   */
  public boolean isSignerCertificate(X509Certificate cert) throws NoSuchAlgorithmException {
    try {
      // A null array means no attribute is present, so any certificate is accepted.
      if (essCertIDs == null) {
        // no SigningCert. attribute present
        return true;
      }

      if (essCertIDs.length > 0) {
        // first certID refers to signer's cert.
        return essCertIDs[0].identifiesCert(cert);
      }
    } catch (NoSuchAlgorithmException nsae) {
      throw nsae;
    }

    // cert path has length zero
    return true;
  }

  /**
   * Get a Certificate[] array containing the (authorized) certificates defined by this Signing
   * Certificate.
   *
   * @param certificates the Certificate[] array to filter.
   * @return a Certificate[] array containing only the authorized certs defined by this Signing
   *     Certificate. If one of the given certificates is not represented by a ESSCertID contained
   *     in this SigningCertificate, the certificate is not part of the returned array.
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certificates) {
    // The signer's ID is skipped, so the signer's certificate passes only if a later ID also
    // matches it.
    return filterCertificates(certificates, true);
  }

  /**
   * Get a Certificate[] array containing the certificates defined by this Signing Certificate.
   *
   * @param certificates the Certificate[] array to filter.
   * @param ignoreSigningCert if true, the first certificate (= the signing certificate) is ignored.
   * @return a Certificate[] array containing only the certs defined by this Signing Certificate. If
   *     one of the given certificates is not represented by a ESSCertID contained in this
   *     SigningCertificate, the certificate is not part of the returned array.
   */
  private Certificate[] filterCertificates(Certificate[] certificates, boolean ignoreSigningCert) {
    try {
      // With no IDs, or only the signer's ID, the input array is returned unfiltered and is the
      // same array object.
      if ((essCertIDs == null) || (essCertIDs.length <= 1)) {
        return certificates;
      }

      Vector filteredCerts = new Vector();

      for (int i = 0; i < certificates.length; i++) {
        if (findCertID(certificates[i], ignoreSigningCert) != null) {
          filteredCerts.addElement(certificates[i]);
        }
      }

      // if no certificate is contained in this SigningCertificate
      if (filteredCerts.isEmpty()) {
        // Callers receive null, not an empty array, when nothing matches.
        return null;
      }

      // write tmp filteredCerts vector to certificate array
      Certificate[] authorizedCerts = new Certificate[filteredCerts.size()];
      // The input order of the certificates is kept.
      filteredCerts.copyInto(authorizedCerts);

      return authorizedCerts;
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
  }

  /**
   * Get the policy informations defined for the given certificate.
   *
   * @param certificate the certificate to get the policy informations for.
   * @return the policy informations defined for the given certificate (= filtered by this
   *     Signing's previously set policies).
   * @see #setPolicies(PolicyInformation[])
   */
  public PolicyInformation[] getPolicyInformations(Certificate certificate) {
    Vector tmpPolicyInfos = new Vector();
    CertificatePolicies certPolicies = null;

    try {
      // get CertPolicies extension from certificate
      if (certificate instanceof X509Certificate) {
        certPolicies =
            (CertificatePolicies) ((X509Certificate) certificate).getExtension(CertificatePolicies.oid);
      } else {
        if (certificate instanceof AttributeCertificate) {
          certPolicies =
              (CertificatePolicies)
                  ((AttributeCertificate) certificate).getExtension(CertificatePolicies.oid);
        } else {
          throw new IllegalArgumentException(
              "Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
        }
      }
    } catch (X509ExtensionInitException ex) {
      // A certificate whose policy extension cannot be parsed is given no policies at all.
      return null;
    }

    if (certPolicies != null) {
      PolicyInformation[] certsPolicyInfos = certPolicies.getPolicyInformation();

      // Without set policies, every policy of the certificate is returned, and that can be null.
      if (policies == null) {
        // return all policy informations defined for the given cert.
        return certsPolicyInfos;
      }

      if (certsPolicyInfos != null) {
        int numCertsPolicyInfos = certsPolicyInfos.length;

        for (int i = 0; i < numCertsPolicyInfos; i++) {
          for (int j = 0; j < policies.length; j++) {
            // A certificate policy is added once for each set policy with the same identifier, so
            // duplicate set policies give duplicate entries.
            if (certsPolicyInfos[i].getPolicyIdentifier().equals(policies[j].getPolicyIdentifier())) {
              tmpPolicyInfos.addElement(certsPolicyInfos[i]);
            }
          }
        }
      }
    }

    if (tmpPolicyInfos.isEmpty()) {
      // Null means the certificate has no matching policy.
      return null;
    }

    PolicyInformation[] authorizedPolicyInfos = new PolicyInformation[tmpPolicyInfos.size()];

    tmpPolicyInfos.copyInto(authorizedPolicyInfos);

    return authorizedPolicyInfos;
  }

  /**
   * Get a Certificate[] array containing the certificates defined by the previously initialized
   * policy informations.
   *
   * @param certificates the certificates to filter.
   * @return a Certificate[] array containing only the certs defined by this Signing field, or null
   *     if none of the given certificates define one of the policies defined by this Signing
   *     Certificate's field.
   * @see #setPolicies(PolicyInformation[])
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certificates) {
    try {
      // Without set policies, the certificates are not filtered by certID either.
      if (policies == null) {
        // return all certificates
        return certificates;
      }

      // filter the certs according to the defined certIDs (i.e. the
      // certificate path's combination)
      certificates = filterCertificates(certificates, false);

      if (certificates == null) {
        return null;
      }

      Vector tmpCertVec = new Vector();

      for (int i = 0; i < certificates.length; i++) {
        // Certificates of an unsupported type raise IllegalArgumentException and end the whole
        // filter.
        if (getPolicyInformations(certificates[i]) != null) {
          tmpCertVec.addElement(certificates[i]);
        }
      }

      // if no certificate is contained in the SigningCertificate
      // attribute
      if (tmpCertVec.isEmpty()) {
        return null;
      }

      // rewrite tmp authorizedCertVec to certificate array
      Certificate[] authorizedCerts = new Certificate[tmpCertVec.size()];
      tmpCertVec.copyInto(authorizedCerts);

      return authorizedCerts;
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
  }

  /** Get the previously set policy informations. */
  public PolicyInformation[] getPolicies() {
    return policies;
  }

  /** Get the number of previously set policy informations. */
  public int countPolicies() {
    if (policies == null) {
      return 0;
    }
    return policies.length;
  }

  /**
   * Decodes the attribute from the given ASN1 structure.
   *
   * @param asn1 the ASN1 representation of the attribute.
   * @exception CodingException if the given ASN1 structure cannot be decoded.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // decode first component (=certIDs)
    ASN1Object certIDs = (ASN1Object) asn1.getComponentAt(0);
    int numCertIDs = certIDs.countComponents();
    essCertIDs = new ESSCertID[numCertIDs];
    for (int i = 0; i < numCertIDs; i++) {
      essCertIDs[i] = new ESSCertID((ASN1Object) certIDs.getComponentAt(i));
    }

    // decode second component (= policies, if there)
    if (asn1.countComponents() == 2) {
      ASN1Object policyInfos = (ASN1Object) asn1.getComponentAt(1);
      int numPolicyInfos = policyInfos.countComponents();
      policies = new PolicyInformation[numPolicyInfos];
      for (int i = 0; i < numPolicyInfos; i++) {
        policies[i] = new PolicyInformation((ASN1Object) policyInfos.getComponentAt(i));
      }
    }
  }

  /**
   * Returns the ASN1 structure representing this Signing Certificate attribute.
   *
   * @return the ASN1 representation of this ESS Signing Certificate attribute.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();

    // encode certIDs
    SEQUENCE certIDsSequence = new SEQUENCE();
    // The IDs are encoded in array order, so the signer's ID stays first.
    for (int i = 0; i < essCertIDs.length; i++) {
      certIDsSequence.addComponent(essCertIDs[i].toASN1Object());
    }
    sequence.addComponent(certIDsSequence);

    // encode policies (if there)
    if (policies != null) {
      SEQUENCE policyInfos = new SEQUENCE();
      for (int i = 0; i < policies.length; i++) {
        policyInfos.addComponent(policies[i].toASN1Object());
      }
      sequence.addComponent(policyInfos);
    }

    return sequence;
  }

  /**
   * Get a string representation of this Signing Certificate attribute.
   *
   * @return a string representation of this ESS Signing Certificate attribute.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("Signing Certificate:\n");

    for (int i = 0; i < essCertIDs.length; i++) {
      sb.append("certID[" + i + "]: \n" + essCertIDs[i]);
    }

    if (policies != null) {
      for (int i = 0; i < policies.length; i++) {
        sb.append("policy[" + i + "]: \n" + policies[i] + "\n");
      }
    }

    return sb.toString();
  }
}
