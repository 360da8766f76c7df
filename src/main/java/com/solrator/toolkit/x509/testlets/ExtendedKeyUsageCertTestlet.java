package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.util.LinkedList;
import java.util.List;

/**
* Extended key usage extension definition for X509.V3.  Used here to test validity of EKU OID's 
* in a certificate.  CA certificates containing this extension are rejected, since the Toolkit does not support
* EKU usage in CA's. The default implementation accepts no key purposes, but it can easily be
* configured to any arbitrary set of ObjectID's.
*/
public class ExtendedKeyUsageCertTestlet implements CertTestlet {
  /**
   * Set by notify and read by validate, so notify must run before each validate.
   */
  private ExtendedKeyUsage extendedKeyUsage;
  private List<ObjectID> acceptedUsages;
  /**
   * Defaults to false, so a critical extension may carry anyExtendedKeyUsage unless
   * enforceAnyExtendedKeyUsageNotCritical(true) is called.
   */
  private boolean enforceAnyNotCritical;

  /**
  * Creates a testlet that accepts the given EKU OID's.
  *
  * @param extendedKeyUsages The total EKU set to validate against
  * @param anyUsage Specifically enable or disable use of anyExtendedKeyUsage OID
  */
  public ExtendedKeyUsageCertTestlet(ObjectID[] extendedKeyUsages, boolean anyUsage) {
    extendedKeyUsage = null;
    // Holds each accepted OID once, in first-seen order; a null array leaves it empty.
    acceptedUsages = new LinkedList<>();
    if (extendedKeyUsages != null) {
      for (int i=0;i<extendedKeyUsages.length;i++) {
        if (!acceptedUsages.contains(extendedKeyUsages[i])) {
          acceptedUsages.add(extendedKeyUsages[i]);
        }
      }
    }
    // The anyUsage flag always wins over the array, adding or removing anyExtendedKeyUsage
    // whatever the array held.
    if (anyUsage) {
      if (!acceptedUsages.contains(ExtendedKeyUsage.anyExtendedKeyUsage)) {
        acceptedUsages.add(ExtendedKeyUsage.anyExtendedKeyUsage);
      }
    }
    else {
      if (acceptedUsages.contains(ExtendedKeyUsage.anyExtendedKeyUsage)) {
        acceptedUsages.remove(ExtendedKeyUsage.anyExtendedKeyUsage);
      }
    }
  }

  /**
  * Creates a testlet with the Toolkit's default usages, with anyExtendedKeyUsage not accepted.
  */
  public ExtendedKeyUsageCertTestlet() {
    // The default set is empty, so this testlet accepts a non-critical EKU extension of any
    // content and rejects a critical one.
    this(ExtendedKeyUsageCertTestlet.getDefaultToolkitUsage(), false);
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509Certificate[] chain, TestletDataSet pool) {
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void notify(V3Extension extension, TestletDataSet pool) {
    extendedKeyUsage = (ExtendedKeyUsage)extension;
  }

  /**
  * Validate this extension. Fails if there are no Purpose ID's set.
  * Throws when an unacceptable usage is found.
  */
  @Override
  public void validate(X509Certificate cert, TestletDataSet pool) throws ExtensionException {
    ObjectID[] purposeIDs = extendedKeyUsage.getKeyPurposeIDs();
    
    // This runs before the purpose and CA checks, so with an empty accepted set those checks never
    // run.
    if (acceptedUsages.size() == 0) {
      if (extendedKeyUsage.isCritical()) {
        throw new ExtensionException("There are no Key Purpose ID's that are acceptable");
      }
      else {
        return;
      }
    }

    if (purposeIDs.length == 0) {
      throw new ExtensionException("No Key Purpose ID's contained in certificate, it is not a valid certificate");
    }

    // The CA check comes after the purpose count, so a CA certificate with no purposes reports the
    // missing purposes instead.
    if (X509Certificate.isCertIssuingCaCert(cert, CertVerifier.readForceV1CertsAsCAUsage())) {
      throw new ExtensionException("This is a CA certificate that contains an ExtendedKeyUsage and is not supported by the toolkit");
    }

    boolean containsAnyKeyPurpose = false;
    for (int i=0;i<purposeIDs.length;i++) {
      // Check if anyExtendedKeyUsage is set
      if (purposeIDs[i].equals(ExtendedKeyUsage.anyExtendedKeyUsage)) {
        // When enforcement is on and the extension is critical, the flag stays false and only the
        // explicit OIDs below can make it pass.
        if (enforceAnyNotCritical) {
          if (!extendedKeyUsage.isCritical()) {
            containsAnyKeyPurpose = acceptedUsages.contains(ExtendedKeyUsage.anyExtendedKeyUsage);
          }
          break;
        }
        else {
          containsAnyKeyPurpose = acceptedUsages.contains(ExtendedKeyUsage.anyExtendedKeyUsage);
          break;
        }
      }
    }

    // anyExtendedKeyUsage is excluded here, so it can only be accepted through the loop above.
    // Example: accepted {serverAuth}, purposes {anyExtendedKeyUsage, clientAuth} throws.
    if (!containsAnyKeyPurpose) {
      boolean oneAccepted = false;
      for (int i=0;i<purposeIDs.length;i++) {
        if (acceptedUsages.contains(purposeIDs[i]) && !purposeIDs[i].equals(ExtendedKeyUsage.anyExtendedKeyUsage)) {
          oneAccepted = true;
          break;
        }
      }
      if (!oneAccepted) {
        throw new ExtensionException("No acceptable ExtendedKeyUsage was found in this certificate");
      }
    }
  }

  @Override
  public void reset(TestletDataSet pool) {
  }

  /**
  * All extended key usages specified by RFC5280.
  */
  public static ObjectID[] getRFC5280Usages() {
    // The initializer builds a new array on each call, so callers may change the result.
    ObjectID[] rfc5280Uses = {ExtendedKeyUsage.anyExtendedKeyUsage, ExtendedKeyUsage.serverAuth,
        ExtendedKeyUsage.clientAuth, ExtendedKeyUsage.codeSigning, ExtendedKeyUsage.emailProtection,
        ExtendedKeyUsage.timeStamping, ExtendedKeyUsage.ocspSigning};
    return rfc5280Uses;
  }

  /**
  * The default for the Toolkit requires no EKU OID's.
  */
  public static ObjectID[] getDefaultToolkitUsage() {
    ObjectID[] tkUses = {};
    return tkUses;
  }

  /**
  * If any EKU is allowed,  it still should not be marked critical to avoid throwing ExtensionExceptions.
  * It should be noted that setting this will only be useful if the anyExtendedKeyUsage OID is actually
  * set to be accepted in this Testlet.
  *
  * @param set Set true if not to allow anyExtendedKeyUsage to be marked critical.
  */
  public void enforceAnyExtendedKeyUsageNotCritical(boolean set) {
    enforceAnyNotCritical = set;
  }

  /**
  * Returns whether anyExtendedKeyUsage is accepted by this Testlet.
  */
  public boolean getAllowAnyExtendedKeyUsage() {
    return acceptedUsages.contains(ExtendedKeyUsage.anyExtendedKeyUsage);
  }
}
