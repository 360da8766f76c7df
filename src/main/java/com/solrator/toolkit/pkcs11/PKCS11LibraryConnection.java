package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.File;

/**
 * This class acts as the top level connection class.
 */
public class PKCS11LibraryConnection
{
  /**
   * Created once in the constructor and never replaced, so a closed connection cannot be reopened;
   * a new PKCS11LibraryConnection is needed.
   */
  private JNIPKCS11 jniPKCS11;
  /**
   * Becomes true only after initialize returns, and false only after close returns; if either call
   * throws, the flag stays as it was.
   */
  private boolean open;
  private String libraryPath;

  /**
   * Instantiate a PKCS11LibraryConnection object for the provider specified by the library Path.
   *
   * @param  pkcs11LibraryPath the library path for the provider (see {@link JNIPKCS11#initialize}).
   *
   * @throws UserFatalException if the file specified by the library path does not exist.
   */
  public PKCS11LibraryConnection( String pkcs11LibraryPath )
    throws UserFatalException
  {
    // A null path is a caller error and is reported unchecked, before any file access.
    if( pkcs11LibraryPath == null ) {
      throw new IllegalArgumentException( "'pkcs11LibraryPath' cannot be null" );
    }
    // Check if the library file exists (this doesn't guarantee it will load, 
    // but it's a quick way to trap common user errors).
    File cryptokiDLLFile = new File( pkcs11LibraryPath );
    try {
      // The existence check is a fast early failure only; a present but unloadable file still
      // fails later, inside initialize.
      if( !cryptokiDLLFile.exists() ) {
        throw new UserFatalException( "File " + pkcs11LibraryPath + "  may not exist" );
      }
    } catch( UserFatalException ufe ) {
      throw (ufe);
    }
    // Save the library path
    libraryPath = pkcs11LibraryPath;
    // Open a connection to the library
    jniPKCS11 = new JNIPKCS11();
    // If initialize throws, the constructor fails and no half-open object is returned to the
    // caller.
    jniPKCS11.initialize( libraryPath );
    // Set last so the object never reports open unless initialize succeeded.
    open = true;
  }

  /**
   * Closes the connection to the PKCS11 library.
   */
  public void closeConnection()
    throws UserFatalException
  {
    try {
      // Close connection if it is open
      if( open ) {
        // close runs at most once because of the open check; calling closeConnection again is a
        // no-op.
        jniPKCS11.close();
        // Cleared only after close succeeds, so a failed close leaves the connection reported as
        // open.
        open = false;
      }
    } catch( UserFatalException ufe ) {
      throw (ufe);
    }
  }

  /**
   * Check if the connection to the PKCS11 library is open.
   *
   * @return <code>true</code> if connection is open, <code>false</code> if connection is closed.
   */
  public boolean isConnectionOpen()
  {
    // Reflects only this object's own open and close calls, not whether the native library is
    // still usable.
    return open;
  }

  /**
   * Get the pathname to the PKCS11 library.
   *
   * @return a String containing the pathname to the library
   */
  public String getPKCS11LibraryPath()
  {
    return libraryPath;
  }

  /**
   * Get the JNIPKCS11 object that calls the JNI code directly.
   * This is for advanced users who already know the PKCS#11 interface
   * and wish to call the native methods directly.
   * <p>
   * Most users should not use this method, and instead use the
   * classes of this package like {@link PKCS11Information}.
   *
   * @return the {@link JNIPKCS11} bindings.
   *
   * @throws UserFatalException if the connection to the PKCS#11 library is closed.
   */
  public JNIPKCS11 getJNIPKCS11()
    throws UserFatalException
  {
    // Check if library connection is open; if not, throw an exception
    try {
      // Checked on every call, so callers that hold on to this object still fail once the
      // connection is closed.
      if( !open ) {
        throw new UserFatalException( "The connection to the PKCS11 library is closed" );
      }
    } catch( UserFatalException ufe ) {
      throw (ufe);
    }
    // The returned object stays usable after closeConnection; callers that keep it bypass this
    // check.
    return jniPKCS11;
  }
}
