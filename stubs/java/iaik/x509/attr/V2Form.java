// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;

/**
 * The v2Form of an attribute certificate issuer (RFC 5755, 4.1):
 * V2Form ::= SEQUENCE { issuerName GeneralNames OPTIONAL, baseCertificateID [0] IssuerSerial OPTIONAL,
 *                       objectDigestInfo [1] ObjectDigestInfo OPTIONAL }.
 */
public class V2Form extends AttCertIssuer {

  private GeneralNames issuerName;
  /** The tagged fields as found. */
  private final SEQUENCE others = new SEQUENCE();

  public V2Form(GeneralNames issuerName) {
    this.issuerName = issuerName;
  }

  /** Parses the V2Form SEQUENCE. */
  public V2Form(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      ASN1Object c = obj.getComponentAt(i);
      if (c instanceof CON_SPEC) {
        others.addComponent(c);
      } else {
        issuerName = new GeneralNames(c);
      }
    }
  }

  public int getVForm() {
    return V2_FORM;
  }

  /** Returns the issuer name, or null if the form has none. */
  public GeneralNames getIssuerName() {
    return issuerName;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    if (issuerName != null) {
      seq.addComponent(issuerName.toASN1Object());
    }
    for (int i = 0; i < others.countComponents(); i++) {
      seq.addComponent(others.getComponentAt(i));
    }
    return new CON_SPEC(0, seq, true);
  }

  public String toString() {
    return String.valueOf(issuerName);
  }
}
