/*
 * Wraps one OldDistributionPointName read from the first component of a constructed ASN.1 object.
 * It exposes that value either as the wrapper or directly as its Name. Both getters return null
 * after the no-argument constructor.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

public class OldDistributionPoint
{
  private OldDistributionPointName distributionPoint = null;
  
  public OldDistributionPoint() {}
  
  public OldDistributionPoint(ASN1Object object)
    throws CodingException
  {
    // Only component 0 is read; any further components are ignored.
    this.distributionPoint = new OldDistributionPointName(object.getComponentAt(0));
  }
  
  public Name getOldDistributionPointName()
  {
    if (this.distributionPoint == null) {
      return null;
    }
    return this.distributionPoint.getDistributionPointName();
  }
  
  public OldDistributionPointName getDistributionPoint()
  {
    return this.distributionPoint;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("OldDistributionPoint:\n");
    
    if (this.distributionPoint != null) {
      buffer.append(this.distributionPoint + "\n");
    }
    return buffer.toString();
  }
}
