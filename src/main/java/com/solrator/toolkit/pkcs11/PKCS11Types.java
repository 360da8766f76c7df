package com.solrator.toolkit.pkcs11;

/**
 * A class with contants that are of common use by the package classes.
 */
public abstract class PKCS11Types
{
  // login types
  public static final int SO_TYPE   = 0;
  /**
   * Login types are plain ints; SO_TYPE is 0 and USER_TYPE is 1.
   */
  public static final int USER_TYPE = 1;

  // session types
  public static final boolean READ_WRITE_SESSION = true;
  /**
   * Session types are booleans, so only two kinds can be expressed.
   */
  public static final boolean READ_ONLY_SESSION  = false;

  // key types
  public static final int RSA_ENCRYPTION = 0x00000001;
  /**
   * These key type values are distinct bit patterns; 0x11 also has the 0x01 bit of RSA set, so
   * they must not be tested as bit masks.
   */
  public static final int DSA_ENCRYPTION = 0x00000011;
}
