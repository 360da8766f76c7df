package com.solrator.toolkit.pkcs11;

/**
 * This class describes a cryptographic token.
 * <p>
 * @see <a href="package-summary.html#spsconext">Sessions, Tokens and Slots in the PKCS#11 Context</a>
 */
public class TokenInfo
{
  /**
   * Maximum lengths of the padded text fields; longer input is cut to these lengths before
   * trimming.
   */
  private static final int LABEL_LEN = 32;
  private static final int MANUFACTURERID_LEN = 32;
  private static final int MODEL_LEN = 16;
  private static final int SERIALNUMBER_LEN = 16;
  private static final int UTCTIME_LEN = 16;

  /**
   * Single-bit flags; isFlagSet with a mask of several bits is true only if all of them are set.
   */
  public static final long CKF_RNG = 0x00000001;
  public static final long CKF_WRITE_PROTECTED = 0x00000002;
  public static final long CKF_LOGIN_REQUIRED = 0x00000004;
  public static final long CKF_USER_PIN_INITIALIZED = 0x00000008;
  public static final long CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;
  public static final long CKF_CLOCK_ON_TOKEN = 0x00000040;
  public static final long CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;
  public static final long CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;
  public static final long CKF_TOKEN_INITIALIZED = 0x00000400;
  public static final long CKF_SECONDARY_AUTHENTICATION = 0x00000800;
  public static final long CKF_USER_PIN_COUNT_LOW = 0x00010000;
  public static final long CKF_USER_PIN_FINAL_TRY = 0x00020000;
  public static final long CKF_USER_PIN_LOCKED = 0x00040000;
  public static final long CKF_USER_PIN_TO_BE_CHANGED = 0x00080000;
  public static final long CKF_SO_PIN_COUNT_LOW = 0x00100000;
  public static final long CKF_SO_PIN_FINAL_TRY = 0x00200000;
  public static final long CKF_SO_PIN_LOCKED = 0x00400000;
  public static final long CKF_SO_PIN_TO_BE_CHANGED = 0x00800000;

  // Package-private constructor - instances are created within this package
  TokenInfo()
  {
  }

  /**
   * Filled only through the private setters and fields, from outside the Java code shown; the
   * strings stay null until then.
   */
  private String m_label;
  private String m_manufacturerID;
  private String m_model;
  private String m_serialNumber;
  private long m_flags;
  private long m_maxSessionCount;
  private long m_sessionCount;
  private long m_maxRwSessionCount;
  private long m_rwSessionCount;
  /**
   * A negative stored value is mapped to Long.MAX_VALUE by getMaxPinLen, but toString shows it
   * raw.
   */
  private long m_maxPinLen;
  private long m_minPinLen;
  private long m_totalPublicMemory;
  private long m_freePublicMemory;
  private long m_totalPrivateMemory;
  private long m_freePrivateMemory;
  /**
   * Defaults to 0.0 so the version getters and toString never see null.
   */
  private Version m_hardwareVersion = new Version();
  private Version m_firmwareVersion = new Version();
  private String m_utcTime;

  /**
   * Get the label for this token.
   * 
   * @return the label.
   */
  public String getLabel()
  {
    return m_label;
  }

  /**
   * Get the manufacturer ID for this token.
   * 
   * @return the manufacturer ID.
   */
  public String getManufacturerID()
  {
    return m_manufacturerID;
  }

  /**
   * Get the model for this token.
   * 
   * @return the model.
   */
  public String getModel()
  {
    return m_model;
  }

  /**
   * Get the serial number for this token.
   * 
   * @return the serial number.
   */
  public String getSerialNumber()
  {
    return m_serialNumber;
  }

  /**
   * Get the flags for this token.
   * 
   * @return the flags.
   */
  public long getFlags()
  {
    return m_flags;
  }

  /**
   * Check if a particular flag is set for this token.
   *
   * @param  flag one of the <code>CKF_*</code> constants of this class.
   *
   * @return <code>true</code> if the specified flag is set, <code>false</code> if not.
   */
  public boolean isFlagSet( long flag )
  {
    // True only if every bit in flag is set; a flag of 0 always yields true.
    return ( (m_flags & flag) == flag );
  }

  /**
   * Get the maximum number of sessions that can be created for this token.
   * 
   * @return the maximum number of sessions.
   */
  public long getMaxSessionCount()
  {
    return m_maxSessionCount;
  }

  /**
   * Get the number of sessions that already exist for this token.
   * 
   * @return the number of sessions.
   */
  public long getSessionCount()
  {
    return m_sessionCount;
  }

  /**
   * Get the maximum number of read/write sessions that can be created for this token.
   * 
   * @return the maximum number of read/write sessions.
   */
  public long getMaxRwSessionCount()
  {
    return m_maxRwSessionCount;
  }

  /**
   * Get the number of read/write sessions that already exist for this token.
   * 
   * @return the number of sessions.
   */
  public long getRwSessionCount()
  {
    return m_rwSessionCount;
  }

  /**
   * Get the maximum PIN length for this token.
   * 
   * @return the maximum PIN length; <code>Long.MAX_VALUE</code> if the stored value is negative.
   */
  public long getMaxPinLen()
  {
    // A negative value is reported as Long.MAX_VALUE, so callers comparing PIN lengths against it
    // still get a usable upper bound.
    return m_maxPinLen<0 ? Long.MAX_VALUE : m_maxPinLen;
  }

  /**
   * Get the minimum PIN length for this token.
   * 
   * @return the minimum PIN length.
   */
  public long getMinPinLen()
  {
    return m_minPinLen;
  }

  /**
   * Get the total available public memory for this token.
   * 
   * @return the total available public memory.
   */
  public long getTotalPublicMemory()
  {
    return m_totalPublicMemory;
  }

  /**
   * Get the free public memory for this token.
   * 
   * @return the free public memory.
   */
  public long getFreePublicMemory()
  {
    return m_freePublicMemory;
  }

  /**
   * Get the total available private memory for this token.
   * 
   * @return the total available private memory.
   */
  public long getTotalPrivateMemory()
  {
    return m_totalPrivateMemory;
  }

  /**
   * Get the free private memory for this token.
   * 
   * @return the free private memory.
   */
  public long getFreePrivateMemory()
  {
    return m_freePrivateMemory;
  }

  /**
   * Get the hardware version of this token.
   * 
   * @return the hardware version of this token.
   */
  public String getHardwareVersion()
  {
    return m_hardwareVersion.toString();
  }

  /**
   * Get the firmware version of this token.
   * 
   * @return the firmware version of this token.
   */
  public String getFirmwareVersion()
  {
    return m_firmwareVersion.toString();
  }

  /**
   * Get the UTC time of this token.
   * 
   * @return the UTC time of this token.
   */
  public String getUtcTime()
  {
    return m_utcTime;
  }

  //
  // ---------- Begin General Methods ----------
  //

  /**
   * Return a String representation of this token
   * <p>
   * Note: The flag values are displayed with descriptive names.</p>
   *
   * @see #toString(boolean)
   */
  public String toString()
  {
    return toString( true );
  }

  /**
   * Return a String representation of this token
   * <p>
   *
   * @param namedFlags if <code>true</code>, display flag values with descriptive names.
   */
  public String toString( boolean namedFlags )
  {
    StringBuffer result = new StringBuffer();

    result.append( "label:              " + m_label + "\n" );
    result.append( "manufacturerID:     " + m_manufacturerID + "\n" );
    result.append( "model:              " + m_model + "\n" );
    result.append( "serialNumber:       " + m_serialNumber + "\n" );
    if( namedFlags ) {
      // Flags are listed in ascending bit order; any bit not named below is left out.
      result.append( flagsToString() );
    }
    else {
      result.append( "flags:              " + m_flags + "\n" );
    }
    result.append( "maxSessionCount:    " + m_maxSessionCount + "\n" );
    result.append( "sessionCount:       " + m_sessionCount + "\n" );
    result.append( "maxRwSessionCount:  " + m_maxRwSessionCount + "\n" );
    result.append( "rwSessionCount:     " + m_rwSessionCount + "\n" );
    // The raw value is shown here, without the Long.MAX_VALUE mapping used by getMaxPinLen.
    result.append( "maxPinLen:          " + m_maxPinLen + "\n" );
    result.append( "minPinLen:          " + m_minPinLen + "\n" );
    result.append( "totalPublicMemory:  " + m_totalPublicMemory + "\n" );
    result.append( "freePublicMemory:   " + m_freePublicMemory + "\n" );
    result.append( "totalPrivateMemory: " + m_totalPrivateMemory + "\n" );
    result.append( "freePrivateMemory:  " + m_freePrivateMemory + "\n" );
    result.append( "hardwareVersion:    " + m_hardwareVersion + "\n" );
    result.append( "firmwareVersion:    " + m_firmwareVersion + "\n" );
    result.append( "utcTime:            " + m_utcTime );

    return result.toString();
  }

  /**
   * Return <code>true</code> if this token has its own random number generator; <code>false</code> otherwise.
   */
  public boolean isRNGSupported()
  {
    return isFlagSet( CKF_RNG );
  }

  /**
   * Return <code>true</code> if this token is write-protected; <code>false</code> otherwise.
   */
  public boolean isWriteProtected()
  {
    return isFlagSet( CKF_WRITE_PROTECTED );
  }

  /**
   * Return <code>true</code> if this token requires login before most of its operations; <code>false</code> otherwise.
   */
  public boolean isLoginRequired()
  {
    return isFlagSet( CKF_LOGIN_REQUIRED );
  }

  /**
   * Return <code>true</code> if the user PIN of this token has been initialized; <code>false</code> otherwise.
   */
  public boolean isUserPINInitialized()
  {
    return isFlagSet( CKF_USER_PIN_INITIALIZED );
  }

  /**
   * Return <code>true</code> if the CKF_RESTORE_KEY_NOT_NEEDED flag is set for this token; <code>false</code> otherwise.
   */
  public boolean isRestoreKeyNotNeeded()
  {
    return isFlagSet( CKF_RESTORE_KEY_NOT_NEEDED );
  }

  /**
   * is clock on token flag
   */
  public boolean isClockOnToken()
  {
    return isFlagSet( CKF_CLOCK_ON_TOKEN );
  }

  /**
   * is protected authentication path flag
   */
  public boolean hasProtAuthPath()
  {
    return isFlagSet( CKF_PROTECTED_AUTHENTICATION_PATH );
  }

  /**
   * Return <code>true</code> if this token supports the PKCS#11 dual cryptographic operations; <code>false</code> otherwise.
   */
  public boolean dualCryptoOperationsSupported()
  {
    return isFlagSet( CKF_DUAL_CRYPTO_OPERATIONS );
  }

  /**
   * Return a String representation of the flags associated with this token
   *
   * @return a string containing information on the PKCS#11 flags for this token
   * @see <a href="package-summary.html#flags">CKF flags (PKCS#11 flags definitions)</a>
   */
  private String flagsToString()
  {
    StringBuffer result = new StringBuffer();

    String firstLead = "flags:              ";
    String nonFirstedLead = "                    ";

    appendFlag( result, firstLead, nonFirstedLead, CKF_RNG, "CKF_RNG" ); // 00001
    appendFlag( result, firstLead, nonFirstedLead, CKF_WRITE_PROTECTED, "CKF_WRITE_PROTECTED" ); // 00002
    appendFlag( result, firstLead, nonFirstedLead, CKF_LOGIN_REQUIRED, "CKF_LOGIN_REQUIRED" ); // 00004
    appendFlag( result, firstLead, nonFirstedLead, CKF_USER_PIN_INITIALIZED, "CKF_USER_PIN_INITIALIZED" ); // 00008
    appendFlag( result, firstLead, nonFirstedLead, CKF_RESTORE_KEY_NOT_NEEDED, "CKF_RESTORE_KEY_NOT_NEEDED" ); // 020
    appendFlag( result, firstLead, nonFirstedLead, CKF_CLOCK_ON_TOKEN, "CKF_CLOCK_ON_TOKEN" ); // 040
    appendFlag( result, firstLead, nonFirstedLead, CKF_PROTECTED_AUTHENTICATION_PATH, "CKF_PROTECTED_AUTHENTICATION_PATH" ); // 100
    appendFlag( result, firstLead, nonFirstedLead, CKF_DUAL_CRYPTO_OPERATIONS, "CKF_DUAL_CRYPTO_OPERATIONS" ); // 200
    appendFlag( result, firstLead, nonFirstedLead, CKF_TOKEN_INITIALIZED, "CKF_TOKEN_INITIALIZED" ); // 400
    appendFlag( result, firstLead, nonFirstedLead, CKF_SECONDARY_AUTHENTICATION, "CKF_SECONDARY_AUTHENTICATION" ); // 800
    appendFlag( result, firstLead, nonFirstedLead, CKF_USER_PIN_COUNT_LOW, "CKF_USER_PIN_COUNT_LOW" ); // 00010000
    appendFlag( result, firstLead, nonFirstedLead, CKF_USER_PIN_FINAL_TRY, "CKF_USER_PIN_FINAL_TRY" ); // 00020000
    appendFlag( result, firstLead, nonFirstedLead, CKF_USER_PIN_LOCKED, "CKF_USER_PIN_LOCKED" ); // 00040000
    appendFlag( result, firstLead, nonFirstedLead, CKF_USER_PIN_TO_BE_CHANGED, "CKF_USER_PIN_TO_BE_CHANGED" ); // 00080000
    appendFlag( result, firstLead, nonFirstedLead, CKF_SO_PIN_COUNT_LOW, "CKF_SO_PIN_COUNT_LOW" ); // 00100000
    appendFlag( result, firstLead, nonFirstedLead, CKF_SO_PIN_FINAL_TRY, "CKF_SO_PIN_FINAL_TRY" ); // 00200000
    appendFlag( result, firstLead, nonFirstedLead, CKF_SO_PIN_LOCKED, "CKF_SO_PIN_LOCKED" ); // 00400000
    appendFlag( result, firstLead, nonFirstedLead, CKF_SO_PIN_TO_BE_CHANGED, "CKF_SO_PIN_TO_BE_CHANGED" ); // 00800000

    return result.toString();
  }
  
  /**
   * Appends the flag to the StringBuffer representation.
   */
  private void appendFlag( StringBuffer sb, String firstLead, String nonFirstedLead, long flag, String flagName )
  {
    if( isFlagSet( flag ) ) {
      // An empty buffer means no flag has been written yet, so the first one carries the "flags:"
      // label.
      if( sb.length() == 0 ) {
        sb.append( firstLead + flagName + "\n" );
      }
      else {
        sb.append( nonFirstedLead + flagName + "\n" );
      }
    }
  }

  /**
   * Sets the label for the current token.
   *
   * @param  label label string.
   */
  private void setLabel( String label )
  {
    // Each setter cuts its input to the field limit first and then trims it, so trailing padding
    // is removed; each one throws on null.
    if( label.length() > LABEL_LEN ) {
      label = label.substring( 0, LABEL_LEN );
    }

    m_label = label.trim();
  }

  /**
   * Sets the manufacturer ID for the current token.
   *
   * @param  id manufacturer ID string.
   */
  private void setManufacturerID( String id )
  {
    if( id.length() > MANUFACTURERID_LEN ) {
      id = id.substring( 0, MANUFACTURERID_LEN );
    }

    m_manufacturerID = id.trim();
  }

  /**
   * Sets the model for the current token.
   *
   * @param  model model string.
   */
  private void setModel( String model )
  {
    if( model.length() > MODEL_LEN ) {
      model = model.substring( 0, MODEL_LEN );
    }

    m_model = model.trim();
  }

  /**
   * Sets the serial number for the current token.
   *
   * @param  serialNumber serial number string.
   */
  private void setSerialNumber( String serialNumber )
  {
    if( serialNumber.length() > SERIALNUMBER_LEN ) {
      serialNumber = serialNumber.substring( 0, SERIALNUMBER_LEN );
    }

    m_serialNumber = serialNumber.trim();
  }

  /**
   * Sets the UTC time for the current token.
   *
   * @param  utcTime UCT time string.
   */
  private void setUTCTime( String utcTime )
  {
    // The UTC time is kept as text; it is not parsed or validated here.
    if( utcTime.length() > UTCTIME_LEN ) {
      utcTime = utcTime.substring( 0, UTCTIME_LEN );
    }

    m_utcTime = utcTime.trim();
  }

  /**
   * Sets the hardware version for the current token.
   *
   * @param  major the major number.
   * @param  minor the minor number.
   */
  private void setHardwareVersion( int major, int minor )
  {
    // Replaces the Version object instead of changing it in place.
    m_hardwareVersion = new Version( major, minor );
  }

  /**
   * Sets the firmware version for the current token.
   *
   * @param  major the major number.
   * @param  minor the minor number.
   */
  private void setFirmwareVersion( int major, int minor )
  {
    m_firmwareVersion = new Version( major, minor );
  }
}
