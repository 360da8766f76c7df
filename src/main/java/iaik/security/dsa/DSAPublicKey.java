package iaik.security.dsa;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.DSAPublicKeySpec;

/**
 * This class implements the DSA public key.
 * 
 */
public class DSAPublicKey extends PublicKeyInfo implements
    java.security.interfaces.DSAPublicKey, Serializable {

  /**
   * The public value <tt>y</tt>.
   */
  private BigInteger publicValue;
  /**
   * The DSA parameters.
   */
  private DSAParams params;

  /**
   * The ASN.1 encoded key.
   */
  private transient ASN1 encodedKey;

  /**
   * Create a (<tt>y</tt>;<tt>p</tt>;<tt>q</tt>;<tt>g</tt>) triple used as
   * public DSA key.
   * 
   * @param y
   *          the public value
   * @param p
   *          a large prime
   * @param q
   *          a prime divisior of <tt>p-1</tt>
   * @param g
   *          a generator of the multiplicative group of order <tt>q</tt> in the
   *          finite field GF(<tt>p</tt>)
   */
  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
    this.publicValue = y;
    this.params = new DSAParams(p, q, g);
    // Must run after publicValue and params are set, as initKeyInfo encodes both.
    initKeyInfo();
  }

  /**
   * Creates a public DSA key from a public value and a set of DSA parameters.
   * 
   * @param y
   *          the public value
   * @param params
   *          the DSA parameters used for this key
   */
  public DSAPublicKey(BigInteger y, java.security.interfaces.DSAParams params) {
    this.publicValue = y;
    this.params = new DSAParams(params);
    initKeyInfo();
  }

  /**
   * Create DSA public key from specification.
   * 
   * @param spec
   *          DSA public key specification
   */
  public DSAPublicKey(DSAPublicKeySpec spec) {
    this(spec.getY(), spec.getP(), spec.getQ(), spec.getG());
  }

  /**
   * Create DSA public key from another public key.
   * 
   * @param pubKey
   *          another public key
   */
  public DSAPublicKey(java.security.interfaces.DSAPublicKey pubKey) {
    this(pubKey.getY(), pubKey.getParams());
  }

  /**
   * Create DSA public key from encoded key
   * 
   * @param encodedKey
   *          encoded key
   */
  public DSAPublicKey(byte[] encodedKey) throws InvalidKeyException {
    // The superclass parses the input and calls decode, which fills publicValue and, when present,
    // params.
    super(encodedKey);
  }

  /**
   * Create DSA public key from its ASN.1 representation.
   * 
   * @param keyInfo
   *          ASN.1 representation
   * @exception InvalidKeyException
   *              if the ASN1Object does not represent DSA key
   */
  public DSAPublicKey(ASN1Object keyInfo) throws InvalidKeyException {
    super(keyInfo);
  }

  /**
   * Create DSA public key from its stream representation.
   * 
   * @param in
   *          the stream
   * @exception InvalidKeyException
   *              if the stream does not contain a DSA key
   * @exception IOException
   *              if an I/O error occurs
   */
  public DSAPublicKey(InputStream in) throws InvalidKeyException, IOException {
    super(in);
  }

  /**
   * Get the public value.
   * 
   * @return the public value
   */
  @Override
public BigInteger getY() {
    return publicValue;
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

  /**
   * @return "DSA"
   */
  @Override
public String getAlgorithm() {
    return "DSA";
  }

  @Override
protected void decode(byte[] encodedKey) throws InvalidKeyException {
    try {
      this.encodedKey = new ASN1(encodedKey);
      // The key data holds y as a bare INTEGER; p, q and g come from the algorithm identifier.
      this.publicValue = (BigInteger) this.encodedKey.toASN1Object().getValue();
      // the parameters are optional in the ASN.1 encoding of a public key
      ASN1Object params = public_key_algorithm.getParameter();
      // When the encoding has no parameters, params stays null, and getParams, hashCode and equals
      // must allow for that.
      if (params != null) {
        this.params = new DSAParams(params);
      }
    } catch (Exception ex2) {
      throw new InvalidKeyException("No DSA public key.");
    }
  }

  @Override
protected byte[] encode() {
    return encodedKey.toByteArray();
  }

  private void initKeyInfo() {
    try {
      // Cloned so that setting the parameter does not change the shared AlgorithmID.dsa constant.
      public_key_algorithm = (AlgorithmID) AlgorithmID.dsa.clone();
      public_key_algorithm.setParameter(this.params.toASN1Object());
      this.encodedKey = new ASN1(new INTEGER(publicValue));
    } catch (CodingException ex) {
      throw new InternalErrorException(ex);
    }
    // Builds the X.509 key info from public_key_algorithm and encodedKey, so both must be set
    // first.
    createPublicKeyInfo();
  }

  @Override
public int hashCode() {
    // A null params adds 0, so keys without parameters hash on y alone.
    return (params == null ? 0 : params.hashCode()) ^ publicValue.hashCode();
  }

  @Override
public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || !(obj instanceof DSAPublicKey)) {
      return false;
    }

    DSAPublicKey compareWith = (DSAPublicKey) obj;
    if (!publicValue.equals(compareWith.getY())) {
      return false;
    }

    // Two keys match on parameters only if both are null or both are equal.
    if (params == null ? compareWith.getParams() != null : !params.equals(compareWith.getParams())) {
      return false;
    }
    return true;
  }

}
