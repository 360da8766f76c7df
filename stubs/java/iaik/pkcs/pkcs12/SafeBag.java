// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * A bag of a PKCS #12 safe (RFC 7292, 4.2): its type, its value and the two bag attributes the
 * toolkit uses, friendlyName and localKeyId (PKCS #9).
 */
public abstract class SafeBag {

  String friendlyName;

  byte[] localKeyID;

  SafeBag(String friendlyName, byte[] localKeyID) {
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID == null ? null : localKeyID.clone();
  }

  /**
   * Returns the bag type: keyBag, pkcs8ShroudedKeyBag or certBag.
   */
  public abstract ObjectID getBagType();

  /**
   * Returns the friendlyName attribute, or null if the bag has none.
   */
  public String getFriendlyName() {
    return friendlyName;
  }

  /**
   * Returns the localKeyId attribute, or null if the bag has none.
   */
  public byte[] getLocalKeyID() {
    return localKeyID == null ? null : localKeyID.clone();
  }

  /**
   * The bag as it is written, its value protected with the given password where the type needs it.
   */
  abstract org.bouncycastle.asn1.pkcs.SafeBag toBag(char[] password, PKCS12.Protection protection)
      throws iaik.pkcs.PKCSException;

  /**
   * The bag attributes, or null when there are none.
   */
  ASN1Set attributes() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    if (friendlyName != null) {
      v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(friendlyName))));
    }
    if (localKeyID != null) {
      v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(localKeyID))));
    }
    return v.size() == 0 ? null : new DERSet(v);
  }

  /**
   * Reads a bag; bags of other types than keys and certificates (CRLs, secrets, nested safes)
   * give null and are skipped.
   */
  static SafeBag parse(org.bouncycastle.asn1.pkcs.SafeBag bag) throws PKCSParsingException {
    String name = null;
    byte[] keyId = null;
    ASN1Set attrs = bag.getBagAttributes();
    if (attrs != null) {
      for (int i = 0; i < attrs.size(); i++) {
        Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
        ASN1Encodable value = a.getAttrValues().size() > 0 ? a.getAttrValues().getObjectAt(0) : null;
        if (value == null) {
          continue;
        }
        if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
          name = DERBMPString.getInstance(value).getString();
        } else if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
          keyId = ASN1OctetString.getInstance(value).getOctets();
        }
      }
    }
    ASN1ObjectIdentifier id = bag.getBagId();
    try {
      if (id.equals(PKCSObjectIdentifiers.keyBag)) {
        return KeyBag.parse(bag.getBagValue(), false, name, keyId);
      }
      if (id.equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
        return KeyBag.parse(bag.getBagValue(), true, name, keyId);
      }
      if (id.equals(PKCSObjectIdentifiers.certBag)) {
        return CertificateBag.parse(bag.getBagValue(), name, keyId);
      }
    } catch (IOException | RuntimeException e) {
      throw new PKCSParsingException("Invalid " + id + " bag: " + e.getMessage());
    }
    return null;
  }
}
