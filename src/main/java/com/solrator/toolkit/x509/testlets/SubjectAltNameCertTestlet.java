package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.util.Enumeration;

/**
* Subject alternative name extension definition for X509.V3.
*/
public class SubjectAltNameCertTestlet implements CertTestlet {
  private GeneralNames generalNames = null;
  private boolean critical = false;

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
    // Caches the names and criticality; validate needs a prior notify.
    SubjectAltName subjectAltName = (SubjectAltName) extension;
    generalNames = subjectAltName.getGeneralNames();
    critical = subjectAltName.isCritical();
  }

  /**
  * Validate this extension. Fails if a critical extension has no names or contains an empty name form.
  * For a non-critical extension, fails if a name form is empty and the subject name of the
  * certificate is not set.
  */
  @Override
  public void validate(X509Certificate cert, TestletDataSet pool) throws ExtensionException {
    // There must be at least one recognized value in a critical SAN extension
    if (critical && !generalNames.getNames().hasMoreElements()) {
      throw new ExtensionException("No recognized name form found in this critical extension.");
    }

    // Indexed by GeneralName type, so only types 0 through 8 fit.
    boolean[] failedNames = new boolean[9];
    // A fresh enumeration, since the criticality check above already consumed one.
    Enumeration names = generalNames.getNames();
    while (names.hasMoreElements()) {
      GeneralName name = (GeneralName) names.nextElement();
      int nameType = name.getType();

      if (name.getName() == null) {
        failedNames[nameType] = true;
        continue;
      }

      switch (nameType) {
        case 8: // registeredID
          if (((ObjectID) name.getName()).getID().length() == 0) {
            failedNames[nameType] = true;
          }
          break;
        case 4: // directoryName
          if (((Name) name.getName()).isEmpty()) {
            failedNames[nameType] = true;
          }
          break;
        case 1: // rfc822Name
        case 2: // dNSName
        case 6: // uniformResourceIdentifier
        case 7: // iPAddress
          if (((String) name.getName()).length() == 0) {
            failedNames[nameType] = true;
          }
        default:
          break;
      }
    }

    // Check each name form that failed
    for (int i = 0; i < failedNames.length; i++) {

      if (!failedNames[i]) {
        continue;
      }

      if (critical) {
        throw new ExtensionException("Failed parsing name form " + i + " in this critical extension.");
      }

      // Use subject
      Name subject = cert.getSubjectDN();
      // A non-critical extension can only fall back on a non-empty subject name.
      if (subject == null || subject.isEmpty()) {
        throw new ExtensionException("Failed parsing name form " + i + " in this extension.");
      }

      // The name constraint lookup may throw; only ExtensionException is passed on, other failures
      // leave the form accepted.
      try {
        // Get name constraints
        NameConstraints nameConstraints = (NameConstraints) cert.getExtension(NameConstraints.oid);
        if (nameConstraints != null) {
          // The empty, or not set one, is treated as false
          boolean isInExcluded = hasSubtreeOfType(nameConstraints.getExcludedSubtrees(), i);
          boolean isInPermitted = hasSubtreeOfType(nameConstraints.getPermittedSubtrees(), i);

          // A failed form that appears in either subtree list cannot be replaced by the subject
          // name, so it fails.
          if (isInExcluded || isInPermitted) {
            throw new ExtensionException("Failed parsing name form " + i + " in this extension.");
          }

        } // End name constraint non-null case
      } catch (ExtensionException e) {
        // Must come before the general catch, or the rejection above would be swallowed.
        throw e;
      } catch (Exception e) {
        // Any other failure in the name constraint check is ignored
      }

    } // End of for all name forms
  }

  @Override
  public void reset(TestletDataSet pool) {
    // Clears cached names so a later validate cannot use another certificate's extension.
    generalNames = null;
    critical = false;
  }

  private boolean hasSubtreeOfType(GeneralSubtree[] subtrees, int i) {

    // A missing subtree list counts as having no subtree of that type.
    if (subtrees == null) {
      return false;
    }

    for (int j = 0; j < subtrees.length; j++) {
      if (subtrees[j].getBase().getType() == i) {
        return true;
      }
    }
    return false;
  }
}
