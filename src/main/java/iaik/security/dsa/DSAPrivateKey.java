package iaik.security.dsa;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.DSAPrivateKeySpec;

/**
 * This class implements the DSA private key.
 * 
 */
public class DSAPrivateKey extends PrivateKeyInfo implements
    java.security.interfaces.DSAPrivateKey, Serializable {

  /**
   * The DSA private value.
   */
  private BigInteger privateValue;
  /**
   * The DSA parameters.
   */
  private DSAParams params;

  /**
   * The ASN.1 encoded key.
   */
  private transient ASN1 encodedKey;

  /**
   * Create DSA private key with x and p, q, g.
   * 
   * @param x
   *          the private value
   * @param p
   *          the prime
   * @param q
   *          the subprime
   * @param g
   *          the generator
   */
  public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) {
    privateValue = x;
    params = new DSAParams(p, q, g);
    // Must run after params and privateValue are set, as initKeyInfo encodes both.
    initKeyInfo();
  }

  /**
   * Create DSA private key with x and a set of DSA parameters.
   * 
   * @param x
   *          the private value
   * @param params
   *          the parameters
   */
  public DSAPrivateKey(BigInteger x, java.security.interfaces.DSAParams params) {
    privateValue = x;
    this.params = new DSAParams(params);
    initKeyInfo();
  }

  /**
   * Create DSA private key from specification.
   * 
   * @param spec
   *          the DSA private key specification
   */
  public DSAPrivateKey(DSAPrivateKeySpec spec) {
    this(spec.getX(), spec.getP(), spec.getQ(), spec.getG());
  }

  /**
   * Create DSA private key from another DSA private key.
   * 
   * @param prvKey
   *          another DSA private key
   */
  public DSAPrivateKey(java.security.interfaces.DSAPrivateKey prvKey) {
    this(prvKey.getX(), prvKey.getParams());
  }

  /**
   * Create DSA private key from encoded key.
   * 
   * @param encodedKey
   *          encoded key
   */
  public DSAPrivateKey(byte[] encodedKey) throws InvalidKeyException {
    // The superclass parses the input and calls decode, which fills privateValue and params; a
    // parse failure surfaces as InvalidKeyException.
    super(encodedKey);
  }

  /**
   * Create DSA private key from its ASN.1 representation.
   * 
   * @param keyInfo
   *          ASN.1 representation
   * @exception InvalidKeyException
   *              if the ASN1Object does not represent DSA key
   */
  public DSAPrivateKey(ASN1Object keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  /**
   * Create DSA private key from its stream representation.
   * 
   * @param in
   *          the stream
   * @exception InvalidKeyException
   *              if the stream does not contain a DSA key
   * @exception IOException
   *              if an I/O error occurs
   */
  public DSAPrivateKey(InputStream in) throws InvalidKeyException, IOException {
    super(in);
  }

  /**
   * Get the private value.
   * 
   * @return the private value
   */
  @Override
public BigInteger getX() {
    return privateValue;
  }

  /**
   * Get the DSA parameters.
   * 
   * @return the parameters
   */
  @Override
public java.security.interfaces.DSAParams getParams() {
    return params;
  }

  @Override
protected byte[] encode() {
    // encodedKey is transient, so after deserialization it is null until decode runs again.
    return encodedKey.toByteArray();
  }

  @Override
protected void decode(byte[] encodedKey) throws InvalidKeyException {
    try {
      this.encodedKey = new ASN1(encodedKey);
      // The key data holds the private value x as a bare INTEGER, while p, q and g come from the
      // algorithm parameters.
      this.privateValue = (BigInteger) this.encodedKey.toASN1Object().getValue();
      // Unlike the public key, parameters are required here; their absence ends in "No DSA private
      // key.".
      this.params = new DSAParams(private_key_algorithm.getParameter());
    } catch (Exception ex) {
      throw new InvalidKeyException("No DSA private key.");
    }
  }

  private void initKeyInfo() {
    try {
      // Cloned so that setting the parameter does not change the shared AlgorithmID.dsa constant.
      private_key_algorithm = (AlgorithmID) AlgorithmID.dsa.clone();
      private_key_algorithm.setParameter(this.params.toASN1Object());
      this.encodedKey = new ASN1(new INTEGER(privateValue));
    } catch (CodingException ex) {
      // Encoding BigIntegers the key already holds is not expected to fail, so a CodingException
      // is reported as an internal error.
      throw new InternalErrorException(ex);
    }
    // Builds the PKCS#8 structure from private_key_algorithm and encodedKey, so both must be set
    // first.
    createPrivateKeyInfo();
  }

  /**
   * @return "DSA"
   */
  @Override
public String getAlgorithm() {
    return "DSA";
  }

  @Override
public int hashCode() {
    // Throws NullPointerException if params or privateValue is null.
    return params.hashCode() ^ privateValue.hashCode();
  }

  @Override
public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || !(obj instanceof DSAPrivateKey)) {
      return false;
    }

    DSAPrivateKey compareWith = (DSAPrivateKey) obj;
    if (!privateValue.equals(compareWith.getX())) {
      return false;
    }

    if (!params.equals(compareWith.getParams())) {
      return false;
    }
    return true;
  }

  @Override
public String toString() {
    StringBuffer text = new StringBuffer();

    text.append(super.toString() + "\n");

    // Includes the private value x in hex, so this output shows the secret.
    text.append("x: " + privateValue.toString(16) + "\n");
    text.append(params.toString());

    return text.toString();

  }

}
