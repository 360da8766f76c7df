package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * This is a CMS RecipientKeyIdentifier: a SubjectKeyID, an optional GeneralizedTime date and an
 * optional OtherKeyAttribute, in that order.
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

  /**
   * The SubjectKeyID
   */
  SubjectKeyID subjectKeyIdentifier;
  /**
   * The date
   */
  Date date;
  /**
   * The other key identifier
   */
  OtherKeyAttribute otherKeyAttribute;

  /**
   * Default constructor.
   */
  public RecipientKeyIdentifier() {
  }

  /**
   * constructs a RecipientKeyIdentifier from the SubjectKeyIdentifier of a certificate
   *
   * @param cert the certificate whose SubjectKeyIdentifier identifies the Recipient
   * @throws X509ExtensionException
   */
  public RecipientKeyIdentifier(X509Certificate cert)
          throws X509ExtensionException {
    subjectKeyIdentifier = new SubjectKeyID(cert);
  }

  /**
   * constructs a RecipientKeyIdentifier from a SubjectKeyIdentifier
   *
   * @param subjectKeyIdentifier the subjectKeyIdentifier to identify the Recipient
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
    // A null identifier is rejected here, but the default constructor leaves it null. hashCode,
    // toString and identifiesCert then throw NullPointerException until decode sets it.
    if (subjectKeyIdentifier == null) {
      throw new IllegalArgumentException(
              "Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
    }
    this.subjectKeyIdentifier = subjectKeyIdentifier;
  }

  /**
   * Creates an RecipientKeyIdentifier from it's ASN1Object. 
   * @throws CodingException
   */
  public RecipientKeyIdentifier(ASN1Object recipientKeyIdentifier) throws CodingException {
    this.decode(recipientKeyIdentifier);
  }

  /**
   * Sets the date.
   *
   * @param date The date to set
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Sets the other key attribute.
   *
   * @param otherKeyAttribute The OtherKeyAttribute to set.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * Retrieves the date
   *
   * @return the date set
   */
  public Date getDate() {
    return date;
  }

  /**
   * Retrieves the other key attribute
   *
   * @return the other key attribute if set
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
   * returns the SubjectKeyIdentifier for this Recipient
   *
   * @return the SubjectKeyIdentifier
   */
  public SubjectKeyID getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }

  /**
   * Decode a RecipientKeyIdentifier from an ASN1Oject.
   *
   * @param  recipientKeyIdentifier The ASN1Object representing the
   *         RecipientKeyIdentifier.
   * @throws CodingException If this RecipientKeyIdentifier could not be parsed.
   */
  @Override
  public void decode(ASN1Object recipientKeyIdentifier) throws CodingException {
    int numComponents = recipientKeyIdentifier.countComponents();
    try {
      subjectKeyIdentifier = new SubjectKeyID(recipientKeyIdentifier.getComponentAt(0));
      if (subjectKeyIdentifier == null) {
        throw new CodingException("Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
      }
      // At most three components are allowed: the key id, the date and the other attribute.
      if (numComponents > 3) {
        throw new CodingException(
                "Cannot create RecipientKeyIdentifier. Invalid number of components: " +
                numComponents);
      }
      for (int i = 1; i < numComponents; i++) {
        ASN1Object currComponent = recipientKeyIdentifier.getComponentAt(i);
        // A GeneralizedTime is accepted only in the second position. Any other extra component is
        // read as an OtherKeyAttribute, so a second attribute replaces the first.
        if (currComponent.isA(ASN.GeneralizedTime)) {
          // With three components, a time in the third slot is rejected, since the date must come
          // right after the key id.
          if (i != 1) {
            throw new CodingException(
                    "Invalid RecipientKeyIdentifier. Date is not second component!");
          }
          date = new ChoiceOfTime(recipientKeyIdentifier.getComponentAt(i)).getDate();
        } else {
          otherKeyAttribute = new OtherKeyAttribute(recipientKeyIdentifier.getComponentAt(i));
        }
      }
    } catch (CodingException ex) {
      throw ex;
    }
  }

  /**
   * Encode a RecipientKeyIdentifier to an ASN1Object.
   *
   * @return The ASN1Object representing the RecipientKeyIdentifier.
   */
  @Override
  public ASN1Object toASN1Object() {
    SEQUENCE rkid = new SEQUENCE();
    rkid.addComponent(subjectKeyIdentifier.toASN1Object());
    if (date != null) {
      ChoiceOfTime time = new ChoiceOfTime(date);
      // The date is always written as GeneralizedTime, because decode only recognizes that type as
      // a date.
      time.setEncodingType(ASN.GeneralizedTime);
      rkid.addComponent(time.toASN1Object());
    }
    try {
      if (otherKeyAttribute != null) {
        rkid.addComponent(otherKeyAttribute.toASN1Object());
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
    return rkid;
  }

  /**
   * Compares the given SubjectKeyIdentifier and its own SubjectKeyIdentifier.
   *
   * @param  ski A SubjectKeyIdentifier
   * @return  True, if both are internally the same, false otherwise.
   */
  public boolean hasSubjectKeyIdentifier(SubjectKeyID ski) {
    try {
      if ((subjectKeyIdentifier != null) && (ski != null)) {
        return subjectKeyIdentifier.equals(ski);
      } else {
        // Two absent values count as equal, and one absent with one present does not. hasDate and
        // hasOtherKeyAttribute use the same rule.
        return (subjectKeyIdentifier == null) && (ski == null);
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
  }

  /**
   *
   * Compares the given Date and its own Date.
   *
   * @param  d A Date
   * @return  True, if both are internally the same, false otherwise.
   */
  public boolean hasDate(Date d) {
    try {
      if ((date != null) && (d != null)) {
        return date.equals(d);
      } else {
        return (date == null) && (d == null);
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }

  }

  /**
   * Compares the given OtherKeyAttribute and its own OtherKeyAttribute.
   *
   * @param  oka A OtherKeyAttribute
   * @return  True, if both are internally the same, false otherwise.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute oka) {
    try {
      if ((otherKeyAttribute != null) && (oka != null)) {
        return otherKeyAttribute.equals(oka);
      } else {
        return (otherKeyAttribute == null) && (oka == null);
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
  }

  /**
   * Checks this object with the the given object for equality.
   *
   * @param  obj The object to compare.
   * @return True if the objects equals, otherwise false.
   */
  @Override
  public boolean equals(Object obj) {
    try {
      if (this == obj) {
        return true;
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
    if (obj instanceof RecipientKeyIdentifier) {
      RecipientKeyIdentifier rkid = (RecipientKeyIdentifier) obj;
      try {
        if (!hasSubjectKeyIdentifier(rkid.getSubjectKeyIdentifier())) {
          return false;
        }
      } catch (IllegalArgumentException iae) {
        throw iae;
      }
      try {
        if (!hasDate(rkid.getDate())) {
          return false;
        }
      } catch (IllegalArgumentException iae) {
        throw iae;
      }
      return hasOtherKeyAttribute(rkid.getOtherKeyAttribute());
    } else {
      return false;
    }
  }


  /**
   * Calculates a hashcode. All set fields contribute to the hash code,
   * the other key attribute by its DER encoding.
   *
   * @return This objects hash code.
   */
  @Override
  public int hashCode() {
    // The hash adds up the set fields, and the other attribute contributes through its DER
    // encoding. Two objects that are equal by equals therefore hash the same as long as their
    // OtherKeyAttribute encodings match.
    int hashCode = subjectKeyIdentifier.hashCode();
    if (date != null) {
      hashCode += date.hashCode();
    }
    if (otherKeyAttribute != null) {
      byte[] encoding = DerCoder.encode(otherKeyAttribute.toASN1Object());
      hashCode += Util.calculateHashCode(encoding);
    }
    return hashCode;
  }


  @Override
  public boolean identifiesCert(X509Certificate cert) {
    boolean found = false;
    // if it equals the Subject Key Identifier, than use this key.
    try {
      // A certificate without a subject key identifier extension makes SubjectKeyID throw. That is
      // treated as not matching, and no exception is passed on.
      if (subjectKeyIdentifier.equals(new SubjectKeyID(cert))) {
        found = true;
      }
    } catch (X509ExtensionException e) {
    }
    return found;
  }

  @Override
  public int getKeyIdType() {
    // This is the key id type code reported for this identifier kind. getKeyIdTypeName gives its
    // readable name.
    return 2;
  }

  @Override
  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  /**
   * Gets a string representation of this RecipientKeyIdentifier.
   *
   * @return The string representation.
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    try {
      s.append("subjectKeyIdentifier: " + subjectKeyIdentifier.toString());
      if (date != null) {
        s.append("\ndate: " + date.toString());
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
    try {
      if (otherKeyAttribute != null) {
        s.append("\nother: " + otherKeyAttribute.toString());
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
    return s.toString();
  }
}
