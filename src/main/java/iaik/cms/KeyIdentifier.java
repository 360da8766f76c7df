package iaik.cms;

import iaik.asn1.ASN1Type;

/**
  * This interface describes a way a key is identified. It defines constants
  * for all key identifier types and the methods to be implemented by all classes implementing
  * this interface.
  *
  * @see iaik.asn1.ASN1Type
  */

public interface KeyIdentifier extends ASN1Type {
  
  /**
    * The type of all IssuerAndSerialNumber-classes.
    */
  public static final int ISSUER_AND_SERIALNUMBER = 0;
  
  /**
    * The type of all SubjectKeyIdentifier-classes.
    */
  public static final int SUBJECT_KEY_IDENTIFIER = 1;

  /**
    * The recipient key identifier type.
    */
  public static final int RECIPIENT_KEY_IDENTIFIER = 2;

  /**
    * The type of all KEKIdentifier-classes.
    */
  public static final int KEK_IDENTIFIER = 3;
  
  /**
    * The type of all OriginatorPublicKey classes.
    */
  public static final int ORIGINATOR_PUBLIC_KEY = 4;

  
  
  /**
    * Returns the KeyIdentifier type (Key type id, respectively).
   *
   * @return the KeyIdentifier type.
   */
  public int getKeyIdType();

  /**
    * Returns the KeyIdentifier type as a String. For example, for IssuerAndSerialNumber
    * the type name is "IssuerAndSerialNumber". 
    *
   * @return the KeyIdentifier type as a String.
   */
  public String getKeyIdTypeName();

  /**
    * Returns true, if the given object is equal to this object.
    *
    * @return true, if the given object is equal to this object.
    */
  @Override
  public boolean equals(Object o);

  /**
    * Returns a hash code for this object.
    *
    * @return an int containing a hash code.
    */
  @Override
  public int hashCode();
  
  /**
    * Returns this object as a String.
    *
    * @return this object as a String.
    */
  @Override
  public String toString();
}
