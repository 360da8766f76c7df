// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * An RSA private key (PKCS #1, RFC 8017, A.1.2):
 * <pre>
 * RSAPrivateKey ::= SEQUENCE { version INTEGER, modulus, publicExponent, privateExponent, prime1,
 *                              prime2, exponent1, exponent2, coefficient }
 * </pre>
 * carried in a PrivateKeyInfo. A key made from modulus and private exponent only has no CRT values
 * (their getters return null, and they are encoded as 0); as it cannot always offer them, the
 * class is a plain java.security.interfaces.RSAPrivateKey, which every provider computes with.
 */
public class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey {

  private static final long serialVersionUID = 1L;

  private BigInteger n;
  private BigInteger e;
  private BigInteger d;
  private BigInteger p;
  private BigInteger q;
  private BigInteger dp;
  private BigInteger dq;
  private BigInteger qInv;

  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
    this(modulus, null, privateExponent, null, null, null, null, null);
  }

  public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
      BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ,
      BigInteger crtCoefficient) {
    n = modulus;
    e = publicExponent;
    d = privateExponent;
    p = primeP;
    q = primeQ;
    dp = primeExponentP;
    dq = primeExponentQ;
    qInv = crtCoefficient;
    private_key_algorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    createPrivateKeyInfo();
  }

  /** Decodes the DER encoding of a PrivateKeyInfo. */
  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  public RSAPrivateKey(ASN1Object keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  public RSAPrivateKey(InputStream is) throws IOException, InvalidKeyException {
    super(is);
  }

  protected void decode(byte[] key) throws InvalidKeyException {
    try {
      ASN1Object seq = DerCoder.decode(key);
      BigInteger[] v = new BigInteger[8];
      for (int i = 0; i < 8; i++) {
        v[i] = (BigInteger) seq.getComponentAt(i + 1).getValue();
      }
      n = v[0];
      d = v[2];
      e = v[1].signum() != 0 ? v[1] : null;
      if (v[3].signum() != 0) {
        p = v[3];
        q = v[4];
        dp = v[5];
        dq = v[6];
        qInv = v[7];
      }
    } catch (CodingException | RuntimeException ex) {
      throw new InvalidKeyException("No RSA private key: " + ex.getMessage());
    }
  }

  protected byte[] encode() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    for (BigInteger v : new BigInteger[] { n, e, d, p, q, dp, dq, qInv }) {
      seq.addComponent(new INTEGER(v == null ? BigInteger.ZERO : v));
    }
    return DerCoder.encode(seq);
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public BigInteger getModulus() {
    return n;
  }

  /** Returns the public exponent, or null if this key was made without it. */
  public BigInteger getPublicExponent() {
    return e;
  }

  public BigInteger getPrivateExponent() {
    return d;
  }

  /** Returns the prime p, or null if this key has no CRT values (so for the following getters). */
  public BigInteger getPrimeP() {
    return p;
  }

  public BigInteger getPrimeQ() {
    return q;
  }

  public BigInteger getPrimeExponentP() {
    return dp;
  }

  public BigInteger getPrimeExponentQ() {
    return dq;
  }

  public BigInteger getCrtCoefficient() {
    return qInv;
  }

  public boolean equals(Object obj) {
    return obj instanceof java.security.interfaces.RSAPrivateKey
        && n.equals(((java.security.interfaces.RSAPrivateKey) obj).getModulus())
        && d.equals(((java.security.interfaces.RSAPrivateKey) obj).getPrivateExponent());
  }

  public int hashCode() {
    return n.hashCode() ^ d.hashCode();
  }

  public String toString() {
    return "RSA private key (" + n.bitLength() + " bits)";
  }
}
