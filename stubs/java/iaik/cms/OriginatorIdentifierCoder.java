// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * Encodes and decodes the originator CHOICE of a KeyAgreeRecipientInfo (RFC 5652, 6.2.2):
 * <pre>
 * OriginatorIdentifierOrKey ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *   originatorKey [1] OriginatorPublicKey }
 * </pre>
 */
class OriginatorIdentifierCoder {

  private KeyIdentifier originator;

  OriginatorIdentifierCoder(KeyIdentifier originator) {
    int type = originator.getKeyIdType();
    if (type != KeyIdentifier.ISSUER_AND_SERIALNUMBER && type != KeyIdentifier.SUBJECT_KEY_IDENTIFIER
        && type != KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
      throw new IllegalArgumentException("Invalid originator identifier: " + originator.getKeyIdTypeName());
    }
    this.originator = originator;
  }

  OriginatorIdentifierCoder(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new CodingException("Missing originator identifier");
    }
    if (!obj.isA(ASN.CON_SPEC)) {
      originator = new IssuerAndSerialNumber(obj);
      return;
    }
    CON_SPEC tagged = (CON_SPEC) obj;
    try {
      switch (tagged.getAsnType().getTag()) {
        case 0:
          tagged.forceImplicitlyTagged(ASN.OCTET_STRING);
          originator = new SubjectKeyID((ASN1Object) tagged.getValue());
          break;
        case 1:
          tagged.forceImplicitlyTagged(ASN.SEQUENCE);
          originator = new OriginatorPublicKey((ASN1Object) tagged.getValue());
          break;
        default:
          throw new CodingException("Invalid tag for the originator: " + tagged.getAsnType().getTag());
      }
    } catch (IllegalArgumentException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  KeyIdentifier getOriginatorIdentifier() {
    return originator;
  }

  ASN1Object toASN1Object() throws CodingException {
    switch (originator.getKeyIdType()) {
      case KeyIdentifier.SUBJECT_KEY_IDENTIFIER:
        return new CON_SPEC(0, originator.toASN1Object(), true);
      case KeyIdentifier.ORIGINATOR_PUBLIC_KEY:
        return new CON_SPEC(1, originator.toASN1Object(), true);
      default:
        return originator.toASN1Object();
    }
  }
}
