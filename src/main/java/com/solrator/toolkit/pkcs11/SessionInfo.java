package com.solrator.toolkit.pkcs11;

/**
 * This class describes a session with the PKCS#11 provider
 * @see <a href="package-summary.html#spsconext">Sessions, Tokens and Slots in the PKCS#11 Context</a>
 */
public class SessionInfo
{
  /**
   * Flag constants are single bits meant for isFlagSet; a combination such as 0x6 tests that both
   * bits are set.
   */
  public static final long CKF_RW_SESSION = 0x00000002;
  public static final long CKF_SERIAL_SESSION = 0x00000004;

  // Package-private constructor - instances are created within this package
  SessionInfo()
  {
  }

  /**
   * All fields are filled in from outside the Java code shown; a fresh instance reports zeros for
   * all of them.
   */
  private long m_slotID;
  private long m_state;
  private long m_flags;
  private long m_deviceError;


  /**
   * Get the slot ID of this session.
   * 
   * @return the slot ID.
   */
  public long getSlotID()
  {
    return m_slotID;
  }

  /**
   * Get the state of this session.
   * 
   * @return the state.
   */
  public long getState()
  {
    return m_state;
  }

  /**
   * Get the flags of this session.
   * 
   * @return the flags.
   */
  public long getFlags()
  {
    return m_flags;
  }

  /**
   * Check if a particular flag is set for this session.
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
   * Get the device error associated with this session.
   * 
   * @return the device error.
   */
  public long getDeviceError()
  {
    return m_deviceError;
  }

  //
  // ---------- Begin General Methods ----------
  //

  /**
   * Return a String representation of this session
   * <p>
   * Note: flag values are displayed with descriptive names.
   *
   * @see #toString(boolean)
   */
  public String toString()
  {
    return toString( true );
  }

  /**
   * Return a String representation of this session
   * @param namedFlags if <code>true</code>, display flag values with descriptive names
   */
  public String toString( boolean namedFlags )
  {
    StringBuffer result = new StringBuffer();

    result.append( "slotID:      " + m_slotID + "\n" );
    result.append( "state:       " + m_state + "\n" );
    if( namedFlags ) {
      // Only RW and SERIAL are named; any other set bits are left out of the named form.
      result.append( flagsToString() );
    }
    else {
      // Raw form prints the flags in decimal, for example 6 for RW plus SERIAL.
      result.append( "flags:       " + m_flags + "\n" );
    }
    result.append( "deviceError: " + m_deviceError );

    return result.toString();
  }

  /**
   * Return a String representation of the flags associated with this session
   *
   * @return a string containing information on the PKCS#11 flags for this sessiom
   * @see <a href="package-summary.html#flags">CKF flags (PKCS#11 flags definitions)</a>
   */
  private String flagsToString()
  {
    StringBuffer result = new StringBuffer();

    String firstLead = "flags:       ";
    String nonFirstedLead = "             ";

    // An instance with none of these bits set prints no flags line at all in the named form.
    appendFlag( result, firstLead, nonFirstedLead, CKF_RW_SESSION, "CKF_RW_SESSION" ); // 002
    appendFlag( result, firstLead, nonFirstedLead, CKF_SERIAL_SESSION, "CKF_SERIAL_SESSION" ); // 004

    return result.toString();
  }
  
  /**
   * Appends the flag to the StringBuffer representation.
   */
  private void appendFlag( StringBuffer sb, String firstLead, String nonFirstedLead, long flag, String flagName )
  {
    if( isFlagSet( flag ) ) {
      // The buffer holds only flag lines, so an empty buffer means this is the first flag and it
      // gets the "flags:" label.
      if( sb.length() == 0 ) {
        sb.append( firstLead + flagName + "\n" );
      }
      else {
        sb.append( nonFirstedLead + flagName + "\n" );
      }
    }
  }
}
