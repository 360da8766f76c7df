package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import java.security.KeyException;

/**
 * Auxiliary classes used by Entrust to store information about keys
 * on PKCS#11 tokens.
 * <p>
 * The default constructors are not part of the API available to our customers.
 * @exclude
 *
 **/
public abstract class TokenPrivateKey
    extends TokenKey implements EntrustPrivateKey {

  private static final long serialVersionUID = 0L;

  /**
   * Creates and initializes a new instance of the TokenPrivateKey class using the
   * specified library connection, session, object handle and slot ID.
   */
  public TokenPrivateKey(PKCS11LibraryConnection pkcs11LibraryConnection, long session, long objectHandle, long slotID) {
    super(pkcs11LibraryConnection, session, objectHandle, slotID);
  }

  /**
   * Returns the type of key.
   */
  public final String getType()
  {
    return "TokenPrivateKey";
  }

/**
 * Delete this key from its token.
 *
 * @exception KeyException If the key could not be deleted from the token.
 */
  public final void delete() throws KeyException
  {
    try {
      PKCS11LibraryConnection pkcs11LibraryConnection = this.getPKCS11LibraryConnection();
      JNIPKCS11 jniPKCS11 = pkcs11LibraryConnection.getJNIPKCS11();

      // Opens a fresh session on the key's slot instead of the stored one, which lets deletion
      // work after destroyCriticalData has cleared the stored session.
      long session = jniPKCS11.openSession(this.getSlotID(), true);

      try {
        jniPKCS11.destroyObject(session, this.getObjectHandle());
      }
      finally {
        // Closes the session even when destroying the object fails, so failures do not leak
        // sessions.
        jniPKCS11.closeSession(session);
      }
    }
    catch (Exception e) {
      // Any failure, including a null connection after destroyCriticalData, is reported as a
      // KeyException.
      throw new KeyException("Failed while attempting to delete a key from a PKCS11 device", e);
    }
  }

}
