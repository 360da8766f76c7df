// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * One ContentInfo of a PFX's AuthenticatedSafe (RFC 7292, 4.1): a SafeContents either in the
 * clear (data) or password-encrypted (encryptedData); the bags of an encrypted one are known only
 * after {@link PKCS12#decrypt(char[])}.
 */
public class AuthenticatedSafe {

  private SafeBag[] safeBags;

  private EncryptedData encrypted;

  AuthenticatedSafe(SafeBag[] safeBags) {
    this.safeBags = safeBags;
  }

  /**
   * Returns the bags of this safe; none while it is still encrypted.
   */
  public SafeBag[] getSafeBags() {
    return safeBags == null ? new SafeBag[0] : safeBags.clone();
  }

  static AuthenticatedSafe parse(ContentInfo info) throws PKCSParsingException {
    if (info.getContentType().equals(PKCSObjectIdentifiers.data)) {
      return new AuthenticatedSafe(parseBags(ASN1OctetString.getInstance(info.getContent()).getOctets()));
    }
    if (info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
      AuthenticatedSafe safe = new AuthenticatedSafe(null);
      safe.encrypted = EncryptedData.getInstance(info.getContent());
      return safe;
    }
    throw new PKCSParsingException("Unsupported AuthenticatedSafe content (public-key privacy mode): " + info.getContentType());
  }

  void decrypt(char[] password) throws PKCSException {
    if (encrypted != null) {
      byte[] plain = PKCS12.decrypt(encrypted.getEncryptionAlgorithm(), encrypted.getContent().getOctets(), password);
      safeBags = parseBags(plain);
      encrypted = null;
    }
    for (int i = 0; i < safeBags.length; i++) {
      if (safeBags[i] instanceof KeyBag) {
        ((KeyBag) safeBags[i]).decrypt(password);
      }
    }
  }

  private static SafeBag[] parseBags(byte[] safeContents) throws PKCSParsingException {
    ASN1Sequence seq;
    try {
      seq = ASN1Sequence.getInstance(safeContents);
    } catch (IllegalArgumentException e) {
      throw new PKCSParsingException("Invalid SafeContents: " + e.getMessage());
    }
    List<SafeBag> bags = new ArrayList<SafeBag>();
    for (int i = 0; i < seq.size(); i++) {
      SafeBag bag = SafeBag.parse(org.bouncycastle.asn1.pkcs.SafeBag.getInstance(seq.getObjectAt(i)));
      if (bag != null) {
        bags.add(bag);
      }
    }
    return bags.toArray(new SafeBag[bags.size()]);
  }
}
