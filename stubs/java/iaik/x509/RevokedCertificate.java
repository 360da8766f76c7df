// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.extensions.ReasonCode;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Set;

/**
 * An entry of a CRL (RFC 5280, 5.1):
 * <pre>
 * SEQUENCE { userCertificate CertificateSerialNumber, revocationDate Time,
 *            crlEntryExtensions Extensions OPTIONAL }
 * </pre>
 */
public class RevokedCertificate extends java.security.cert.X509CRLEntry {

  private BigInteger serialNumber;
  private Date revocationDate;
  private ASN1Object revocationTime;
  private X509Extensions extensions;

  public RevokedCertificate() {
  }

  /** Parses a revoked certificate entry. */
  public RevokedCertificate(ASN1Object obj) throws CodingException {
    serialNumber = (BigInteger) obj.getComponentAt(0).getValue();
    revocationTime = obj.getComponentAt(1);
    revocationDate = new ChoiceOfTime(revocationTime).getDate();
    if (obj.countComponents() > 2) {
      try {
        extensions = new X509Extensions(obj.getComponentAt(2));
      } catch (X509ExtensionException e) {
        throw new CodingException(e.getMessage());
      }
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(serialNumber));
    seq.addComponent(revocationTime != null ? revocationTime : new ChoiceOfTime(revocationDate).toASN1Object());
    if (extensions != null && extensions.hasExtensions()) {
      try {
        seq.addComponent(extensions.toASN1Object());
      } catch (X509ExtensionException e) {
        throw new CodingException(e.getMessage());
      }
    }
    return seq;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public Date getRevocationDate() {
    return revocationDate;
  }

  /** Returns the entry extension with the given OID, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  /** Returns the reason code of this entry, or null if it has none (or it cannot be read). */
  public ReasonCode getReasonCode() {
    try {
      return (ReasonCode) getExtension(ReasonCode.oid);
    } catch (X509ExtensionInitException e) {
      return null;
    }
  }

  public byte[] getEncoded() throws CRLException {
    try {
      return DerCoder.encode(toASN1Object());
    } catch (CodingException e) {
      throw new CRLException(e.getMessage());
    }
  }

  public boolean hasExtensions() {
    return extensions != null && extensions.hasExtensions();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return extensions != null && extensions.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return extensions == null ? null : extensions.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return extensions == null ? null : extensions.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    byte[] v = extensions == null ? null : extensions.getRawValue(new ObjectID(oid));
    return v == null ? null : DerCoder.encode(new OCTET_STRING(v));
  }

  public String toString() {
    return "Serial number: " + serialNumber + ", revoked: " + revocationDate
        + (hasExtensions() ? ", " + extensions.countExtensions() + " extension(s)" : "");
  }
}
