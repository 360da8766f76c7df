// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;

import java.io.IOException;

/**
 * OriginatorInfo of an EnvelopedData or AuthenticatedData (RFC 5652, 6.1):
 * <pre>
 * OriginatorInfo ::= SEQUENCE {
 *   certs [0] IMPLICIT CertificateSet OPTIONAL,
 *   crls [1] IMPLICIT RevocationInfoChoices OPTIONAL }
 * </pre>
 */
public class OriginatorInfo {

  private CertificateSet certificates;
  private X509CRL[] crls;

  /**
   * Reads an OriginatorInfo SEQUENCE from the stream.
   */
  public OriginatorInfo(DerInputStream in) throws IOException, CMSParsingException {
    DerInputStream seq = in.readSequence();
    while (seq.nextIsContextSpecific()) {
      int tag = seq.readContextSpecific(17);
      if (tag == 0) {
        certificates = new CertificateSet(seq);
      } else if (tag == 1) {
        try {
          ASN1Object set = DerCoder.decode(seq);
          crls = new X509CRL[set.countComponents()];
          for (int i = 0; i < crls.length; i++) {
            crls[i] = new X509CRL(set.getComponentAt(i));
          }
        } catch (CodingException e) {
          throw new CMSParsingException("Invalid CRLs in the OriginatorInfo: " + e.getMessage(), e);
        }
      } else {
        throw new CMSParsingException("Invalid tag in the OriginatorInfo: " + tag);
      }
    }
  }

  /** @return whether neither certificates nor CRLs are held */
  public boolean isEmpty() {
    return (certificates == null || certificates.isEmpty()) && (crls == null || crls.length == 0);
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    if (certificates != null && !certificates.isEmpty()) {
      seq.addComponent(new CON_SPEC(0, certificates.toASN1Object(), true));
    }
    if (crls != null && crls.length > 0) {
      seq.addComponent(new CON_SPEC(1, ASN.createSetOf(crls), true));
    }
    return seq;
  }

  public String toString() {
    return "certificates: " + (certificates == null ? 0 : certificates.toString())
        + ", crls: " + (crls == null ? 0 : crls.length);
  }
}
