// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A public key in its X.509 SubjectPublicKeyInfo form (RFC 5280, 4.1):
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 * </pre>
 * A subclass decodes and encodes the key bits ({@link #decode(byte[])}, {@link #encode()}) and
 * sets {@link #public_key_algorithm}; this class does the surrounding structure.
 */
public abstract class PublicKeyInfo implements PublicKey, ASN1Type {

  private static final long serialVersionUID = 1L;

  /** Key classes by the OID of their algorithm. */
  private static final Map<String, String> KEY_CLASSES = new HashMap<>();

  static {
    KEY_CLASSES.put("1.2.840.113549.1.1.1", "iaik.security.rsa.RSAPublicKey");
    KEY_CLASSES.put("1.2.840.10040.4.1", "iaik.security.dsa.DSAPublicKey");
    KEY_CLASSES.put("1.2.840.10045.2.1", "com.solrator.toolkit.security.crypto.ec.EcPublicKey");
    KEY_CLASSES.put("1.2.840.10046.2.1", "iaik.security.dh.ESDHPublicKey");
    KEY_CLASSES.put("1.2.840.113549.1.3.1", "iaik.security.dh.DHPublicKey");
  }

  /** The algorithm of this key, with its parameters. */
  protected AlgorithmID public_key_algorithm;

  /** The SubjectPublicKeyInfo structure, once decoded or created. */
  private transient ASN1Object keyInfo;

  protected PublicKeyInfo() {
  }

  public PublicKeyInfo(ASN1Object obj) throws InvalidKeyException {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public PublicKeyInfo(byte[] encoded) throws InvalidKeyException {
    try {
      decode(DerCoder.decode(encoded));
    } catch (CodingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public PublicKeyInfo(InputStream is) throws IOException, InvalidKeyException {
    try {
      decode(DerCoder.decode(is));
    } catch (CodingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Decodes a SubjectPublicKeyInfo: sets the algorithm and hands the key bits to
   * {@link #decode(byte[])}.
   */
  public void decode(ASN1Object obj) throws CodingException {
    public_key_algorithm = new AlgorithmID(obj.getComponentAt(0));
    byte[] bits = (byte[]) obj.getComponentAt(1).getValue();
    try {
      decode(bits);
    } catch (InvalidKeyException e) {
      throw new CodingException(e.getMessage());
    }
    keyInfo = obj;
  }

  /** Decodes the subjectPublicKey bits. */
  protected abstract void decode(byte[] keyBits) throws InvalidKeyException;

  /** Returns the subjectPublicKey bits. */
  protected abstract byte[] encode();

  public abstract String getAlgorithm();

  /**
   * Builds the SubjectPublicKeyInfo structure from public_key_algorithm and {@link #encode()}.
   */
  protected void createPublicKeyInfo() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(public_key_algorithm.toASN1Object());
    seq.addComponent(new BIT_STRING(encode()));
    keyInfo = seq;
  }

  public ASN1Object toASN1Object() {
    if (keyInfo == null) {
      createPublicKeyInfo();
    }
    return keyInfo;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public String getFormat() {
    return "X.509";
  }

  /** Returns the SHA-1 hash of the encoding of this key. */
  public byte[] getFingerprint() {
    try {
      return java.security.MessageDigest.getInstance("SHA-1").digest(getEncoded());
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean equals(Object obj) {
    return obj instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) obj).getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(getEncoded());
  }

  public String toString() {
    return getAlgorithm() + " public key (" + public_key_algorithm + ")";
  }

  /**
   * Creates the public key that the given SubjectPublicKeyInfo holds, as an instance of the key
   * class for its algorithm, or of the JDK's when there is none.
   */
  public static PublicKey getPublicKey(ASN1Object keyInfo) throws InvalidKeyException {
    return getPublicKey(DerCoder.encode(keyInfo));
  }

  /**
   * Creates the public key from the DER encoding of a SubjectPublicKeyInfo.
   */
  public static PublicKey getPublicKey(byte[] encoded) throws InvalidKeyException {
    String oid;
    try {
      oid = ((ObjectID) DerCoder.decode(encoded).getComponentAt(0).getComponentAt(0)).getID();
    } catch (CodingException | ClassCastException e) {
      throw new InvalidKeyException("No SubjectPublicKeyInfo: " + e.getMessage());
    }
    String cls = KEY_CLASSES.get(oid);
    if (cls != null) {
      try {
        return (PublicKey) Class.forName(cls).getConstructor(byte[].class).newInstance((Object) encoded);
      } catch (java.lang.reflect.InvocationTargetException e) {
        if (e.getCause() instanceof InvalidKeyException) {
          throw (InvalidKeyException) e.getCause();
        }
      } catch (ReflectiveOperationException | LinkageError e) {
        // fall back to the JDK below
      }
    }
    for (String alg : new String[] { "RSA", "EC", "DSA", "Ed25519", "Ed448", "X25519", "X448", "DH" }) {
      try {
        return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(encoded));
      } catch (Exception e) {
        // try the next one
      }
    }
    throw new InvalidKeyException("Unsupported public key algorithm " + oid);
  }
}
