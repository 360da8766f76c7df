// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * A private key bag (RFC 7292, 4.2.1 and 4.2.2). A key read from a pkcs8ShroudedKeyBag stays
 * encrypted until {@link PKCS12#decrypt(char[])}; a key written is always shrouded.
 */
public class KeyBag extends SafeBag {

  private PrivateKey privateKey;

  /** The DER EncryptedPrivateKeyInfo of a shrouded key not yet decrypted, else null. */
  private byte[] encryptedKeyInfo;

  private boolean shrouded;

  /**
   * Creates a bag for the given key; the key must give its PKCS #8 encoding.
   */
  public KeyBag(PrivateKey privateKey, String friendlyName, byte[] localKeyID) {
    super(friendlyName, localKeyID);
    if (privateKey == null) {
      throw new IllegalArgumentException("'privateKey' cannot be null");
    }
    this.privateKey = privateKey;
  }

  private KeyBag(String friendlyName, byte[] localKeyID) {
    super(friendlyName, localKeyID);
  }

  @Override
  public ObjectID getBagType() {
    return shrouded ? ObjectID.pkcs12_pkcs8ShroudedKeyBag : ObjectID.pkcs12_keyBag;
  }

  /**
   * Returns the private key, or null while a shrouded key has not been decrypted.
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  static KeyBag parse(ASN1Encodable value, boolean shrouded, String name, byte[] keyId)
      throws IOException {
    KeyBag bag = new KeyBag(name, keyId);
    bag.shrouded = shrouded;
    if (shrouded) {
      bag.encryptedKeyInfo = EncryptedPrivateKeyInfo.getInstance(value).getEncoded("DER");
    } else {
      bag.privateKey = toKey(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(value).getEncoded("DER"));
    }
    return bag;
  }

  void decrypt(char[] password) throws PKCSException {
    if (encryptedKeyInfo == null) {
      return;
    }
    EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(encryptedKeyInfo);
    byte[] plain = PKCS12.decrypt(info.getEncryptionAlgorithm(), info.getEncryptedData(), password);
    try {
      privateKey = toKey(plain);
    } catch (IOException e) {
      throw new PKCSException("Cannot decode the decrypted private key: " + e.getMessage());
    } finally {
      java.util.Arrays.fill(plain, (byte) 0);
    }
    encryptedKeyInfo = null;
  }

  @Override
  org.bouncycastle.asn1.pkcs.SafeBag toBag(char[] password, PKCS12.Protection protection) throws PKCSException {
    byte[] encoded = privateKey.getEncoded();
    if (encoded == null) {
      throw new PKCSException("The private key cannot be encoded (" + privateKey.getClass().getName() + ")");
    }
    try {
      EncryptedPrivateKeyInfo info = protection.encryptKey(encoded, password);
      shrouded = true;
      return new org.bouncycastle.asn1.pkcs.SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, info, attributes());
    } finally {
      java.util.Arrays.fill(encoded, (byte) 0);
    }
  }

  private static PrivateKey toKey(byte[] pkcs8) throws IOException {
    try {
      return PrivateKeyInfo.getPrivateKey(pkcs8);
    } catch (InvalidKeyException e) {
      throw new IOException("Unsupported private key: " + e.getMessage(), e);
    }
  }
}
