// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;

/**
 * Encodes and decodes the recipient CHOICE of a RecipientEncryptedKey (RFC 5652, 6.2.2):
 * <pre>
 * KeyAgreeRecipientIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   rKeyId [0] IMPLICIT RecipientKeyIdentifier }
 * </pre>
 */
class RecipientIdentifierCoder {

  private CertificateIdentifier identifier;

  RecipientIdentifierCoder(CertificateIdentifier identifier) {
    int type = identifier.getKeyIdType();
    if (type != KeyIdentifier.ISSUER_AND_SERIALNUMBER && type != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER) {
      throw new IllegalArgumentException("Invalid recipient identifier: " + identifier.getKeyIdTypeName());
    }
    this.identifier = identifier;
  }

  RecipientIdentifierCoder(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.CON_SPEC)) {
      identifier = new IssuerAndSerialNumber(obj);
      return;
    }
    CON_SPEC tagged = (CON_SPEC) obj;
    if (tagged.getAsnType().getTag() != 0) {
      throw new CodingException("Invalid tag for the recipient identifier: " + tagged.getAsnType().getTag());
    }
    try {
      tagged.forceImplicitlyTagged(ASN.SEQUENCE);
    } catch (IllegalArgumentException e) {
      throw new CodingException(e.getMessage(), e);
    }
    identifier = new RecipientKeyIdentifier((ASN1Object) tagged.getValue());
  }

  CertificateIdentifier getCertificateIdentifier() {
    return identifier;
  }

  ASN1Object toASN1Object() {
    ASN1Object obj;
    try {
      obj = identifier.toASN1Object();
    } catch (CodingException e) {
      throw new InternalErrorException("Cannot encode the recipient identifier: " + e.getMessage(), e);
    }
    return identifier.getKeyIdType() == KeyIdentifier.RECIPIENT_KEY_IDENTIFIER
        ? new CON_SPEC(0, obj, true) : obj;
  }
}
