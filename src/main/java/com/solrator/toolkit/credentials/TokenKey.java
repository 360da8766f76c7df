package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.MechanismList;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.KeyWithLength;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;

/**
 * Base class for auxiliary classes used by Entrust to store information about keys
 * on PKCS#11 tokens.
 * <p>
 * The constructor is not part of the API available to our customers.
 * @exclude
 *
 **/
public abstract class TokenKey implements KeyWithLength {

  /**
   * The handles are transient, so none of them would survive a copy; serialization is refused
   * below in any case.
   */
  private transient PKCS11LibraryConnection pkcs11LibraryConnection;
  private transient long session;
  private transient long objectHandle;
  private transient long slotID;
  private transient MechanismList mechanisms;
  /**
   * Kept only as a strong reference, so the owner stays reachable for as long as this key does.
   */
  private Object owner;

  /**
   * Creates and initializes a new instance of the TokenKey class.
   * @exclude
   */
  public TokenKey(PKCS11LibraryConnection pkcs11LibraryConnection, long session, long objectHandle, long slotID) {
    super();

    // Session, handle and slot ID are taken as given; only the connection is checked.
    if (pkcs11LibraryConnection == null)
      throw new IllegalArgumentException("A PKCS#11 library connection is required (cannot be null)");

    this.pkcs11LibraryConnection = pkcs11LibraryConnection;
    this.session = session;
    this.objectHandle = objectHandle;
    this.slotID = slotID;
  }

  /**
   * Returns the PKCS#11 library connection with which this key is associated.
   * @exclude
   */
  public final PKCS11LibraryConnection getPKCS11LibraryConnection()
  {
    return this.pkcs11LibraryConnection;
  }

  /**
   * Returns the session with which this key is associated.
   * @exclude
   */
  public final long getSession()
  {
    return this.session;
  }

  /**
   * Returns the object handle associated with this key.
   * @exclude
   */
  public final long getObjectHandle()
  {
    return this.objectHandle;
  }

  /**
   * Returns the slot ID associated with this key.
   * @exclude
   */
  public final long getSlotID()
  {
    return this.slotID;
  }

  /**
   * Clears the references to the library connection, session and object handle.
   * @exclude
   */
  public final void destroyCriticalData()
  {
    // Clear the PKCS#11 library connection
    this.pkcs11LibraryConnection = null;

    // Clear the session
    this.session = 0;

    // Clear the object handle
    this.objectHandle = 0;
  }

  /**
   * Throws InvalidKeyException when the token in this slot does not list the mechanism.
   */
  public final void assertMechanismSupported(long mechanism) throws InvalidKeyException {
    // The mechanism list is fetched once per key and cached, so later checks make no library call.
    if (this.mechanisms == null) {
      try {
        this.mechanisms = new PKCS11Information(this.pkcs11LibraryConnection).getMechanismList(this.slotID);
      } catch (UserFatalException e) {
        // A failed lookup leaves the cache null, so the next call tries again.
        throw new RuntimeException("Could not get information about cryptographic hardware", e);
      }
    }
    if (!this.mechanisms.hasMechanism(mechanism))
      throw new InvalidKeyException("The cryptographic hardware does not support the mechanism " + MechanismList.getMechanismName(mechanism));
  }

  // ********************************************************
  // Implementation of the Java Key interface
  // ********************************************************

  /**
   * Always returns <code>null</code>.
   * @exclude
   */
  public final byte[] getEncoded()
  {
    // Key material stays on the token, so there is no encoded form to return.
    return null;
  }

  /**
   * Always returns <code>null</code>.
   * @exclude
   */
  public final synchronized String getFormat()
  {
    return null;
  }

  /**
   * Set the owner object to maintain a hard reference on.
   * @exclude
   *
   * @param o The owner to set
   */
  public final void setOwner(Object o)
  {
    this.owner = o;
  }

  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    // Serialization is refused in both directions so that token handles never leave this process.
    throw new SecurityException("Token keys cannot be serialized");
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    throw new SecurityException("Token keys cannot be de-serialized");
  }

}
