// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * The SubjectKeyIdentifier extension (RFC 5280, 4.2.1.2): KeyIdentifier ::= OCTET STRING.
 */
public class SubjectKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private byte[] keyIdentifier;

  public SubjectKeyIdentifier() {
  }

  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates the key identifier of the given key as the SHA-1 hash of the value of its
   * subjectPublicKey BIT STRING (RFC 5280, 4.2.1.2, method 1).
   */
  public SubjectKeyIdentifier(PublicKey key) throws NoSuchAlgorithmException {
    byte[] bits;
    try {
      bits = (byte[]) DerCoder.decode(key.getEncoded()).getComponentAt(1).getValue();
    } catch (CodingException e) {
      throw new IllegalArgumentException("Cannot read the public key: " + e.getMessage());
    }
    keyIdentifier = MessageDigest.getInstance("SHA-1").digest(bits);
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      keyIdentifier = (byte[]) ((OCTET_STRING) obj).getValue();
    } catch (ClassCastException e) {
      throw new X509ExtensionException("SubjectKeyIdentifier must be an OCTET STRING");
    }
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier);
  }

  /** Returns the key identifier. */
  public byte[] get() {
    return keyIdentifier;
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(keyIdentifier);
  }

  public String toString() {
    return keyIdentifier == null ? "" : java.util.HexFormat.of().formatHex(keyIdentifier);
  }
}
