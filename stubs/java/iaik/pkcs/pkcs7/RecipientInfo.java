// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * RecipientInfo (PKCS#7 10.2): the content encryption key encrypted with the recipient's public
 * (RSA) key.
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *   version Version,  -- 0
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 * </pre>
 */
public class RecipientInfo implements ASN1Type {

  private IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID keyEncryptionAlgorithm;
  private PublicKey recipientKey;
  private byte[] encryptedKey;

  public RecipientInfo() {
  }

  /**
   * A recipient whose certificate's public key encrypts the content encryption key.
   * @exception NoSuchAlgorithmException if no cipher of the key encryption algorithm is installed
   */
  public RecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm)
      throws NoSuchAlgorithmException {
    try {
      Cipher.getInstance(keyEncryptionAlgorithm.getImplementationName());
    } catch (GeneralSecurityException e) {
      throw new NoSuchAlgorithmException("No cipher for " + keyEncryptionAlgorithm.getName());
    }
    this.issuerAndSerialNumber = new IssuerAndSerialNumber(recipientCertificate);
    this.keyEncryptionAlgorithm = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.recipientKey = recipientCertificate.getPublicKey();
  }

  public RecipientInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    int version = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    if (version != 0) {
      throw new CodingException("Unsupported RecipientInfo version " + version);
    }
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj.getComponentAt(1));
    keyEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey = (byte[]) obj.getComponentAt(3).getValue();
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (encryptedKey == null) {
      throw new CodingException("The content encryption key is not encrypted yet");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  /** Encrypts the content encryption key with the recipient's public key. */
  void encryptKey(SecretKey cek, SecureRandom random) throws PKCSException {
    try {
      encryptedKey = cipher(Cipher.WRAP_MODE, recipientKey, random).wrap(cek);
    } catch (GeneralSecurityException e) {
      throw exception("Cannot encrypt the content encryption key", e);
    }
  }

  /**
   * Decrypts the content encryption key with the recipient's private key.
   * @param keyAlgorithm the algorithm name the key gets
   */
  public SecretKey decryptKey(PrivateKey privateKey, String keyAlgorithm)
      throws PKCSException, InvalidKeyException {
    try {
      return (SecretKey) cipher(Cipher.UNWRAP_MODE, privateKey, null).unwrap(encryptedKey,
          keyAlgorithm, Cipher.SECRET_KEY);
    } catch (InvalidKeyException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw exception("Cannot decrypt the content encryption key", e);
    }
  }

  /** The key transport cipher; RSAES-OAEP takes its parameters from the algorithm identifier. */
  private Cipher cipher(int mode, Key key, SecureRandom random) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance(keyEncryptionAlgorithm.getImplementationName());
    ASN1Object params = keyEncryptionAlgorithm.getParameter();
    AlgorithmParameters ap = null;
    if (params != null && !params.isA(ASN.NULL)) {
      ap = AlgorithmParameters.getInstance("OAEP");
      try {
        ap.init(DerCoder.encode(params));
      } catch (IOException e) {
        throw new InvalidKeyException("Invalid key encryption parameters: " + e.getMessage(), e);
      }
    }
    if (random == null) {
      random = new SecureRandom();
    }
    c.init(mode, key, ap, random);
    return c;
  }

  static PKCSException exception(String message, Exception cause) {
    PKCSException e = new PKCSException(message + ": " + cause.getMessage());
    e.initCause(cause);
    return e;
  }

  /** @return the issuer and serial number of the recipient's certificate */
  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public String toString() {
    return "RecipientInfo: " + issuerAndSerialNumber + ", keyEncryptionAlgorithm: "
        + keyEncryptionAlgorithm;
  }
}
