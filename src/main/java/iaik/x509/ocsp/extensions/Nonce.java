package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.V3Extension;

/** Nonce
 * The Nonce extension, carrying its value as an OCTET STRING.
 */
public class Nonce extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.2", "Nonce");
  private byte[] nonce;

  /**
   * Creates a new, empty Nonce extension.
   */
  public Nonce() {}

  public Nonce(byte[] nonce) {
    this.nonce = nonce;
  }
  
  /**
   * Returns the ObjectID of this Nonce.
   */
  public ObjectID getObjectID() {
    return oid;
  }

  /**
   * Initializes this Nonce from the value of the given ASN1Object.
   */
  public void init(ASN1Object obj) {
    // Takes the OCTET STRING content as the nonce; the array is held as given.
    nonce = (byte[]) obj.getValue();
  }

  /**
   * Returns this Nonce as ASN1Object.
   */
  public ASN1Object toASN1Object() {
    // Encodes the stored array directly; an extension made without a value has no bytes to encode.
    return new OCTET_STRING(nonce);
  }

  /**
   * Sets the nonce.
   */
  public void setValue(byte[] nonce) {
    this.nonce = nonce;
  }

  /**
   * Returns the nonce.
   */
  public byte[] getValue() {
    return nonce;
  }

  /**
   * All nonces share one hash, so equal-hash objects may still differ in their bytes.
   */
  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return Util.toString(nonce);
  }

}
