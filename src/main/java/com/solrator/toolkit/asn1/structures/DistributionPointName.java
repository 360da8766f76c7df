/*
 * Models a distribution point name that holds either a GeneralNames list or a Name, and converts
 * it to and from a context-specific tagged ASN.1 object. Tag 0 carries GeneralNames and tag 1
 * carries a Name. The setter and the typed constructor reject any other ASN1Type, so the field is
 * null, a GeneralNames or a Name. getDirectoryName turns the held value into a single directory
 * Name, appending a relative Name to a base supplied by the caller.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

public class DistributionPointName
{
  static final boolean DEBUG = false;
  ASN1Type distributionPointName = null;
  
  public DistributionPointName()
  {
  }
  
  public DistributionPointName(ASN1Type value)
  {
    if (((value instanceof GeneralNames)) || ((value instanceof Name))) {
      this.distributionPointName = value;
      return;
    }
    throw new IllegalArgumentException("Only instances of GeneralNames or Name are accepted!");
  }
  
  public DistributionPointName(ASN1Object object)
    throws CodingException
  {
    if (!object.isA(ASN.CON_SPEC)) {
      throw new CodingException("no DistributionPointName");
    }
    // Tag 0 returns early with GeneralNames. Tag 1 breaks out of the switch, so its Name is built
    // after it. Any other tag fails.
    switch (object.getAsnType().getTag())
    {
    case 0: 
      this.distributionPointName = new GeneralNames((ASN1Object)object.getValue());
      return;
    case 1: 
      break;
    default: 
      throw new CodingException("DistributionPointName: Unknown type [parse]");
    }
    this.distributionPointName = new Name((ASN1Object)object.getValue());
  }
  
  public ASN1Object toASN1Object()
    throws CodingException
  {
   
      // The instanceof checks fix the tag: GeneralNames is encoded as [0] and Name as [1].
      if ((this.distributionPointName instanceof GeneralNames)) {
        return new CON_SPEC(0, this.distributionPointName.toASN1Object());
      }
    
      if ((this.distributionPointName instanceof Name)) {
        return new CON_SPEC(1, this.distributionPointName.toASN1Object());
      }
   
    // Reached when the field is null, as after the no-argument constructor.
    throw new CodingException("DistributionPointName: Unknown type [create]");
  }
  
  public void setDistributionPointName(ASN1Type value)
    throws IllegalArgumentException
  {
    
      if (((value instanceof GeneralNames)) || ((value instanceof Name))) {
        this.distributionPointName = value;
        return; 
      }
    
    throw new IllegalArgumentException("Only instances of GeneralNames or Name are accepted!");
  }
  
  public ASN1Type getDistributionPointName()
  {
    return this.distributionPointName;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
      if (this.distributionPointName != null)
      {
        buffer.append("DistributionPointName: ");
        buffer.append(this.distributionPointName.toString());
      } 
    return buffer.toString();
  }
  
  public Name getDirectoryName(Name baseName)
  {
    Name directoryName = null;
    
      if (this.distributionPointName == null) {
        return null;
      }
      Enumeration enumeration;
      if ((this.distributionPointName instanceof GeneralNames)) {
        // Every entry is scanned, and each directoryName match overwrites the one before it. With
        // two directory names the last one wins; with none the result stays null.
        for (enumeration = ((GeneralNames)this.distributionPointName).getNames(); enumeration.hasMoreElements();)
        {
          GeneralName generalName = (GeneralName)enumeration.nextElement();
          // type 4 is the directoryName choice of a GeneralName
          if (generalName.getType() == 4) {
            directoryName = (Name)generalName.getName();
          }
        }
      } else if ((this.distributionPointName instanceof Name)) {
        // a relative name is appended to the given base name
        directoryName = baseName;
        // addRDN is called on the caller's baseName object itself, so that Name is changed and
        // returned rather than copied.
        for (enumeration = ((Name)this.distributionPointName).elements(); enumeration.hasMoreElements();) {
          directoryName.addRDN((RDN)enumeration.nextElement());
        }
      }
   
    return directoryName;
  }
}
