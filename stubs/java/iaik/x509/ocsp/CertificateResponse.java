// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.asn1.ObjectID;

import java.util.Date;

/**
 * The status of one certificate in an OCSP response (RFC 6960, 4.2.1):
 * <pre>
 * SingleResponse ::= SEQUENCE { certID CertID, certStatus CertStatus, thisUpdate GeneralizedTime,
 *   nextUpdate [0] EXPLICIT GeneralizedTime OPTIONAL, singleExtensions [1] EXPLICIT Extensions OPTIONAL }
 * CertStatus ::= CHOICE { good [0] IMPLICIT NULL, revoked [1] IMPLICIT RevokedInfo, unknown [2] IMPLICIT UnknownInfo }
 * RevokedInfo ::= SEQUENCE { revocationTime GeneralizedTime, revocationReason [0] EXPLICIT CRLReason OPTIONAL }
 * </pre>
 */
public class CertificateResponse {

  public static final int GOOD = 0;
  public static final int REVOKED = 1;
  public static final int UNKNOWN = 2;

  private CertID certID;
  private int certStatus;
  private Date revocationTime;
  private int revocationReason = -1;
  private Date thisUpdate;
  private Date nextUpdate;
  private X509Extensions extensions;

  /** Parses a SingleResponse. */
  public CertificateResponse(ASN1Object obj) throws CodingException {
    certID = new CertID(obj.getComponentAt(0));
    CON_SPEC status = (CON_SPEC) obj.getComponentAt(1);
    certStatus = status.getAsnType().getTag();
    if (certStatus == REVOKED) {
      status.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object info = (ASN1Object) status.getValue();
      revocationTime = new ChoiceOfTime(info.getComponentAt(0)).getDate();
      if (info.countComponents() > 1) {
        ASN1Object reason = (ASN1Object) info.getComponentAt(1).getValue();
        revocationReason = ((java.math.BigInteger) reason.getValue()).intValue();
      }
    }
    thisUpdate = new ChoiceOfTime(obj.getComponentAt(2)).getDate();
    for (int i = 3; i < obj.countComponents(); i++) {
      ASN1Object c = obj.getComponentAt(i);
      if (c.getAsnType().getTag() == 0) {
        nextUpdate = new ChoiceOfTime((ASN1Object) c.getValue()).getDate();
      } else {
        try {
          extensions = new X509Extensions((ASN1Object) c.getValue());
        } catch (X509ExtensionException e) {
          throw new CodingException(e.getMessage());
        }
      }
    }
  }

  public CertID getCertID() {
    return certID;
  }

  /** Returns GOOD, REVOKED or UNKNOWN. */
  public int getCertStatus() {
    return certStatus;
  }

  /** Returns the revocation time, or null if the certificate is not revoked. */
  public Date getRevocationTime() {
    return revocationTime;
  }

  /** Returns the CRLReason of a revoked certificate, or -1 if none is given. */
  public int getRevocationReason() {
    return revocationReason;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }

  public Date getNextUpdate() {
    return nextUpdate;
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  public String toString() {
    return certID + ": " + (certStatus == GOOD ? "good" : certStatus == REVOKED ? "revoked at " + revocationTime : "unknown")
        + ", this update " + thisUpdate;
  }
}
