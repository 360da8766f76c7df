package com.solrator.toolkit.pkcs11;

/**
 * This class describes a list of slots on the PKCS11 provider.
 * @see <a href="package-summary.html#spsconext">Sessions, Tokens and Slots in the PKCS#11 Context</a>
 */
public class SlotList
{
  /**
   * Starts empty rather than null, so the count, lookup and toString methods work before any IDs
   * are set.
   */
  private long[] m_slotIDs = new long[ 0 ];

  // Package-private constructor - instances are created within this package
  SlotList()
  {
  }

  /**
   * Get the slot IDs of this slot list.
   * 
   * @return the array of slot IDs.
   */
  public long[] getSlotIDs()
  {
    // Returns the internal array itself; changes a caller makes to it show up in this list.
    return m_slotIDs;
  }

  /**
   * Get the number of slots in the list.
   * 
   * @return the number of slots.
   */
  public int getNumberOfSlots()
  {
    return m_slotIDs.length;
  }

  /**
   * Check if the list contains the specified slot ID.
   *
   * @param  slotID the slot ID to check.
   * 
   * @return <code>true</code> if the slot ID is in the list, <code>false</code> otherwise.
   */
  public boolean hasSlotID( long slotID )
  {
    // Linear search; duplicate IDs are harmless and the first match returns.
    for( int i = 0; i < m_slotIDs.length; i++ ) {
      if( m_slotIDs[ i ] == slotID ) {
        return true;
      }
    }
    return false;
  }

  //
  // ---------- Begin General Methods ----------
  //

  /**
   * Return a String representation of this slot list
   *
   * @return a String representation of this slot list
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer();

    for( int i = 0; i < m_slotIDs.length; i++ ) {
      result.append( "Slot ID: " + m_slotIDs[ i ] );
      // A newline goes between entries only, so an empty list gives "" and there is no trailing
      // newline.
      if( i < m_slotIDs.length - 1 ) {
        result.append( "\n" );
      }
    }

    return result.toString();
  }

  /**
   * Same as {@link #getNumberOfSlots()}.
   *
   * @return the number of slots.
   */
  public long getNumberOfSlotLists()
  {
    // Same count, widened to long.
    return getNumberOfSlots();
  }

  /**
   * Same as {@link #getSlotIDs()}.
   *
   * @return the array of slot IDs.
   */
  public long[] getSlotListIDs()
  {
    return getSlotIDs();
  }
}
