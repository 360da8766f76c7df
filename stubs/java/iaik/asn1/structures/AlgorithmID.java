// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 * (RFC 5280 4.1.1.2), with the JCA name that implements the algorithm. The constants are shared:
 * clone one before setting parameters on it.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  /** Known algorithms by dotted object identifier: gives a decoded identifier its JCA name. */
  private static final Hashtable<String, AlgorithmID> known = new Hashtable<>();

  // message digests
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA-1");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1", "SHA-1");
  public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA-224", "SHA-224");
  public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256");
  public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384");
  public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512");
  // public key and signature algorithms (RFC 3279, 4055, 5758)
  public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
  public static final AlgorithmID rsaESOAEP = new AlgorithmID("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSA/ECB/OAEPPadding");
  public static final AlgorithmID mgf1 = new AlgorithmID("1.2.840.113549.1.1.8", "MGF1", "MGF1");
  public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
  public static final AlgorithmID sha224WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA");
  public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
  public static final AlgorithmID sha384WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA");
  public static final AlgorithmID sha512WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA");
  public static final AlgorithmID dsaX957 = new AlgorithmID("1.2.840.10040.4.1", "DSA", "DSA");
  public static final AlgorithmID dsa = new AlgorithmID("1.3.14.3.2.12", "DSA", "DSA");
  public static final AlgorithmID dsaWithSHA1 = new AlgorithmID("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA");
  public static final AlgorithmID dsa_With_SHA1 = new AlgorithmID("1.3.14.3.2.27", "dsaWithSHA1", "SHA1withDSA");
  public static final AlgorithmID ecdsaWithSHA1 = new AlgorithmID("1.2.840.10045.4.1", "ecdsa-with-SHA1", "SHA1withECDSA");
  public static final AlgorithmID ecdsa_with_Specified = new AlgorithmID("1.2.840.10045.4.3", "ecdsa-with-Specified", "SPECIFIEDwithECDSA");
  public static final AlgorithmID ecdsa_with_Sha224 = new AlgorithmID("1.2.840.10045.4.3.1", "ecdsa-with-SHA224", "SHA224withECDSA");
  public static final AlgorithmID ecdsa_with_Sha256 = new AlgorithmID("1.2.840.10045.4.3.2", "ecdsa-with-SHA256", "SHA256withECDSA");
  public static final AlgorithmID ecdsa_with_Sha384 = new AlgorithmID("1.2.840.10045.4.3.3", "ecdsa-with-SHA384", "SHA384withECDSA");
  public static final AlgorithmID ecdsa_with_Sha512 = new AlgorithmID("1.2.840.10045.4.3.4", "ecdsa-with-SHA512", "SHA512withECDSA");
  // key agreement (RFC 2631, RFC 5753)
  public static final AlgorithmID esdh = new AlgorithmID("1.2.840.113549.1.9.16.3.5", "ESDH", "ESDH");
  public static final AlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new AlgorithmID("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme", "ECDH");
  public static final AlgorithmID dhSinglePass_stdDH_sha224kdf_scheme = new AlgorithmID("1.3.132.1.11.0", "dhSinglePass-stdDH-sha224kdf-scheme", "ECDH");
  public static final AlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new AlgorithmID("1.3.132.1.11.1", "dhSinglePass-stdDH-sha256kdf-scheme", "ECDH");
  public static final AlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new AlgorithmID("1.3.132.1.11.2", "dhSinglePass-stdDH-sha384kdf-scheme", "ECDH");
  public static final AlgorithmID dhSinglePass_stdDH_sha512kdf_scheme = new AlgorithmID("1.3.132.1.11.3", "dhSinglePass-stdDH-sha512kdf-scheme", "ECDH");
  public static final AlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new AlgorithmID("1.3.133.16.840.63.0.3", "dhSinglePass-cofactorDH-sha1kdf-scheme", "ECCDH");
  public static final AlgorithmID dhSinglePass_cofactorDH_sha224kdf_scheme = new AlgorithmID("1.3.132.1.14.0", "dhSinglePass-cofactorDH-sha224kdf-scheme", "ECCDH");
  public static final AlgorithmID dhSinglePass_cofactorDH_sha256kdf_scheme = new AlgorithmID("1.3.132.1.14.1", "dhSinglePass-cofactorDH-sha256kdf-scheme", "ECCDH");
  public static final AlgorithmID dhSinglePass_cofactorDH_sha384kdf_scheme = new AlgorithmID("1.3.132.1.14.2", "dhSinglePass-cofactorDH-sha384kdf-scheme", "ECCDH");
  public static final AlgorithmID dhSinglePass_cofactorDH_sha512kdf_scheme = new AlgorithmID("1.3.132.1.14.3", "dhSinglePass-cofactorDH-sha512kdf-scheme", "ECCDH");
  // content encryption
  public static final AlgorithmID des_CBC = new AlgorithmID("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static final AlgorithmID des_EDE3_CBC = new AlgorithmID("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID rc2_CBC = new AlgorithmID("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static final AlgorithmID idea_CBC = new AlgorithmID("1.3.6.1.4.1.188.7.1.1.2", "IDEA-CBC", "IDEA/CBC/PKCS5Padding");
  public static final AlgorithmID cast5_CBC = new AlgorithmID("1.2.840.113533.7.66.10", "CAST5-CBC", "CAST128/CBC/PKCS5Padding");
  public static final AlgorithmID aes_128_ECB = new AlgorithmID("2.16.840.1.101.3.4.1.1", "AES-128-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES-128-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_192_ECB = new AlgorithmID("2.16.840.1.101.3.4.1.21", "AES-192-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_192_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.22", "AES-192-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_256_ECB = new AlgorithmID("2.16.840.1.101.3.4.1.41", "AES-256-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_256_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.42", "AES-256-CBC", "AES/CBC/PKCS5Padding");
  // key wrap (RFC 3370, RFC 3394, RFC 3211); the implementation name reads <cipher>Wrap<key algorithm>
  public static final AlgorithmID aes_128_wrap = new AlgorithmID("2.16.840.1.101.3.4.1.5", "AES-128-Wrap", "AESWrap");
  public static final AlgorithmID aes_192_wrap = new AlgorithmID("2.16.840.1.101.3.4.1.25", "AES-192-Wrap", "AESWrap");
  public static final AlgorithmID aes_256_wrap = new AlgorithmID("2.16.840.1.101.3.4.1.45", "AES-256-Wrap", "AESWrap");
  public static final AlgorithmID cms_3DES_wrap = new AlgorithmID("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrapDESede");
  public static final AlgorithmID cms_rc2_wrap = new AlgorithmID("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2WrapRC2");
  public static final AlgorithmID cms_cast5_wrap = new AlgorithmID("1.2.840.113533.7.66.15", "CMSCAST5wrap", "CAST128WrapCAST128");
  public static final AlgorithmID cms_idea_wrap = new AlgorithmID("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrapIDEA");
  public static final AlgorithmID cms_pwri_kek = new AlgorithmID("1.2.840.113549.1.9.16.3.9", "CMS-PWRI-KEK", "PWRI-KEK");
  // key derivation (RFC 8018)
  public static final AlgorithmID pbkdf2 = new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2WithParameter");

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String name;
  private String implementationName;
  /** Whether absent parameters are written as NULL. */
  private boolean absentAsNull = true;

  /** An empty identifier, to be decoded. */
  public AlgorithmID() {
  }

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
  }

  /** Decodes an AlgorithmIdentifier. */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** Reads an AlgorithmIdentifier from the stream. */
  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * @param oid the dotted object identifier
   * @param name the name of the algorithm
   */
  public AlgorithmID(String oid, String name) {
    this(oid, name, null);
  }

  /**
   * @param oid the dotted object identifier
   * @param name the name of the algorithm
   * @param implementationName the JCA name that implements it
   */
  public AlgorithmID(String oid, String name, String implementationName) {
    this.algorithm = new ObjectID(oid, name);
    this.name = name;
    this.implementationName = implementationName;
    if (implementationName != null) {
      known.putIfAbsent(oid, this);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1
        || obj.countComponents() > 2 || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("AlgorithmIdentifier must be a SEQUENCE { OBJECT IDENTIFIER, ANY }");
    }
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() == 2 ? obj.getComponentAt(1) : null;
    // encode again as it came: absent parameters stay absent
    absentAsNull = parameter != null;
    name = null;
    implementationName = null;
  }

  /** @return SEQUENCE { algorithm, parameters }, absent parameters written as NULL unless
   *  {@link #encodeAbsentParametersAsNull(boolean)} turned that off */
  public ASN1Object toASN1Object() {
    return toASN1Object(absentAsNull);
  }

  /**
   * @param absentAsNull whether absent parameters are written as NULL (false: left out)
   */
  public ASN1Object toASN1Object(boolean absentAsNull) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    } else if (absentAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  /** Chooses whether {@link #toASN1Object()} writes absent parameters as NULL. */
  public void encodeAbsentParametersAsNull(boolean absentAsNull) {
    this.absentAsNull = absentAsNull;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /** @return the name of the algorithm */
  public String getName() {
    if (name != null) {
      return name;
    }
    AlgorithmID k = known.get(algorithm.getID());
    return k != null ? k.name : algorithm.getName();
  }

  /**
   * @return the JCA name that implements the algorithm (e.g. "AES/CBC/PKCS5Padding")
   * @exception NoSuchAlgorithmException if none is known for this object identifier
   */
  public String getImplementationName() throws NoSuchAlgorithmException {
    if (implementationName != null) {
      return implementationName;
    }
    AlgorithmID k = known.get(algorithm.getID());
    if (k == null) {
      throw new NoSuchAlgorithmException("No implementation known for " + algorithm);
    }
    return k.implementationName;
  }

  /**
   * @return the algorithm part of the implementation name (e.g. "AES")
   */
  public String getRawImplementationName() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    int slash = n.indexOf('/');
    return slash < 0 ? n : n.substring(0, slash);
  }

  /** @return a MessageDigest of this algorithm */
  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(getImplementationName());
    } catch (NoSuchAlgorithmException e) {
      return MessageDigest.getInstance(algorithm.getID());
    }
  }

  /** @return a KeyGenerator for keys of this algorithm */
  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    return KeyGenerator.getInstance(getRawImplementationName());
  }

  /** @return a Cipher of this algorithm (not initialized) */
  public Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
    return Cipher.getInstance(getImplementationName());
  }

  /**
   * @return the parameters as AlgorithmParameters, or null if there are none
   * @exception NoSuchAlgorithmException if no provider reads parameters of this algorithm
   */
  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
    if (parameter == null || parameter.isA(ASN.NULL)) {
      return null;
    }
    NoSuchAlgorithmException last = null;
    String raw = null;
    try {
      raw = getRawImplementationName();
    } catch (NoSuchAlgorithmException e) {
      last = e;
    }
    for (String n : new String[] { getName(), raw, algorithm.getID() }) {
      if (n == null) {
        continue;
      }
      try {
        return getAlgorithmParameters(n);
      } catch (NoSuchAlgorithmException e) {
        last = e;
      }
    }
    throw last;
  }

  /**
   * @param algorithmName the JCA name of the parameters
   * @return the parameters as AlgorithmParameters of that name, or null if there are none
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithmName)
      throws NoSuchAlgorithmException {
    if (parameter == null || parameter.isA(ASN.NULL)) {
      return null;
    }
    AlgorithmParameters params = AlgorithmParameters.getInstance(algorithmName);
    try {
      params.init(DerCoder.encode(parameter));
    } catch (IOException e) {
      NoSuchAlgorithmException n = new NoSuchAlgorithmException(
          "Invalid " + algorithmName + " parameters: " + e.getMessage());
      n.initCause(e);
      throw n;
    }
    return params;
  }

  /** Sets the parameters from their encoding. */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException e) {
      throw new IllegalArgumentException("Cannot encode the parameters: " + e.getMessage(), e);
    }
  }

  /**
   * @return this identifier as the toolkit's own AlgorithmID class, which takes it in a
   *         constructor
   */
  public com.solrator.toolkit.asn1.structures.AlgorithmID toEntrustAlgorithmID() {
    return new com.solrator.toolkit.asn1.structures.AlgorithmID(this);
  }

  /** @return a copy (the parameter object is shared) */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  /** Equal if the object identifiers are. */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm != null
        && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  public String toString() {
    return getName();
  }
}
