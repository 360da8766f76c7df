package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;

import javax.crypto.SecretKey;

/**
 * A PKCS#11-based implementation of a symmetric key.  It handles storing a session and object handle
 * required to access cryptographic operations in the token itself.
 * <p>
 * The default constructors are not part of the API available to our customers.
 * @exclude
 *
 **/
public class TokenSymmetricKey
    extends TokenKey implements SecretKey {

  private SymmetricKeyType type;
  private Integer length;

  private static final long serialVersionUID = 0L;

  /**
   * Creates and initializes a new instance of the TokenSymmetricKey
   * using the specified library connection, session, object handle and slot ID.
   */
  public TokenSymmetricKey(PKCS11LibraryConnection pkcs11LibraryConnection, long session, long objectHandle,
                           long slotID)
  {
    super(pkcs11LibraryConnection, session, objectHandle, slotID);
  }

  /**
   * Returns the standard algorithm name for the key.
   */
  public String getAlgorithm()
  {
    return this.getKeyType().getAlgorithm();
  }

  /**
   * Gets the key type for the key.
   * @return The key type.
   */
  public SymmetricKeyType getKeyType()
  {
    // The key type is read from the token once and then cached; the algorithm name and length both
    // depend on it.
    if (this.type == null) {
      try {
        this.type = SymmetricKeyType
          .getInstance(this.getPKCS11LibraryConnection().getJNIPKCS11().getKeyType(this.getSession(), this.getObjectHandle()));
      } catch (UserFatalException e) {
        throw new RuntimeException("Unable to determine the key type of the PKCS#11-based symmetric key", e);
      }
    }
    return this.type;
  }

  /**
   * Gets the length, in bits, of the key.
   *
   * @return The length, in bits, that the key was intended to be used with.
   */
  public int getKeyLength()
  {
    if (this.length == null) {
      SymmetricKeyType type = this.getKeyType();

      if (type.hasValueLenAttribute()) {
        try {
          // The token reports the length in bytes; shifting left by 3 turns it into bits, so 16
          // bytes give 128.
          this.length = this.getPKCS11LibraryConnection().getJNIPKCS11().getSecretKeyLength(this.getSession(), this.getObjectHandle()) << 3;
        } catch (UserFatalException e) {
          throw new RuntimeException("Unable to determine the key type", e);
        }
      } else {
        // Types without a length attribute use their default byte length, converted to bits in the
        // same way.
        this.length = new Integer(type.getDefaultLength() << 3);
      }
    }
    return this.length.intValue();
  }
}
