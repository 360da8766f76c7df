/*
 * Reuses the inherited AuthorityKeyIdentifier parsing unchanged, but reports its own ObjectID,
 * prefixes the inherited string form with "Old " and hashes on that ObjectID alone.
 */
package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityKeyIdentifier;

public class OldAuthorityKeyIdentifier extends AuthorityKeyIdentifier
{
  // API

  /**
   * The ObjectID of this extension: 2.5.29.1
   */
  public static final ObjectID oid = new ObjectID("2.5.29.1","OldAuthorityKeyIdentifier");

  // implementation


  public OldAuthorityKeyIdentifier()
  {
    
  }

  public ObjectID getObjectID()
  {
    return oid;
  } // getObjectID method

  public void init(ASN1Object extension) throws X509ExtensionException
  {
    super.init(extension);
  }


  public String toString()
  {
    StringBuffer s = new StringBuffer();

    s.append("Old "+super.toString());

    return s.toString();
  } // toString method


  // API

  public int hashCode()
  {
    // Every instance gets the same hash, since only the constant oid is used.
    return oid.hashCode();
  }

}
