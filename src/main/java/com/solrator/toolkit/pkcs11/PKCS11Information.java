package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * This class acts as the top level class to obtain information about various objects on the PKCS11 provider.
 */
public class PKCS11Information
{
  /**
   * Set once by the constructor to a connection that was open at that time; every query below goes
   * through it, so closing the connection later makes each query fail.
   */
  private PKCS11LibraryConnection connection;

  /**
   * Instantiate a PKCS11Information object for the provider specified by the given {@link PKCS11LibraryConnection}.
   *
   * @param  pkcs11LibraryConnection the connection object for the provider.
   *
   * @throws UserFatalException if the connection to the PKCS11 library is closed.
   */
  public PKCS11Information( PKCS11LibraryConnection pkcs11LibraryConnection )
    throws UserFatalException
  {
    // A null connection is a caller error, reported unchecked rather than as a UserFatalException.
    if( pkcs11LibraryConnection == null ) {
      throw new IllegalArgumentException( "'pkcs11LibraryConnection' cannot be null" );
    }
    // Check if library connection is open; if not, throw an exception
    try {
      // The open state is checked only here; each getter relies on getJNIPKCS11 to check it again
      // on every call.
      if( !pkcs11LibraryConnection.isConnectionOpen() ) {
        throw new UserFatalException( "The connection to the PKCS11 library is closed" );
      }
    } catch( UserFatalException ufe ) {
      throw (ufe);
    }
    // Save the connection
    connection = pkcs11LibraryConnection;
  }

  /**
   * Obtain information about this PKCS11 provider.
   *
   * @return an {@link Info} object describing the PKCS11 provider.
   *
   * @throws UserFatalException if the connection to the PKCS11 library is unexpectedly closed.
   */
  public Info getInfo()
    throws UserFatalException
  {
    // getJNIPKCS11 throws UserFatalException if the connection was closed after this object was
    // built, which is how each query below reports a closed library.
    return connection.getJNIPKCS11().getInfo();
  }

  /**
   * Obtain the list of slots for this PKCS11 provider.
   * A token may be present or not present in each slot.
   *
   * @param  tokenPresent flag passed to the provider to select which slots are listed.
   *
   * @return an {@link SlotList} object listing the slots IDs for this PKCS11 provider.
   *
   * @throws UserFatalException if the connection to the PKCS11 library is unexpectedly closed.
   */
  public SlotList getSlotList( boolean tokenPresent )
    throws UserFatalException
  {
    // The flag goes to the provider unchanged; this class does no filtering of its own.
    return connection.getJNIPKCS11().getSlotList( tokenPresent );
  }

  /**
   * Get information about the specified slot.
   *
   * @param  slotID the slot ID for which information is required.
   * 
   * @return the {@link SlotInfo} object populated with information about the slot.
   *
   * @throws UserFatalException if the information cannot be obtained.
   */
  public SlotInfo getSlotInfo( long slotID )
    throws UserFatalException
  {
    // The slot ID is not checked against getSlotList here; an unknown ID is left to the provider
    // to reject.
    return connection.getJNIPKCS11().getSlotInfo( slotID );
  }

  /**
   * Obtain information about a particular token in the specified slot.
   *
   * @param  slotID the slot ID associated with the token for which information is required.
   * 
   * @return the {@link TokenInfo} object populated with information about the token.
   *
   * @throws UserFatalException if the information cannot be obtained.
   */
  public TokenInfo getTokenInfo( long slotID )
    throws UserFatalException
  {
    return connection.getJNIPKCS11().getTokenInfo( slotID );
  }

  /**
   * Get information about the specified session.
   * @see <a href="package-summary.html#spsconext">Sessions, Tokens and Slots in the PKCS#11 Context</a>
   *
   * @param  sessionHandle the session handle associated with the session for which information isrequired.
   * 
   * @return the {@link SessionInfo} object populated with information about the session.
   *
   * @throws UserFatalException if the information cannot be obtained.
   */
  public SessionInfo getSessionInfo( long sessionHandle )
    throws UserFatalException
  {
    // The handle must belong to a session opened through this same connection, since it is passed
    // straight through to the same JNIPKCS11 instance.
    return connection.getJNIPKCS11().getSessionInfo( sessionHandle );
  }

  /**
   * Obtain the list of mechanisms supported by a particular slot.
   *
   * @param  slotID the slot ID associated with the token for which information is required.
   *
   * @return the {@link MechanismList} object listing the mechanisms supported by this PKCS11 provider.
   *
   * @throws UserFatalException if the information cannot be obtained.
   */
  public MechanismList getMechanismList( long slotID )
    throws UserFatalException
  {
    // The result is per slot, so two slots on one provider can report different lists.
    return connection.getJNIPKCS11().getMechanismList( slotID );
  }

  /**
   * Obtain information about a specified mechanism ID supported by a particular slot.
   *
   * @param  slotID the slot ID associated with the token for which information is required.
   * @param  mechanismID the mechanism ID.
   *
   * @return the {@link MechanismInfo} object populated with information about the mechanism.
   *
   * @throws UserFatalException if the information cannot be obtained.
   */
  public MechanismInfo getMechanismInfo( long slotID, long mechanismID )
    throws UserFatalException
  {
    // Both IDs pass through unchecked; a mechanism missing from getMechanismList(slotID) is
    // reported by the provider, not by this class.
    return connection.getJNIPKCS11().getMechanismInfo( slotID, mechanismID );
  }
}
