// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;

/**
 * The v1Form of an attribute certificate issuer: plain GeneralNames.
 */
public class V1Form extends AttCertIssuer {

  private final GeneralNames generalNames;

  public V1Form(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public V1Form(ASN1Object obj) throws CodingException {
    this(new GeneralNames(obj));
  }

  public int getVForm() {
    return V1_FORM;
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return generalNames.toASN1Object();
  }

  public String toString() {
    return String.valueOf(generalNames);
  }
}
