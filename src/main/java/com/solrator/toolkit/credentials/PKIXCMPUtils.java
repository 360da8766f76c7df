package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.math.BigInteger;

/**
 * Encapsulates the creation and sending of PKIX-CMP messages.  This
 * class functions as a convenience wrapper to the CmpProtocolHandler
 * class.
 *
 */
public class PKIXCMPUtils {
  
  /**
   * Shared by every request this instance makes; the mode field set on it before each authenticate
   * or submit decides the protocol mode of that request.
   */
  private CmpProtocolHandler handler;


  /**
   * Create a new PKIXCMPUtils instance using the given communication
   * channel.
   *
   * @param transport a ManagerTransport object for use in
   * communicating with the server 
   */
  public PKIXCMPUtils(ManagerTransport transport) {
    // The transport is handed straight to the transaction; this class keeps no other reference to
    // it.
    handler = new CmpTransaction(transport);
  }


  /**
   * Send a PKIMessage to the server.
   *
   * @param msg the PKIMessage containing the request
   * @exception EntrustPKIXCMPException if an error occurs during message
   * transport or processing
   */
  public synchronized void send(PKIMessage msg)
    throws EntrustPKIXCMPException
  {
    // Synchronized on this instance so a send cannot interleave with another thread's send or
    // receive on the same handler.
    handler.send(msg);
  }


  /**
   * Wait for a response from the server and return it as a
   * PKIMessage object.
   *
   * @return the PKIMessage obtained from the response
   * @exception EntrustPKIXCMPException if an error occurs during
   * transport or processing
   */
  public synchronized PKIMessage receive()
    throws EntrustPKIXCMPException
  {
    // Blocks until the handler returns a response; synchronized for the same reason as send.
    return handler.receive();
  }


  /**
   * Creates and executes a request for getting a GeneralMessageInfo object,
   * authenticated with a password and an authorization code.
   *
   * @param password the password
   * @param authCode the authorization code
   * @param upgradeKeyPair true to authenticate in mode 7 only; false to try
   * mode 6 first and fall back to mode 7
   * @return a GeneralMessageInfo object built from the response
   * @exception EntrustPKIXCMPException if the request or connection
   * fails
   */
  GeneralMessageInfo createGeneralMessageInfo(SecureStringBuffer password, AuthorizationCode authCode, boolean upgradeKeyPair)
    throws EntrustPKIXCMPException
  {
    // This catch only rethrows, so any EntrustPKIXCMPException reaches the caller unchanged.
    try {
      if(upgradeKeyPair){
        // Mode 7 only, with no fallback: a failure here propagates at once.
        handler.mode = 7;
        handler.authenticate(password, authCode.getValidatedAuthorizationCode());
      }
      else{
        // Copies of the password and authorization code are kept for the second attempt.
        SecureStringBuffer pwd = new SecureStringBuffer(password); 
        // These copies are made before the first attempt because the fallback authenticates with
        // them rather than with the original buffers.
        SecureStringBuffer auth = new SecureStringBuffer(authCode.getValidatedAuthorizationCode()); 

        // Mode 6 is tried first; only an EntrustPKIXCMPException triggers the mode 7 retry, and
        // any other exception escapes without it.
        handler.mode = 6;
        try{
          handler.authenticate(password, authCode.getValidatedAuthorizationCode());
        }
        catch(EntrustPKIXCMPException e){ // failed in mode 6; retry in mode 7 with the copies
          handler.mode = 7;
          // If this retry also throws, the wipes below are skipped and the copies stay in memory.
          handler.authenticate(pwd, auth);
        }
        // The copies are wiped only on the path where authentication succeeded.
        pwd.wipe();
        auth.wipe();
      }
      // The handler is left in whichever mode last succeeded, so later use of this instance runs
      // in that mode.
      return new GeneralMessageInfo(handler);
    }
    catch (EntrustPKIXCMPException e) {
      throw e;
    }
  }


  /**
   * Creates and executes a request for getting a GeneralMessageInfo object,
   * authenticated with a password and an authorization code.
   *
   * @param password the password
   * @param authCode the authorization code
   * @return a GeneralMessageInfo object built from the response
   * @exception EntrustPKIXCMPException if the request or connection
   * fails
   */
  public GeneralMessageInfo getGeneralMessageInfo(SecureStringBuffer password, AuthorizationCode authCode)
    throws EntrustPKIXCMPException
  {
    // False selects the mode 6 attempt with its mode 7 fallback.
    return createGeneralMessageInfo(password,authCode,false);
  }


  /**
   * Creates and executes a request for getting a GeneralMessageInfo object,
   * signed with an existing user's signing key.
   *
   * @param user a logged in user whose credentials sign the request 
   * @return a GeneralMessageInfo object built from the response
   * @exception EntrustPKIXCMPException if the request or connection
   * fails
   * @exception UserNotLoggedInException if the user is not logged in
   */
  public GeneralMessageInfo getGeneralMessageInfo(User user)
         throws EntrustPKIXCMPException, UserNotLoggedInException
  {
    
    // A user must be logged in to have a signing key to sign messages
    if(!user.isLoggedIn())
	    throw new UserNotLoggedInException(
        "The User must be logged in");
    
    // Built once and reused by every attempt below; it may be null when the user has no usable
    // event identifier option.
    EntrustEventIdentifier entrustEvent = 
        createEventIdentifier(user);

    // with v2 key pair upgrade enabled only mode 7 is used
    if(user.isV2KeyPairUpgradeEnabled()){
      // This branch makes a single attempt, so a failure here is thrown to the caller.
      handler.mode = 7;         
      handler.submit(user.getSigningKey(),
        user.getVerificationCertificate(),
        user.getCertVerifier(),
        user.getUserDN(),
        user.getCaCertificate().getSubjectDN(),
        entrustEvent);             
    }
    else{ // try mode 6 first
      try{
        // The mode is set inside the try so that the catch can switch to mode 7 and resubmit the
        // same arguments.
        handler.mode = 6;
        handler.submit(user.getSigningKey(),
          user.getVerificationCertificate(),
          user.getCertVerifier(),
          user.getUserDN(),
          user.getCaCertificate().getSubjectDN(),
          entrustEvent);
      } 
      catch(EntrustPKIXCMPException e){
        // mode 6 failed; retry in mode 7
        handler.mode = 7;         
        // An exception from this retry propagates; the mode 6 failure is not reported.
        handler.submit(user.getSigningKey(),
          user.getVerificationCertificate(),
          user.getCertVerifier(),
          user.getUserDN(),
          user.getCaCertificate().getSubjectDN(),
          entrustEvent);
      } 
    }      
    
    // The handler still holds the mode that succeeded.
    return new GeneralMessageInfo(handler);
  }


  /**
   *  Parse the event indicator from the user's option list and convert 
   *  it to an event indicator object
   *
   */
  private EntrustEventIdentifier createEventIdentifier(User user) 
    throws UserNotLoggedInException
  {
    // A missing or empty option means no event identifier is sent.
    String eventIndicator = user.getOption("EventIdentifier");

    if(eventIndicator == null || eventIndicator.length() == 0)
      return null;

    EntrustEventIdentifier eventId=null;

    try{
      // The option value is Base64 text; a decoding failure is caught below and yields null.
      byte[] bytes = Util.toASCIIBytes(eventIndicator);
      byte[] evtid = Util.Base64Decode(bytes);
       
      // Bytes 4 to 7 are read little-endian; for example bytes 01 00 00 00 give id 1. A decoded
      // value shorter than 8 bytes throws ArrayIndexOutOfBoundsException, which the Base64 catch
      // does not handle.
      int id = ((((evtid[7] & 0xFF) << 24) | 
                  ((evtid[6] & 0xFF) << 16) | 
                  ((evtid[5] & 0xFF) << 8) | 
                   (evtid[4] & 0xFF)));

      // The int is signed, so a value with the top bit of byte 7 set produces a negative
      // BigInteger.
      eventId=new EntrustEventIdentifier(BigInteger.valueOf(id));

      // Bit 0 of byte 0 is a flag saying whether a position follows in bytes 8 to 11, which are
      // read in the same little-endian order.
      if((evtid[0] & 0x01) == 0x01){
        int pos = ((((evtid[11] & 0xFF) << 24) | 
                     ((evtid[10] & 0xFF) << 16) | 
                     ((evtid[9] & 0xFF) << 8) | 
                      (evtid[8] & 0xFF)));

        eventId.setEventPosition(BigInteger.valueOf(pos));
      }
    }
    catch(Base64Exception e){
      // an event identifier that cannot be decoded is ignored
    }
    // Null when the option was empty or its value could not be decoded.
    return eventId;
  }


  /**
   * Computes a password-based MAC from the given password and authentication
   * code using the given algorithm.
   */
  public static byte[] createPasswordBasedMac(byte[] password, byte[]authenticationCode, AlgorithmID algid) 
    throws EntrustPKIXCMPException
  {
    // Static pass-through; no handler state or instance is needed.
    return CmpProtocolHandler.createPasswordBasedMac(password, authenticationCode, algid);
  }
}
