package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;

/**
 * class CRLDistributionPoints.<p>
 *
 * The CRL distribution points extension identifies how CRL information is obtained.
 * This extension may be included in end entity or CA certificates. Conforming CAs may support this extension.
 * When supported by the CA, at least one distribution point must be present. Reasons may be omitted if all
 * revocation reasons are covered. <br>
 * <p> IDs:
 *
 * <ul>
 * <li>single oid ( CRLDistributionPoints.oid): <code>{ 2 5 29 31 }</code>
 *
 * </ul>
 *
 */
public class CRLDistributionPoints extends CRLDistPointsSyntax
{

  /**
   * The object ID for this CRL Distribution Points extension.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");


  /**
   * Creates an empty CRL distribution Points extension with no points in it. 
   */
  public CRLDistributionPoints()
  {
    // The extension starts with no points, though at least one point must be present when the CA
    // supports it.
    super();
  }


  /**
   * Creates CRL Distribution points with the given point.
   * 
   * @param dp the only distribution point
   */
  public CRLDistributionPoints(DistributionPoint dp)
  {
    // Storage of the single point is left to CRLDistPointsSyntax.
    super(dp);
  }
  

  /**
   * Returns the object ID of this extension.
   * 
   * @return The object ID of this extension.
   */
  public ObjectID getObjectID()
  {
    return oid;
  }


  /**
   * Returns a hash code value for this object.
   * 
   * @return the hash code
   */
  public int hashCode()
  {
    // Hashing on the OID alone gives every CRLDistributionPoints the same hash code regardless of
    // its points. Any two equal instances therefore still hash equal.
    return oid.hashCode();
  }

}
