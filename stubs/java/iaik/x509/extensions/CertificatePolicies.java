// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The CertificatePolicies extension (RFC 5280, 4.2.1.4): SEQUENCE SIZE (1..MAX) OF
 * PolicyInformation.
 */
public class CertificatePolicies extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

  private PolicyInformation[] policyInformation;

  public CertificatePolicies() {
  }

  public CertificatePolicies(PolicyInformation[] policyInformation) {
    this.policyInformation = policyInformation;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      PolicyInformation[] p = new PolicyInformation[obj.countComponents()];
      for (int i = 0; i < p.length; i++) {
        p[i] = new PolicyInformation(obj.getComponentAt(i));
      }
      policyInformation = p;
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid CertificatePolicies: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      for (PolicyInformation p : policyInformation) {
        seq.addComponent(p.toASN1Object());
      }
    } catch (Exception e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  public PolicyInformation[] getPolicyInformation() {
    return policyInformation;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (policyInformation != null) {
      for (PolicyInformation p : policyInformation) {
        sb.append(p).append('\n');
      }
    }
    return sb.toString();
  }
}
