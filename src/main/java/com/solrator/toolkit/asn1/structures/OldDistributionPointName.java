/*
 * Reads a distribution point name in an older form into a Name plus a flag telling whether it is
 * relative. An untagged SEQUENCE or tag [0] gives an absolute name, tag [1] gives a relative one,
 * and anything else is rejected. getDirectoryName uses the flag either to return the name itself
 * or to append it to a base name.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

public class OldDistributionPointName
{
  Name distributionPointName = null;
  /**
   * True only for the [1] form; getDirectoryName branches on it.
   */
  boolean relative = false;
  
  public OldDistributionPointName() {}
  
  public OldDistributionPointName(ASN1Object object)
    throws CodingException
  {
    if (!object.isA(ASN.CON_SPEC))
    {
      if (object.isA(ASN.SEQUENCE))
      {
        this.distributionPointName = new Name(object);
        this.relative = false;
      }
      else
      {
        throw new CodingException("No OldDistributionPointName");
      }
    }
    else {
      switch (object.getAsnType().getTag())
      {
      case 0: 
        this.distributionPointName = new Name((ASN1Object)object.getValue());
        this.relative = false;
        break;
      case 1: 
        this.distributionPointName = new Name((ASN1Object)object.getValue());
        this.relative = true;
        break;
      default: 
        throw new CodingException("OldDistributionPointName: Unknown type [parse]!");
      }
    }
  }
  
  public Name getDistributionPointName()
  {
    return this.distributionPointName;
  }
  
  public boolean getRelativeFlag()
  {
    return this.relative;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    if (this.distributionPointName != null)
    {
      buffer.append("OldDistributionPointName: ");
      buffer.append(this.distributionPointName.toString());
      buffer.append(" relative = " + this.relative);
    }
    
    return buffer.toString();
  }
  
  public Name getDirectoryName(Name baseName)
  {
    Name directoryName = null;
    
    if (!this.relative)
    {
      // The stored Name reference is returned as is, and baseName is ignored.
      directoryName = this.distributionPointName;
    }
    else
    {
      // a relative name is appended to the given base name
      directoryName = baseName;
      
      // Each RDN is added to the caller's baseName object itself, so that Name is changed and
      // returned.
      Enumeration enumeration = this.distributionPointName.elements();
      while (enumeration.hasMoreElements()) {
        directoryName.addRDN((RDN)enumeration.nextElement());
      }
    }
    return directoryName;
  }
}
