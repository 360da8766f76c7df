package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * The UnknownKeyAttribute class serves as general implementation for any attribute identified
 * by an arbitrary attribute type (OID) and onto which no deeper knowledge 
 * about the encoded content is available.
 * @see KeyAttribute 
 * 
 */
public class UnknownKeyAttribute extends KeyAttribute 
{   
  /**
   * The object identifier specifying the unknown attribute values.
   */
  private ObjectID keyAttributeID;
  
  /**
   * The ASN1Object reference to encoded attribute values.
   */
  private ASN1Object asn1Object;
  
  /**
   * Constructs an empty instance of UnknownKeyAttribute.  
   * @param keyAttributeID the OID identifying these unknown key attributes.
   */
  public UnknownKeyAttribute(ObjectID keyAttributeID) {
    // The OID is required; getName and hashCode throw NullPointerException if it is null.
    this.keyAttributeID = keyAttributeID;
  }
  
  /**
   * Gets this KeyAttribute's type as object identifier.
   * @return The <code>ObjectID</code> identifying the
   * attribute type.
   */
  public ObjectID getKeyAttributeID() {
    return keyAttributeID;
  }
  
  /**
   * Gets the attribute type name represented by this KeyAttribute.
   * @return the OID string of this key attribute type.
   */
  public String getName() {
    return keyAttributeID.getID();
  }

  /**
   * Decodes the specific key attribute content. Mainly for internal use only.
   * This implementation just stores the encoded ASN1Object.
   * 
   * @param asn1Object the encoded ASN1Object containing the key
   * 	attribute specific content.
   */
  public void decode(ASN1Object asn1Object) {
    // The content is kept undecoded so it can be written back unchanged by toASN1Object.
    this.asn1Object = asn1Object;
  }

  /**
   * Gets the specific key attribute content.
   * 
   * @return the encoded key attribute content
   */
  public ASN1Object toASN1Object() {
    // This returns null until decode has been called.
    return asn1Object;
  }
  
  /**
   * Returns a hash code value for the object. The result
   * is the hash code value of this attribute's oid.
   *
   * @return     a hash code value for this object.
   * @see        java.lang.Object#equals(java.lang.Object)
   */
  public int hashCode()
  {
    // All instances with the same OID hash alike, which is harmless since equals never reports a
    // match.
    return keyAttributeID.hashCode();
  }

  /**
   * Indicates whether some other object is "equal to" this one. 
   * since this implementation
   * has less knowledge of internals, it just returns always false!
   *
   * @param obj      The reference object with which to compare.
   * @return         <code>false</code> regardless of whether the other object
   *                 is equal to this one or not.
   */
  public boolean equals(Object obj) {
    // An instance is not even equal to itself, so it cannot be found again by lookups in
    // hash-based collections.
    return false;
  }

  /**
   * Returns a string representation of this key attribute's specific attribute content.
   *
   * @return a string representation of this key attribute's specific attribute 
   * content.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Unknown key attribute:\n");
    // This throws a NullPointerException if decode has not set any content.
    buffer.append(this.asn1Object.toString());
    buffer.append("\n");
    return buffer.toString();
  }
}
