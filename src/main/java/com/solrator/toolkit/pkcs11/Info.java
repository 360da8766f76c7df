/*
 * Holds library-wide PKCS#11 details: two version numbers, a manufacturer ID, a flag word and a
 * library description. Private setters fill the fields, cutting each text value to its fixed
 * length and trimming it. Public getters and toString read the fields back, turning the versions
 * into strings.
 */
package com.solrator.toolkit.pkcs11;

/**
 * <code>Info</code> contains general information about PKCS#11 and the
 * PKCS#11 module. This is generated from a CK_INFO structure, please check
 * PKCS#11 for more information.
 */
public class Info
{
    private static final int MANUFACTURERID_LEN     = 32;
    private static final int LIBRARYDESCRIPTION_LEN = 32;


  protected Info ()
  {
      // nothing to do
  }

  public String getCryptokiVersion()
  {
    return m_cryptokiVersion.toString();
  }

  public String getManufacturerID()
  {
    return m_manufacturerID;
  }

  public long getFlags()
  {
    return m_flags;
  }

  /**
   * True only when every bit of bitmask is set in the flags. For example, flags 0x3 with bitmask
   * 0x1 gives true, bitmask 0x5 gives false, and a bitmask of 0 always gives true.
   */
  public boolean isFlagSet( long bitmask )
  {
    return (m_flags & bitmask) == bitmask;
  }

  public String getDescription()
  {
    return m_libraryDescription;
  }

  public String getLibraryVersion()
  {
    return m_libraryVersion.toString();
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "cryptokiVersion:    " + m_cryptokiVersion + "\n" );
    sb.append( "manufacturerID:     " + m_manufacturerID + "\n" );
    sb.append( "flags:              " + m_flags +
               "\n" );
    sb.append( "libraryDescription: " + m_libraryDescription + "\n" );
    sb.append( "libraryVersion:     " + m_libraryVersion );

    return sb.toString();
  }

    /**
     * Both versions start as new Version objects, so the getters have an object to call toString
     * on before a setter replaces it.
     */
    private Version m_cryptokiVersion    = new Version();
    private String  m_manufacturerID;
    private long    m_flags;
    private String  m_libraryDescription;
    private Version m_libraryVersion     = new Version();

    private void setCryptokiVersion( int major, int minor )
    {
        m_cryptokiVersion = new Version( major, minor );
    }

    private void setManufacturerID( String manufacturerID )
    {
        // Text longer than the fixed field length is cut to its first 32 characters before
        // trimming, so a 40-character value keeps 32 characters and then loses leading and
        // trailing whitespace.
        if ( manufacturerID.length() > Info.MANUFACTURERID_LEN ) {
            manufacturerID = manufacturerID.substring( 0, Info.MANUFACTURERID_LEN );
        }
        m_manufacturerID = manufacturerID.trim();
    }

    private void setLibraryDescription( String libraryDescription )
    {
        // Same rule as for the manufacturer ID: cut to 32 characters, then trimmed.
        if ( libraryDescription.length() > Info.LIBRARYDESCRIPTION_LEN ) {
            libraryDescription = libraryDescription.substring( 0, Info.LIBRARYDESCRIPTION_LEN );
        }
        m_libraryDescription = libraryDescription.trim();
    }

    private void setLibraryVersion( int major, int minor )
    {
        m_libraryVersion = new Version(  major,  minor );
    }

}
