package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;

/**
 * class AuthorityInfoAccess.<p>
 *
 * This extension indicates how to access CA information and services for the issuer of the certificate
 * in which the extension appears. Information and services may include on-line validation services
 * and CA policy data. <p>
 * This extension may be included in end entity or CA certificates. Conforming CAs may support this
 * extension. <p>
 *
 * IDs:
 * <ul>
 * <li>single oid (AuthorityInfoAccess.oid):
 * <code>{ 1 3 6 1 5 5 7 1 1 }</code>
 *
 * </ul>
 *
 */
public class AuthorityInfoAccess extends InfoAccess
{
  /**
   * oid for this type of X.509 v3 extension 
   */
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

  /**
   * Constructs an empty information access extension. 
   */
  public AuthorityInfoAccess()
  {
    super();
  }
  

  /**
   * Constructs an information access extension with the given single access description. 
   * @param accessDescription the single access description
   */
  public AuthorityInfoAccess(AccessDescription accessDescription)
    throws IllegalArgumentException
  {
    // Handling of the single description, including any IllegalArgumentException, is left to
    // InfoAccess.
    super(accessDescription);
  }
  

  /**
   * Returns the object ID of this extension.
   * 
   * @return The object ID of this extension.
   */
  public ObjectID getObjectID()
  {
    // Returns the shared static OID instance, not a copy.
    return oid;
  }


  /**
   * Returns a hash code value for this object.
   * 
   * @return the hash code
   */
  public int hashCode()
  {
    // The hash depends only on the OID, so every instance of this extension hashes alike whatever
    // access descriptions it holds. This keeps equal objects hashing equal at the cost of
    // spreading.
    return oid.hashCode();
  }

}
