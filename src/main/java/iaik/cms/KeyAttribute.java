package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
  * This class is the base class for all key attributes that may
  * occur in "other" fields. The OID is stored as object of class
  * ObjectID. An explicit implementation of the methods <code>decode</code> and <code>toASN1Object()</code>
  * must be provided by all derived classes.
  *
  * @see ObjectID
  */

public abstract class KeyAttribute {

  /**
    * Decodes an ASN.1 object.
    *
    * @param asn1Object the ASN.1 object to be decoded.
    * @exception CodingException if the ASN.1 object is not valid.
    */
  public abstract void decode(ASN1Object asn1Object) throws iaik.asn1.CodingException;

  /**
    * Generates an ASN.1 object.
    *
    * @return ASN1Object the ASN1Object for this KeyAttribute.
    */
  public abstract ASN1Object toASN1Object();

  /**
    * Retrieves the object identifer corresponding to this key attribute.
    *
    * @return ObjectID the object identifier representing this key attribute.
    */
  public abstract ObjectID getKeyAttributeID();

  /**
    * Returns a String representation for this key attribute.
    *
    * @return a String containing info about this key attribute.
    */
  @Override
  public abstract String toString();

  /**
    * Returns the name string of the attribute ID.
    *
    * @return the name string of the attribute ID.
    */
  public String getName() {
    // getKeyAttributeID must not return null, or this throws NullPointerException.
    return getKeyAttributeID().getName();
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();
}
