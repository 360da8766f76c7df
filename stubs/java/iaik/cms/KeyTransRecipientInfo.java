// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * KeyTransRecipientInfo (RFC 5652, 6.2.1): the content encryption key encrypted with the
 * recipient's public (RSA) key.
 * <pre>
 * KeyTransRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 0 or 2
 *   rid RecipientIdentifier,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 * </pre>
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  private CertificateIdentifier recipientIdentifier;
  private PublicKey recipientKey;
  private byte[] encryptedKey;

  public KeyTransRecipientInfo() {
  }

  /**
   * A recipient identified by the issuer and serial number of the certificate, whose public key
   * encrypts the content encryption key.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncAlg) {
    recipientIdentifier = new IssuerAndSerialNumber(recipientCertificate);
    recipientKey = recipientCertificate.getPublicKey();
    keyEncryptionAlgorithm_ = (AlgorithmID) keyEncAlg.clone();
    version_ = 0;
  }

  public KeyTransRecipientInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    recipientIdentifier = new SignerRecipientIdentifier(obj.getComponentAt(1)).getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    ASN1Object key = obj.getComponentAt(3);
    if (!key.isA(ASN.OCTET_STRING)) {
      throw new CodingException("KeyTransRecipientInfo: encryptedKey must be an OCTET STRING");
    }
    encryptedKey = (byte[]) key.getValue();
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (encryptedKey == null) {
      throw new CodingException("The content encryption key is not encrypted yet");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(new SignerRecipientIdentifier(recipientIdentifier).toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  /** Encrypts the content encryption key with the recipient's public key (once). */
  public void encryptKey(SecretKey cek) throws CMSException {
    if (encryptedKey != null) {
      return;
    }
    if (recipientKey == null) {
      throw new CMSException("No public key of the recipient set");
    }
    try {
      Cipher c = cipher(Cipher.WRAP_MODE, recipientKey);
      encryptedKey = c.wrap(cek);
    } catch (GeneralSecurityException e) {
      throw new CMSException("Cannot encrypt the content encryption key: " + e.getMessage(), e);
    }
  }

  /**
   * Decrypts the content encryption key with the recipient's private key.
   * @param keyAlgorithm the algorithm name the key gets
   */
  public SecretKey decryptKey(Key recipientKey, KeyIdentifier keyIdentifier, String keyAlgorithm)
      throws InvalidKeyException, CMSException {
    if (keyIdentifier != null && !isRecipientInfoFor(keyIdentifier)) {
      throw new CMSException("This RecipientInfo is not for the given recipient");
    }
    try {
      Cipher c = cipher(Cipher.UNWRAP_MODE, recipientKey);
      return (SecretKey) c.unwrap(encryptedKey, keyAlgorithm, Cipher.SECRET_KEY);
    } catch (InvalidKeyException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new InvalidKeyException("Cannot decrypt the content encryption key: " + e.getMessage(), e);
    }
  }

  /** The key transport cipher; RSAES-OAEP takes its parameters from the algorithm identifier. */
  private Cipher cipher(int mode, Key key) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance(keyEncryptionAlgorithm_.getImplementationName());
    ASN1Object params = keyEncryptionAlgorithm_.getParameter();
    if (params != null && !params.isA(ASN.NULL)) {
      AlgorithmParameters ap = AlgorithmParameters.getInstance("OAEP");
      try {
        ap.init(DerCoder.encode(params));
      } catch (java.io.IOException e) {
        throw new InvalidKeyException("Invalid key encryption parameters: " + e.getMessage(), e);
      }
      c.init(mode, key, ap, securityProvider_.getSecureRandom());
    } else {
      c.init(mode, key, securityProvider_.getSecureRandom());
    }
    return c;
  }

  public byte[] getEncryptedKey(KeyIdentifier identifier) throws CMSException {
    if (identifier != null && !isRecipientInfoFor(identifier)) {
      throw new CMSException("This RecipientInfo is not for the given recipient");
    }
    return encryptedKey;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] { recipientIdentifier };
  }

  public boolean isRecipientInfoFor(KeyIdentifier identifier) {
    return recipientIdentifier.equals(identifier);
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return recipientIdentifier.identifiesCert(cert) ? recipientIdentifier : null;
  }

  public RecipientInfo makeClone() {
    KeyTransRecipientInfo clone = new KeyTransRecipientInfo();
    clone.version_ = version_;
    clone.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    clone.securityProvider_ = securityProvider_;
    clone.recipientIdentifier = recipientIdentifier;
    clone.recipientKey = recipientKey;
    clone.encryptedKey = encryptedKey == null ? null : encryptedKey.clone();
    return clone;
  }

  public String toString() {
    return "version: " + version_ + "\nrid: " + recipientIdentifier + "\nkeyEncryptionAlgorithm: "
        + keyEncryptionAlgorithm_ + "\nencryptedKey: "
        + (encryptedKey == null ? "not set"
            : Util.toString(encryptedKey, 0, Math.min(5, encryptedKey.length)) + "...");
  }
}
