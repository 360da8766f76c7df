// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * KEKRecipientInfo (RFC 5652, 6.2.3): the content encryption key wrapped with a key encryption
 * key both sides hold.
 * <pre>
 * KEKRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 4
 *   kekid KEKIdentifier,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 * </pre>
 */
public class KEKRecipientInfo extends RecipientInfo {

  private KEKIdentifier kekIdentifier;
  private SecretKey kek;
  private byte[] encryptedKey;

  public KEKRecipientInfo() {
    version_ = 4;
  }

  public KEKRecipientInfo(ASN1Object obj) throws CodingException {
    this();
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    version_ = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    kekIdentifier = new KEKIdentifier(obj.getComponentAt(1));
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey = (byte[]) obj.getComponentAt(3).getValue();
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (encryptedKey == null) {
      throw new CodingException("The content encryption key is not wrapped yet");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(kekIdentifier.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  /** Wraps the content encryption key with the key encryption key (once). */
  public void encryptKey(SecretKey cek) throws CMSException {
    if (encryptedKey != null) {
      return;
    }
    if (kek == null) {
      throw new CMSException("No key encryption key set");
    }
    try {
      encryptedKey = securityProvider_.wrapKey(cek, keyEncryptionAlgorithm_, kek,
          securityProvider_.getAlgorithmParameters(keyEncryptionAlgorithm_));
    } catch (Exception e) {
      throw new CMSException("Cannot wrap the content encryption key: " + e.getMessage(), e);
    }
  }

  /** Unwraps the content encryption key with the key encryption key. */
  public SecretKey decryptKey(Key kek, KeyIdentifier keyIdentifier, String keyAlgorithm)
      throws InvalidKeyException, CMSException {
    if (!(kek instanceof SecretKey)) {
      throw new InvalidKeyException("A secret key encryption key is needed");
    }
    if (keyIdentifier != null && !isRecipientInfoFor(keyIdentifier)) {
      throw new CMSException("This RecipientInfo is not for the given key encryption key");
    }
    try {
      return securityProvider_.unwrapKey(encryptedKey, keyEncryptionAlgorithm_, (SecretKey) kek,
          securityProvider_.getAlgorithmParameters(keyEncryptionAlgorithm_), keyAlgorithm);
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot unwrap the content encryption key: " + e.getMessage(), e);
    }
  }

  public byte[] getEncryptedKey(KeyIdentifier identifier) throws CMSException {
    return encryptedKey;
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] { kekIdentifier };
  }

  public boolean isRecipientInfoFor(KeyIdentifier identifier) {
    return kekIdentifier.equals(identifier);
  }

  /** A key encryption key is no certificate: always null. */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }

  public RecipientInfo makeClone() {
    KEKRecipientInfo clone = new KEKRecipientInfo();
    clone.version_ = version_;
    clone.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    clone.securityProvider_ = securityProvider_;
    clone.kekIdentifier = kekIdentifier;
    clone.kek = kek;
    clone.encryptedKey = encryptedKey == null ? null : encryptedKey.clone();
    return clone;
  }

  public String toString() {
    return "version: " + version_ + "\nkekid: " + kekIdentifier + "\nkeyEncryptionAlgorithm: "
        + keyEncryptionAlgorithm_ + "\nencryptedKey: "
        + (encryptedKey == null ? "not set"
            : Util.toString(encryptedKey, 0, Math.min(5, encryptedKey.length)) + "...");
  }
}
