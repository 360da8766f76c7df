// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * The issuer of an attribute certificate (RFC 5755, 4.1):
 * AttCertIssuer ::= CHOICE { v1Form GeneralNames, v2Form [0] V2Form }.
 */
public abstract class AttCertIssuer {

  public static final int V1_FORM = 1;
  public static final int V2_FORM = 2;

  /** Returns V1_FORM or V2_FORM. */
  public abstract int getVForm();

  public abstract ASN1Object toASN1Object() throws CodingException;
}
