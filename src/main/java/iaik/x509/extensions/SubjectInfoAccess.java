package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;

/**
 * The Subject Information Access extension, consisting of
 * access description records.
 */
public class SubjectInfoAccess extends InfoAccess {
  
  /**
   * The object id for this extension.
   */
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11", "SubjectInfoAccess");
    
  

  /**
   * Creates an empty SubjectInfoAccess extension. 
   */
  public SubjectInfoAccess() {
    super();
  }

  
  /**
   * Starts the extension with this one access description record; the superclass constructor may
   * reject it with an IllegalArgumentException.
   */
  public SubjectInfoAccess(AccessDescription description) 
    throws IllegalArgumentException
  {
    super(description);
  }
    


  /**
   * Returns the object id of this extension.
   * 
   * @return the object id of this extension.
   */
  public ObjectID getObjectID() {    
    return oid;
  }
    

  /**
   * Hashes only the OID, so every SubjectInfoAccess instance shares one hash code whatever its
   * descriptions.
   */
  public int hashCode() {
    return oid.hashCode();
  }
    
}
