// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * An RSA public key (PKCS #1, RFC 8017, A.1.1):
 * RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER },
 * carried in a SubjectPublicKeyInfo with the rsaEncryption algorithm.
 */
public class RSAPublicKey extends PublicKeyInfo implements java.security.interfaces.RSAPublicKey {

  private static final long serialVersionUID = 1L;

  private BigInteger modulus;
  private BigInteger publicExponent;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    public_key_algorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    createPublicKeyInfo();
  }

  /** Decodes the DER encoding of a SubjectPublicKeyInfo. */
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  public RSAPublicKey(ASN1Object keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  public RSAPublicKey(InputStream is) throws IOException, InvalidKeyException {
    super(is);
  }

  protected void decode(byte[] keyBits) throws InvalidKeyException {
    try {
      ASN1Object seq = DerCoder.decode(keyBits);
      modulus = (BigInteger) seq.getComponentAt(0).getValue();
      publicExponent = (BigInteger) seq.getComponentAt(1).getValue();
    } catch (CodingException | RuntimeException e) {
      throw new InvalidKeyException("No RSA public key: " + e.getMessage());
    }
  }

  protected byte[] encode() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(modulus));
    seq.addComponent(new INTEGER(publicExponent));
    return DerCoder.encode(seq);
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public int hashCode() {
    return modulus.hashCode() ^ publicExponent.hashCode();
  }

  public String toString() {
    return "RSA public key (" + modulus.bitLength() + " bits), public exponent " + publicExponent;
  }
}
