package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * A PKCS#11-based implementation of an RSA private key that stores the modulus and allows
 * Cryptographic operations (using the private exponent) within the PKCS#11 token.
 * <p>
 * Note that the private exponent is not available
 * and an exception will be thrown if an attempt is made to access it.
 * <p>
 * The default constructors are not part of the API available to our customers.
 * @exclude
 *
 **/
public final class TokenRSAPrivateKey
    extends TokenPrivateKey implements RSAPrivateKey {

  private BigInteger modulus;

  private static final long serialVersionUID = 0L;
  
  /**
   * Creates and initializes a new instance of the TokenRSAPrivateKey class
   * by calling the superclass constructor.
   */
  public TokenRSAPrivateKey(PKCS11LibraryConnection pkcs11LibraryConnection, long session, long objectHandle, long slotID) {
    super(pkcs11LibraryConnection, session, objectHandle, slotID);
  }

  /**
   * Returns the standard algorithm name for the key. The returned
   * name will always be "RSA".
   */
  public String getAlgorithm()
  {
    return "RSA";
  }

  /**
   * Gets the modulus of the private key.
   *
   * @return The modulus of the private key.
   */
  public BigInteger getModulus()
  {
    // Read from the token on first use and then cached; a failed read leaves it null so a later
    // call retries.
    if (this.modulus == null) {
      try {
        // Signum 1 makes the token's unsigned big-endian bytes a positive value even when the top
        // bit is set.
        this.modulus = new BigInteger(1, this.getPKCS11LibraryConnection().getJNIPKCS11()
          .getRSAPrivateKeyModulus(this.getSession(), this.getObjectHandle()));
      } catch (UserFatalException e) {
        throw new RuntimeException("Unable to extract the modulus from the PKCS#11-based RSA private key", e);
      }
    }
    return this.modulus;
  }

  /**
   * Returns the length, in bits, of the modulus.
   *
   * @exclude
   */
  public int getKeyLength()
  {
    // For example, a 2048-bit modulus gives 2048. This reads the modulus from the token on first
    // call.
    return this.getModulus().bitLength();
  }

  /**
   * Not supported by token private keys; always throws a <code>RuntimeException</code>.
   *
   * @exclude
   */
  public BigInteger getPrivateExponent()
  {
    // The private exponent stays inside the token, so no value can be returned.
    throw new RuntimeException("Caught attempt to access private key material from a PKCS#11-based RSA private key");
  }

}
