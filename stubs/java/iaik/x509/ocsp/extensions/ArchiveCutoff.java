// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * The OCSP ArchiveCutoff extension (RFC 6960, 4.4.4): ArchiveCutoff ::= GeneralizedTime.
 */
public class ArchiveCutoff extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.6", "ArchiveCutoff");

  private Date cutoffTime;

  public ArchiveCutoff() {
  }

  public ArchiveCutoff(Date cutoffTime) {
    this.cutoffTime = cutoffTime;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      cutoffTime = new ChoiceOfTime(obj).getDate();
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid ArchiveCutoff: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    ChoiceOfTime t = new ChoiceOfTime(cutoffTime);
    t.setEncodingType(ASN.GeneralizedTime);
    return t.toASN1Object();
  }

  public Date getCutoffTime() {
    return cutoffTime;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return String.valueOf(cutoffTime);
  }
}
