package com.solrator.toolkit.pkcs11;

/**
 * This class describes a slot on the PKCS11 provider.
 * @see <a href="package-summary.html#spsconext">Sessions, Tokens and Slots in the PKCS#11 Context</a>
 */
public class SlotInfo
{
  /**
   * Maximum lengths of the padded text fields; longer input is cut to these lengths before
   * trimming.
   */
  private static final int SLOTDESCRIPTION_LEN = 64;
  private static final int MANUFACTURERID_LEN = 32;

  /**
   * Single-bit flags for isFlagSet.
   */
  public static final long CKF_TOKEN_PRESENT = 0x00000001;
  public static final long CKF_REMOVABLE_DEVICE = 0x00000002;
  public static final long CKF_HW_SLOT = 0x00000004;

  // Package-private constructor - instances are created within this package
  SlotInfo()
  {
  }

  /**
   * Filled only through the private setters and fields, from outside the Java code shown; they
   * stay null until then.
   */
  private String m_slotDescription;
  private String m_manufacturerID;
  private long m_flags;
  /**
   * Defaults to 0.0 so the version getters and toString never see null.
   */
  private Version m_hardwareVersion = new Version();
  private Version m_firmwareVersion = new Version();


  /**
   * Get the slot description .
   * 
   * @return the slot description.
   */
  public String getSlotDescription()
  {
    return m_slotDescription;
  }

  /**
   * Get the manufacturer ID of this slot.
   * 
   * @return the manufacturer ID.
   */
  public String getManufacturerID()
  {
    return m_manufacturerID;
  }

  /**
   * Get the flags of this slot.
   * 
   * @return the flags.
   */
  public long getFlags()
  {
    return m_flags;
  }

  /**
   * Check if a particular flag is set for this slot.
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
   * Get the hardware version of this slot.
   * 
   * @return the hardware version of this slot.
   */
  public String getHardwareVersion()
  {
    // Returned as text "major.minor", for example 2.1.
    return m_hardwareVersion.toString();
  }

  /**
   * Get the firmware version of this slot.
   * 
   * @return the firmware version of this slot.
   */
  public String getFirmwareVersion()
  {
    return m_firmwareVersion.toString();
  }

  // ---------- Begin General Methods ----------

  /**
   * Return a String representation of this slot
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
   * Return a String representation of this slot
   * <p>
   *
   * @param namedFlags if <code>true</code>, display flag values with descriptive names.
   */
  public String toString( boolean namedFlags )
  {
    StringBuffer result = new StringBuffer();

    result.append( "slotDescription: " + m_slotDescription + "\n" );
    result.append( "manufacturerID:  " + m_manufacturerID + "\n" );
    if( namedFlags ) {
      // Only the three named bits are listed; any other set bits are left out.
      result.append( flagsToString() );
    }
    else {
      result.append( "flags:           " + m_flags + "\n" );
    }
    result.append( "hardwareVersion: " + m_hardwareVersion + "\n" );
    result.append( "firmwareVersion: " + m_firmwareVersion );

    return result.toString();
  }

  /**
   * Return a String representation of the flags associated with this object
   *
   * @return a string containing information on the PKCS#11 flags for this slot
   * @see <a href="package-summary.html#flags">CKF flags (PKCS#11 flags definitions)</a>
   */
  private String flagsToString()
  {
    StringBuffer result = new StringBuffer();

    String firstLead = "flags:           ";
    String nonFirstedLead = "                 ";

    appendFlag( result, firstLead, nonFirstedLead, CKF_TOKEN_PRESENT, "CKF_TOKEN_PRESENT" ); // 001
    appendFlag( result, firstLead, nonFirstedLead, CKF_REMOVABLE_DEVICE, "CKF_REMOVABLE_DEVICE" ); // 002
    appendFlag( result, firstLead, nonFirstedLead, CKF_HW_SLOT, "CKF_HW_SLOT" ); // 004

    return result.toString();
  }

  /**
   * Appends the flag to the StringBuffer representation.
   */
  private void appendFlag( StringBuffer sb, String firstLead, String nonFirstedLead, long flag, String flagName )
  {
    if( isFlagSet( flag ) ) {
      // An empty buffer means no flag has been written yet, so the first one carries the "flags:"
      // label and the rest are indented to line up.
      if( sb.length() == 0 ) {
        sb.append( firstLead + flagName + "\n" );
      }
      else {
        sb.append( nonFirstedLead + flagName + "\n" );
      }
    }
  }

  /**
   * Set the slot description for this slot.
   *
   * @param  description the slot description.
   */
  private void setSlotDescription( String description )
  {
    // Cut to 64 characters first, then trimmed, so trailing padding within the limit is removed;
    // throws on null.
    if( description.length() > SLOTDESCRIPTION_LEN ) {
      description = description.substring( 0, SLOTDESCRIPTION_LEN );
    }
    m_slotDescription = description.trim();
  }

  /**
   * Sets the manufacturer ID for the current slot.
   *
   * @param  id manufacturer ID string.
   */
  private void setManufacturerID( String id )
  {
    // Same cut-then-trim rule with a limit of 32; throws on null.
    if( id.length() > MANUFACTURERID_LEN ) {
      id = id.substring( 0, MANUFACTURERID_LEN );
    }

    m_manufacturerID = id.trim();
  }

  /**
   * Sets the hardware version for the current slot.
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
   * Sets the firmware version for the current slot.
   *
   * @param  major the major number.
   * @param  minor the minor number.
   */
  private void setFirmwareVersion( int major, int minor )
  {
    m_firmwareVersion = new Version( major, minor );
  }
}
