// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman public key (PKCS #3): the public value y as INTEGER, with the dhKeyAgreement
 * algorithm and the DHParameter structure in its SubjectPublicKeyInfo.
 */
public class DHPublicKey extends PublicKeyInfo implements javax.crypto.interfaces.DHPublicKey {

  private static final long serialVersionUID = 1L;

  static final ObjectID dhKeyAgreement = new ObjectID("1.2.840.113549.1.3.1", "dhKeyAgreement");

  private BigInteger y;
  private DHParameterSpec params;

  public DHPublicKey(BigInteger y, DHParameterSpec params) {
    this.y = y;
    this.params = params;
    public_key_algorithm = new AlgorithmID(dhKeyAgreement, DHParameters.toASN1Object(params));
    createPublicKeyInfo();
  }

  /** Decodes the DER encoding of a SubjectPublicKeyInfo. */
  public DHPublicKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  public DHPublicKey(ASN1Object keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  protected void decode(byte[] keyBits) throws InvalidKeyException {
    try {
      y = (BigInteger) DerCoder.decode(keyBits).getValue();
      params = DHParameters.fromASN1Object(public_key_algorithm.getParameter());
    } catch (CodingException | RuntimeException e) {
      throw new InvalidKeyException("No DH public key: " + e.getMessage());
    }
  }

  protected byte[] encode() {
    return DerCoder.encode(new INTEGER(y));
  }

  public String getAlgorithm() {
    return "DH";
  }

  public BigInteger getY() {
    return y;
  }

  public DHParameterSpec getParams() {
    return params;
  }

  public int hashCode() {
    return y.hashCode();
  }

  public String toString() {
    return "DH public key, y: " + y.toString(16);
  }
}
