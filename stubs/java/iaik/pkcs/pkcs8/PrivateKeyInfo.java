// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs8;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * A private key in its PKCS#8 form (RFC 5208, 5):
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 *                               privateKey OCTET STRING, attributes [0] IMPLICIT Attributes OPTIONAL }
 * </pre>
 * A subclass decodes and encodes the privateKey octets ({@link #decode(byte[])},
 * {@link #encode()}) and sets {@link #private_key_algorithm}.
 */
public abstract class PrivateKeyInfo implements PrivateKey, ASN1Type {

  private static final long serialVersionUID = 1L;

  /** Key classes by the OID of their algorithm. */
  private static final Map<String, String> KEY_CLASSES = new HashMap<>();

  static {
    KEY_CLASSES.put("1.2.840.113549.1.1.1", "iaik.security.rsa.RSAPrivateKey");
    KEY_CLASSES.put("1.2.840.10040.4.1", "iaik.security.dsa.DSAPrivateKey");
    KEY_CLASSES.put("1.2.840.10045.2.1", "com.solrator.toolkit.security.crypto.ec.EcPrivateKey");
    KEY_CLASSES.put("1.2.840.10046.2.1", "iaik.security.dh.ESDHPrivateKey");
    KEY_CLASSES.put("1.2.840.113549.1.3.1", "iaik.security.dh.DHPrivateKey");
  }

  /** The algorithm of this key, with its parameters. */
  protected AlgorithmID private_key_algorithm;

  /** The PrivateKeyInfo structure, once decoded or created. */
  protected ASN1 private_key_info;

  protected PrivateKeyInfo() {
  }

  public PrivateKeyInfo(ASN1Object obj) throws InvalidKeyException {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public PrivateKeyInfo(byte[] encoded) throws InvalidKeyException {
    try {
      decode(DerCoder.decode(encoded));
    } catch (CodingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public PrivateKeyInfo(InputStream is) throws IOException, InvalidKeyException {
    try {
      decode(DerCoder.decode(is));
    } catch (CodingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Decodes a PrivateKeyInfo: sets the algorithm and hands the privateKey octets to
   * {@link #decode(byte[])}.
   */
  public void decode(ASN1Object obj) throws CodingException {
    private_key_algorithm = new AlgorithmID(obj.getComponentAt(1));
    byte[] key = (byte[]) obj.getComponentAt(2).getValue();
    try {
      decode(key);
    } catch (InvalidKeyException e) {
      throw new CodingException(e.getMessage());
    }
    private_key_info = new ASN1(obj);
  }

  /** Decodes the privateKey octets. */
  protected abstract void decode(byte[] privateKey) throws InvalidKeyException;

  /** Returns the privateKey octets. */
  protected abstract byte[] encode();

  public abstract String getAlgorithm();

  /**
   * Builds the PrivateKeyInfo structure from private_key_algorithm and {@link #encode()}.
   */
  protected void createPrivateKeyInfo() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(private_key_algorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encode()));
    try {
      private_key_info = new ASN1(seq);
    } catch (CodingException e) {
      throw new InternalErrorException("Cannot encode PrivateKeyInfo: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    if (private_key_info == null) {
      createPrivateKeyInfo();
    }
    return private_key_info.toASN1Object();
  }

  public byte[] getEncoded() {
    if (private_key_info == null) {
      createPrivateKeyInfo();
    }
    return private_key_info.toByteArray();
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public String toString() {
    return getAlgorithm() + " private key";
  }

  /**
   * Creates the private key that the given PrivateKeyInfo holds, as an instance of the key class
   * for its algorithm, or of the JDK's when there is none.
   */
  public static PrivateKey getPrivateKey(ASN1Object keyInfo) throws InvalidKeyException {
    return getPrivateKey(DerCoder.encode(keyInfo));
  }

  /**
   * Creates the private key from the DER encoding of a PrivateKeyInfo.
   */
  public static PrivateKey getPrivateKey(byte[] encoded) throws InvalidKeyException {
    String oid;
    try {
      oid = ((ObjectID) DerCoder.decode(encoded).getComponentAt(1).getComponentAt(0)).getID();
    } catch (CodingException | ClassCastException e) {
      throw new InvalidKeyException("No PrivateKeyInfo: " + e.getMessage());
    }
    String cls = KEY_CLASSES.get(oid);
    if (cls != null) {
      try {
        return (PrivateKey) Class.forName(cls).getConstructor(byte[].class).newInstance((Object) encoded);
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
        return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      } catch (Exception e) {
        // try the next one
      }
    }
    throw new InvalidKeyException("Unsupported private key algorithm " + oid);
  }
}
