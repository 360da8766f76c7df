// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * The originator's (ephemeral) public key of a KeyAgreeRecipientInfo (RFC 5652, 6.2.2):
 * <pre>
 * OriginatorPublicKey ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,
 *   publicKey BIT STRING }
 * </pre>
 * the SubjectPublicKeyInfo form of the key. An EC key arrives without its curve (RFC 5753: the
 * parameters are absent or NULL); it is kept as an EcOriginatorPublicKey, which takes the curve
 * from the recipient's private key.
 */
public class OriginatorPublicKey implements KeyIdentifier {

  private PublicKey publicKey;

  public OriginatorPublicKey() {
  }

  public OriginatorPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public OriginatorPublicKey(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    ObjectID algorithm = new AlgorithmID(obj.getComponentAt(0)).getAlgorithm();
    if (ObjectID.Algorithms.id_ecPublicKey.equals(algorithm)) {
      publicKey = new EcOriginatorPublicKey(obj);
    } else {
      try {
        publicKey = PublicKeyInfo.getPublicKey(obj);
      } catch (InvalidKeyException e) {
        throw new CodingException("Invalid originator public key: " + e.getMessage(), e);
      }
    }
  }

  /** @return the SubjectPublicKeyInfo of the key */
  public ASN1Object toASN1Object() throws CodingException {
    if (publicKey instanceof PublicKeyInfo) {
      return ((PublicKeyInfo) publicKey).toASN1Object();
    }
    return DerCoder.decode(publicKey.getEncoded());
  }

  /** @return the originator's public key */
  public PublicKey getPublicKey() {
    return publicKey;
  }

  public int getKeyIdType() {
    return KeyIdentifier.ORIGINATOR_PUBLIC_KEY;
  }

  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }

  public boolean equals(Object obj) {
    return obj instanceof OriginatorPublicKey && publicKey != null
        && publicKey.equals(((OriginatorPublicKey) obj).publicKey);
  }

  public int hashCode() {
    return publicKey == null ? 0 : publicKey.hashCode();
  }

  public String toString() {
    return "OriginatorPublicKey: " + (publicKey == null ? "not set" : publicKey.getAlgorithm());
  }
}
