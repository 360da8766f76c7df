package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
  * This class implements the SEQUENCE type KEKIdentifier.
  *
  * 
  * @see iaik.cms.KeyIdentifier 
  */

public class KEKIdentifier implements KeyIdentifier {

  /**
   * Fields are package-private; only the byte array constructor checks the key identifier for
   * null, and the array is stored and returned without copying.
   */
  byte[] keyIdentifier;
  Date date;
  OtherKeyAttribute otherKeyAttribute;

  /**
    * Creates an empty KEKIdentifier object.
    */
  public KEKIdentifier() {    
  }
  
  /**
    * Creates a KEKIdentifier using the given key identifier.
    *
    * @param keyIdentifier the key identifier that identifies the KEK.
    */
  public KEKIdentifier(byte[] keyIdentifier) {
    if (keyIdentifier == null) {
      throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
    }
    this.keyIdentifier = keyIdentifier;
  }
  
  /**
    * Creates an KEKIdentifier object from a given ASN.1 object.
    *
    * @param asn1Object the ASN.1 object to create the KEKIdentifier
    * from.
    * @exception CodingException if asn1Object cannot be decoded.
    */
  public KEKIdentifier(ASN1Object asn1Object) throws CodingException {
    decode(asn1Object);
  }

  /**
    * Sets the date when the KEK was generated.
    *
    * @param date the date when the KEK was generated.
    */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
    * Sets the OtherKeyAttribute further identifying the KEK.
    *
    * @param otherKeyAttribute further explanation about the used KEK.
    */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
    * Returns the date when the KEK was generated.
    *
    * @return the date when the KEK was generated; null, if this KEKIdentifier
    * does not contain an date value.
    */
  public Date getDate() {
    return date;
  }

  /**
    * Returns the OtherKeyAttribute further identifying the KEK.
    *
    * @return the OtherKeyAttribute further identifying the KEK; null, if this KEKIdentifier
    * does not contain an OtherKeyAttribute.
    */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
    * Returns the octet string used to identify the KEK.
    *
    * @return the octet string used to identify the KEK.
    */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  /**
    * Decodes an ASN.1 object.
    *
    * @param asn1Object the ASN.1 object containing the KEKIdentifier
    * to be decoded.
    * @exception CodingException if the ASN.1 object is not valid.
    */
  @Override
  public void decode(ASN1Object asn1Object) throws CodingException {
    // The expected layout is keyIdentifier, then an optional GeneralizedTime date, then an
    // optional OtherKeyAttribute, so at most 3 components.
    int count = asn1Object.countComponents();

    // parse the KeyIdentifier
    try {
      keyIdentifier = (byte[]) asn1Object.getComponentAt(0).getValue();
      if (keyIdentifier == null) {
        throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");
      }
    } catch (CodingException ex) {
      throw ex;
    }
    
    try {
        if (count>3) {
          throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: "+count);
        }
    } catch (CodingException ex) {
        throw ex;
    }

    // Components after the first are told apart by type: a GeneralizedTime must be second, and
    // anything else is parsed as an OtherKeyAttribute.
    for (int i=1; i < count; i++) {
      // optional components
      ASN1Object component = asn1Object.getComponentAt(i);
      try {
        if (component.isA(ASN.GeneralizedTime)) {
          if (i!=1) {
            throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
          }
          // A second non-date component overwrites an earlier OtherKeyAttribute, so a date placed
          // third is rejected but two attributes are accepted.
          date = (new ChoiceOfTime(asn1Object.getComponentAt(i))).getDate();
        } else {
          // OtherKeyAttribute
          otherKeyAttribute = new OtherKeyAttribute(asn1Object.getComponentAt(i));
        }        
      } catch (CodingException ex) {
        throw ex;
      }
    }
  }

  /**
    * Generates an ASN.1 object from this object.
    *
    * @return ASN1Object the corresponding ASN1Object to this object.
    */
  @Override
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new OCTET_STRING(keyIdentifier));
    if (date != null) {
      ChoiceOfTime choiceOfTime = new ChoiceOfTime(date);
      // GeneralizedTime is forced because decode only recognises the date in that form; another
      // time type would be read back as an OtherKeyAttribute.
      choiceOfTime.setEncodingType(ASN.GeneralizedTime);
      seq.addComponent(choiceOfTime.toASN1Object());    
    }
    try {
      if (otherKeyAttribute != null) {
        seq.addComponent(otherKeyAttribute.toASN1Object());
      }
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
    return seq;
  }

  /**
    * Checks whether this KEKIdentifier has the given key identifier.
    *
    * @param keyIdentifier key identifier to be compared with.
    * @return true if this KEKIdentifier has the given key identifier;
    * false otherwise.
    */
  public boolean hasKeyIdentifier(byte[] keyIdentifier) {
    // Byte contents are compared, not array identity.
    return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }

  /**
    * Checks whether this KEKIdentifier has the given date.
    *
    * @param date date to be compared with the date included in this KEKIdentifier.
    * @return true if this KEKIdentifier has the given date, or if both
    * dates are null; false otherwise.
    */
  public boolean hasDate(Date date) {
    try{
      // Two missing dates count as equal; one missing and one present do not.
      if ((this.date == null) || (date == null))
        return (this.date==null) && (date==null);
      return this.date.equals(date);
    }
    catch(IllegalArgumentException e){throw e;}
  }

  /**
    * Checks whether this KEKIdentifier has the given OtherKeyAttribute.
    *
    * @param otherKeyAttribute OtherKeyAttribute to be compared with the OtherKeyAttribute included in this KEKIdentifier.
    * @return true if this KEKIdentifier has the given OtherKeyAttribute, or if both
    * attributes are null; false otherwise.
    */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    try{
      // As with the date, two missing attributes are equal and one missing is not.
      if ((this.otherKeyAttribute == null) || (otherKeyAttribute == null))
        return (this.otherKeyAttribute==null) && (otherKeyAttribute==null);
      return this.otherKeyAttribute.equals(otherKeyAttribute);
    }
    catch(IllegalArgumentException e){throw e;}
  }

  @Override
  public boolean equals(Object o) {
    try {
      if (this == o)
        return true;
    }
    catch (IllegalArgumentException e) {throw e;}

    if (o instanceof KEKIdentifier) {      
      KEKIdentifier kekIdentifier = (KEKIdentifier) o;
      try {
        // Equality needs the same key identifier, date and other key attribute, matching the three
        // parts added in hashCode.
        if (!hasKeyIdentifier(kekIdentifier.getKeyIdentifier())) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw ex;
      }
      try {
        if (!hasDate(kekIdentifier.getDate())) {
          return false;
        }
      } catch (IllegalArgumentException ex) {
        throw ex;
      }
      return hasOtherKeyAttribute(kekIdentifier.getOtherKeyAttribute());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hashCode = 0;
    hashCode += Util.calculateHashCode(keyIdentifier);

    if (date != null) {
      hashCode += date.hashCode();
    }
    
    if (otherKeyAttribute != null) {
      // The attribute is hashed through its DER encoding, so equal attributes must encode to
      // identical bytes for hashCode to agree with equals.
      hashCode += Util.calculateHashCode(DerCoder.encode(otherKeyAttribute.toASN1Object()));
    }

    return hashCode;
  }
  
  /**
    * Returns the KeyIdentifier type (KeyIdentifier.KEK_IDENTIFIER).
   *
   * @return the KeyIdentifier type (KeyIdentifier.KEK_IDENTIFIER).
   */
  @Override
  public int getKeyIdType() {
    return KeyIdentifier.KEK_IDENTIFIER;
  }

  /**
    * Returns the KeyIdentifier type as a String. For KeyIdentifier.KEK_IDENTIFIER
    * the type name is "KEKIdentifier". 
    *
   * @return the KeyIdentifier type as a String.
   */
  @Override
  public String getKeyIdTypeName() {
    return "KEKIdentifier";
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    try {
      sb.append("keyIdentifier: " + Util.toString(keyIdentifier));
      if (date != null) {
        sb.append("\ndate: " + date.toString());
      }
    } catch(IllegalArgumentException e){throw e;}
    try {
      if (otherKeyAttribute != null) {
        sb.append("\nother: " + otherKeyAttribute.toString());
      }
    } catch(IllegalArgumentException e){throw e;}
    return sb.toString();
  }
}
