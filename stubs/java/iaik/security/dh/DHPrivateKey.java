// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key (PKCS #3): the private value x as INTEGER, with the
 * dhKeyAgreement algorithm and the DHParameter structure in its PrivateKeyInfo.
 */
public class DHPrivateKey extends PrivateKeyInfo implements javax.crypto.interfaces.DHPrivateKey {

  private static final long serialVersionUID = 1L;

  private BigInteger x;
  private DHParameterSpec params;

  public DHPrivateKey(BigInteger x, DHParameterSpec params) {
    this.x = x;
    this.params = params;
    private_key_algorithm = new AlgorithmID(DHPublicKey.dhKeyAgreement, DHParameters.toASN1Object(params));
    createPrivateKeyInfo();
  }

  /** Decodes the DER encoding of a PrivateKeyInfo. */
  public DHPrivateKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  public DHPrivateKey(ASN1Object keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  protected void decode(byte[] key) throws InvalidKeyException {
    try {
      x = (BigInteger) DerCoder.decode(key).getValue();
      params = DHParameters.fromASN1Object(private_key_algorithm.getParameter());
    } catch (CodingException | RuntimeException e) {
      throw new InvalidKeyException("No DH private key: " + e.getMessage());
    }
  }

  protected byte[] encode() {
    return DerCoder.encode(new INTEGER(x));
  }

  public String getAlgorithm() {
    return "DH";
  }

  public BigInteger getX() {
    return x;
  }

  public DHParameterSpec getParams() {
    return params;
  }

  public int hashCode() {
    return x.hashCode();
  }

  public String toString() {
    return "DH private key";
  }
}
