// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The AuthorityKeyIdentifier extension (RFC 5280, 4.2.1.1):
 * <pre>
 * SEQUENCE { keyIdentifier [0] KeyIdentifier OPTIONAL, authorityCertIssuer [1] GeneralNames OPTIONAL,
 *            authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL }  -- implicit tags
 * </pre>
 */
public class AuthorityKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

  private byte[] keyIdentifier;
  private GeneralNames authorityCertIssuer;
  private BigInteger authorityCertSerialNumber;

  public AuthorityKeyIdentifier() {
  }

  public AuthorityKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    keyIdentifier = null;
    authorityCertIssuer = null;
    authorityCertSerialNumber = null;
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        switch (c.getAsnType().getTag()) {
          case 0:
            c.forceImplicitlyTagged(ASN.OCTET_STRING);
            keyIdentifier = (byte[]) ((ASN1Object) c.getValue()).getValue();
            break;
          case 1:
            c.forceImplicitlyTagged(ASN.SEQUENCE);
            authorityCertIssuer = new GeneralNames((ASN1Object) c.getValue());
            break;
          case 2:
            c.forceImplicitlyTagged(ASN.INTEGER);
            authorityCertSerialNumber = (BigInteger) ((ASN1Object) c.getValue()).getValue();
            break;
          default:
            throw new X509ExtensionException("Unknown AuthorityKeyIdentifier field [" + c.getAsnType().getTag() + "]");
        }
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid AuthorityKeyIdentifier: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    if (keyIdentifier != null) {
      seq.addComponent(new CON_SPEC(0, new OCTET_STRING(keyIdentifier), true));
    }
    if (authorityCertIssuer != null) {
      try {
        seq.addComponent(new CON_SPEC(1, authorityCertIssuer.toASN1Object(), true));
      } catch (CodingException e) {
        throw new X509ExtensionException(e.getMessage());
      }
    }
    if (authorityCertSerialNumber != null) {
      seq.addComponent(new CON_SPEC(2, new INTEGER(authorityCertSerialNumber), true));
    }
    return seq;
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  public void setKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public GeneralNames getAuthorityCertIssuer() {
    return authorityCertIssuer;
  }

  public void setAuthorityCertIssuer(GeneralNames issuer) {
    this.authorityCertIssuer = issuer;
  }

  public BigInteger getAuthorityCertSerialNumber() {
    return authorityCertSerialNumber;
  }

  public void setAuthorityCertSerialNumber(BigInteger serialNumber) {
    this.authorityCertSerialNumber = serialNumber;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (keyIdentifier != null) {
      sb.append("keyIdentifier: ").append(java.util.HexFormat.of().formatHex(keyIdentifier)).append('\n');
    }
    if (authorityCertIssuer != null) {
      sb.append("authorityCertIssuer: ").append(authorityCertIssuer).append('\n');
    }
    if (authorityCertSerialNumber != null) {
      sb.append("authorityCertSerialNumber: ").append(authorityCertSerialNumber).append('\n');
    }
    return sb.toString();
  }
}
