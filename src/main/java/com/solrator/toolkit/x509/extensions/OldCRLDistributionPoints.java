package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.OldDistributionPoint;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Each component is parsed as an OldDistributionPoint. These are returned by getDistributionPoints
 * rather than through the parent's accessors.
 */
public class OldCRLDistributionPoints extends CRLDistributionPoints {

  // API

  /**
   * The ObjectID of this extension: 2.5.29.25
   */
  public static final ObjectID oid = new ObjectID( "2.5.29.25", "OldCRLDistributionPoints" );


  /**
   * Holds points in encoding order. A second init appends to this list instead of replacing it.
   */
  private Vector distributionPoints = new Vector();

  // constructors

  public OldCRLDistributionPoints() {
  } // default constructor



  public ObjectID getObjectID() {
    return oid;
  } // getObjectID method


  /**
   * Initializes this extension from an ASN1Object, reading each component
   * as an old-style distribution point.
   *
   * @param extensionData the ASN1Object representing this extension data.
   * @throws X509ExtensionException if the object cannot be initialized.
   */
  public void init( ASN1Object extensionData )
    throws X509ExtensionException {
    OldDistributionPoint aDistributionPoint = null;
    try {
      for ( int i = 0; i < extensionData.countComponents(); i++ ) {
        ASN1Object component = (ASN1Object)extensionData.getComponentAt( i );
        // A CodingException stops the loop, and the points added before it stay in the list.
        aDistributionPoint = new OldDistributionPoint( component );
        distributionPoints.addElement( aDistributionPoint );
      }
    }
    catch ( CodingException e ) {
      throw new X509ExtensionException( e.getMessage() );
    }
  } // init method


  // API

  public Enumeration getDistributionPoints() {
    return distributionPoints.elements();
  } // getDistributionPoints method

  public int hashCode() {
    return oid.hashCode();
  } // hashCode method


  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Points are separated by newlines with no trailing newline. An empty list prints as an empty
    // string.
    for ( int i = 0; i < distributionPoints.size(); i++ ) {
      sb.append( distributionPoints.elementAt( i ).toString() );
      if ( i < distributionPoints.size()-1 ) {
        sb.append( "\n" );
      }
    }
          return sb.toString();
  } // toString method

}
