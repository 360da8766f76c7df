package com.solrator.toolkit.pkcs11;

/**
 * This class describes a version made of a major and a minor number.
 */
public class Version
{
  /**
   * A no-argument Version stays 0.0.
   */
  private int major;
  private int minor;

  Version()
  {
    // Package-private constructor - can only be called from the package.
  }

  Version( int major, int minor )
  {
    // Package-private constructor - can only be called from the package.
    this.major = major;
    this.minor = minor;
  }

  /**
   * Get the major version.
   * 
   * @return the major version.
   */
  public int getMajor()
  {
    return this.major;
  }

  /**
   * Get the minor version.
   * 
   * @return the minor version.
   */
  public int getMinor()
  {
    return this.minor;
  }

  /**
   * Return a String representation of this version
   *
   * @return a String representation of this version
   */
  public String toString()
  {
    // No zero padding is added, so 1 and 5 print as "1.5", and 1 and 10 print as "1.10".
    return ( this.major + "." + this.minor );
  }
}
