/*
 * Holds the three parts of a certificate extension (identifier, criticality flag and octet-string
 * value) and encodes them as a SEQUENCE in that order. Each setter marks the cached SEQUENCE
 * stale, and toASN1Object rebuilds it only when it is missing or stale.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class Extension
  implements ASN1Type
{
  private SEQUENCE encoded;
  private boolean modified;
  private ObjectID extnId;
  private BOOLEAN critical;
  private OCTET_STRING extnValue;
  
  public void decode(ASN1Object object)
    throws CodingException
  {}
  
  public ASN1Object toASN1Object()
    throws CodingException
  {
    
      // All three fields must be set first, or buildSequence throws NullPointerException.
      if ((this.encoded == null) || (this.modified)) {
        buildSequence();
      }
    
    return this.encoded;
  }
  
  public void setExtnID(ObjectID extnId)
  {
    this.extnId = extnId;
    this.modified = true;
  }
  
  public ObjectID getExtnID()
  {
    return this.extnId;
  }
  
  public void setCritical(BOOLEAN critical)
  {
    this.critical = critical;
    this.modified = true;
  }
  
  public BOOLEAN getCritical()
  {
    return this.critical;
  }
  
  public void setExtnValue(OCTET_STRING extnValue)
  {
    this.extnValue = extnValue;
    this.modified = true;
  }
  
  public OCTET_STRING getExtnValue()
  {
    return this.extnValue;
  }
  
  private void buildSequence()
    throws CodingException
  {
    
      if ((this.extnId == null) || (this.critical == null) || (this.extnValue == null)) {
        throw new NullPointerException();
      }
    this.encoded = new SEQUENCE();
    this.encoded.addComponent(this.extnId);
    this.encoded.addComponent(this.critical);
    this.encoded.addComponent(this.extnValue);
    // Cleared so that later calls reuse the same SEQUENCE until a setter runs again.
    this.modified = false;
  }
}
