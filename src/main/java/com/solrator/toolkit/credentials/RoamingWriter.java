/*
 * Writes a profile to a roaming server under a given user name. prepareWrite runs the inherited
 * checks, with roaming policy replacing the desktop checks, then asks the server for its version
 * and refuses two older versions. writeCredential builds the profile in memory and uploads it
 * through RoamingFileUpdater, authenticating as the logged-in user or else with the store's
 * signing key and a validated certificate chain. Two flags decide when password information goes
 * with an upload, and writable is never cleared, so repeated uploads are possible.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileUpdater;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

class RoamingWriter extends ProfileStreamWriter
{

  RoamingWriter (String username, RoamingConfiguration config)
  {
    this.userId = username;
    this.roamingConfig = config;
  }

  private String userId;

  private RoamingConfiguration roamingConfig;

  /**
   * Separate from the superclass field of the same name; both are set to the same base credential
   * during prepareWrite, and writeCredential reads this one.
   */
  private CredentialBase writeSource;

  /**
   * Set by setPasswords and cleared after each successful upload.
   */
  private boolean passwordsChanged;

  /**
   * True after the first successful upload, so password information for a new roaming name goes
   * out at most once per writer.
   */
  private boolean passwordInfoSent;

  // -------------------------------------------------------------------------------------------------------------------
  
  @Override
  CredentialWriterType getWriterType ()
  {
    return CredentialWriterType.ROAMING_WRITER;
  }
  
  @Override
  void setPasswords (SecureStringBuffer oldpass, SecureStringBuffer newpass) 
  {
    // The superclass call does nothing; only the change flag matters here.
    super.setPasswords(oldpass, newpass);
    this.passwordsChanged = true;
  }
  
  @Override
  void prepareWrite (CredentialBase read) throws UserFatalException
  {
    // The inherited prepareWrite calls the validatePolicy override below, so roaming permission is
    // checked instead of desktop permission.
    super.prepareWrite(read);
    CredentialBase simpler = read.asBase(); 
    // Narrower than the superclass list: CAPI, file, PKCS12 and creator-or-recoverer sources pass
    // the superclass checks but are rejected here.
    switch (simpler.getKind())
    {
      case FILENAME_PROFILE_READER:
      case STREAM_PROFILE_READER:
      case ROAMING_READER:
      case KEY_SAVE_READER:
      case CREDENTIAL_CREATOR:
      case CREDENTIAL_RECOVERER:
      {
        // Writing is refused when the Roaming Server is version 5.0 or 5.1
        // -------------------------------------------------------------------
        RoamingFileUpdater roamingFileUpdater = new RoamingFileUpdater (roamingConfig, null, null, null);
        try
        {
          // The server is contacted at prepare time, so an unreachable server fails before any
          // profile is built; IO and protocol errors become UserFatalException without their
          // cause.
          byte [] bb = roamingFileUpdater.getServerVersion(this.userId);
          if ( Arrays.equals(bb, RoamingFileUpdater.SERVER_VERSION_50) 
               || Arrays.equals(bb, RoamingFileUpdater.SERVER_VERSION_51) )
             throw new UserFatalException("Cannot write Digital Identity to the Roaming Server; Roaming Server version 6.0 or higher is required");  
        }
        catch (java.io.IOException ioe)
        {
          throw new UserFatalException("Cannot contact Roaming Server, writing a roaming Digital Identity is not possible.");
        }
        catch (RoamingException re)
        {
          throw new UserFatalException("Error communicating with Roaming Server, writing a roaming Digital Identity is not possible.");
        }
      }
        break;
        
      default:
        throw new UserFatalException ("Invalid Credential Reader; a RoamingCredentialWriter cannot be used to write a Digital Identity that was read using the given Credential Reader");
    }
    
    writeSource = simpler;
  }

  @Override
  void validatePolicy (CredentialBase read) throws UserFatalException
  {
    
    // A roaming source needs no check; every other kind needs valid settings that permit roaming.
    if (read.getKind() == CredentialReaderType.ROAMING_READER)
      return;   // Roaming policy check only when parent is not a roaming type
     
    ClientSettings settings = read.getUser().getClientSettings();
    
    try
    {
        if (settings.isValid())
        {
          if ( ! settings.getPermitRoaming() )
             throw  new UserFatalException("The user's client policy settings do not permit a roaming digital identity"); 
        }
        else
        {
           throw new UserFatalException("Valid client policy settings are required when creating a roaming digital identity or converting a desktop (non-roaming) digital identity to a roaming digital identity; valid client policy settings are automatically retrieved during online login (permission to use a roaming digital identity is controlled through client policy settings)");
        }
    }
    catch (UserFatalException ufe)
    {
        throw ufe;
    }
  }

  
  @Override
  void writeCredential (CredentialEntry newsigner, EntrustCertTypeSettings settings, boolean confirmSigner) 
                                                                            throws UserFatalException
  {
      ByteArrayOutputStream temp = new ByteArrayOutputStream();

      // The profile is captured in memory; closing a ByteArrayOutputStream has no effect, so
      // toByteArray still works after writeProfile closes it.
      outputStream = temp;  

      this.writeProfile(newsigner, settings);
      
      byte[] profile = temp.toByteArray();

      try
      {
        User currentUser;
        RoamingFileUpdater roamingFileUpdater;
        try
        {
           currentUser = writeSource.getUser();

          // A logged-in user authenticates through the session; otherwise the updater gets the
          // signing key and a chain validated from the CA certificate, or from the root
          // certificate when no CA certificate is stored.
          if (currentUser.isLoggedIn())
          {
              roamingFileUpdater = new RoamingFileUpdater(roamingConfig, currentUser);
          }
          else
          {
            X509Certificate issuerCert = writeSource.getSession().getCaCertificate();
            if ( issuerCert == null )
               issuerCert = writeSource.getSession().getRootCertificate();
            CertVerifier certVerifier = new CertVerifier(issuerCert,  currentUser.getDirectory(), currentUser.getClientSettings());
            X509Certificate[] certChain;
            try
            {
              X509Certificate[] certReverse = certVerifier.validate(writeSource.getSession().getSigningEntry().getCertificate());

              // The validated chain is copied in reverse order; [a, b, c] becomes [c, b, a].
              certChain = new X509Certificate[certReverse.length];

              // Reverse the order of the validated chain
              for (int i = 0; i < certReverse.length; i++)
                  certChain[i] = certReverse[certReverse.length - i - 1];
            }
            catch (CertificationException ce)
            {
              throw new UserFatalException("Could not write profile, could not find a certificate chain for the user");
            }
              roamingFileUpdater = new RoamingFileUpdater (roamingConfig, currentUser, certChain,
                                                            writeSource.getSession().getSigningEntry().getPrivateKey());

          }
        }
        catch (UserNotLoggedInException unle)
        {
          throw new UserFatalException("Cannot update roaming profile as the user is not logged in");
        }

        // Determine whether we need to send passwords
        // ----------------------------------------------      
        boolean sendPasswords = false;
        // Passwords are needed when the source is not a roaming reader, or is one read under a
        // roaming name different from userId, as when renaming.
        if (writeSource instanceof RoamingCredentialReader2 )
        {
          String oldnick = ((RoamingCredentialReader2)writeSource).getRoamingName();
          if (!oldnick.equals(userId))
            sendPasswords = true;
        }
        else
          sendPasswords = true;
        // End of determining if we need to send passwords
        // ------------------------------------------------
        
        // Password information is sent when passwords changed, or for a new roaming name not yet sent
        // ----------------------------------------------------------
        boolean sendNewPasswords = sendPasswords && !passwordInfoSent;
        // On the first upload from a desktop source, password information goes out with
        // sendNewPasswords true; later uploads send it only if setPasswords ran since, and then
        // with false.
        if (passwordsChanged || sendNewPasswords)
          roamingFileUpdater.setPasswordInfo(userId, this.writeSource.getPassword(), sendNewPasswords);
        
        // Send the update to the Roaming Server
        //----------------------------------
        roamingFileUpdater.update(profile);

        // The flags change only after update succeeds, so a failed upload sends the password
        // information again on the next attempt.
        passwordsChanged = false;
        passwordInfoSent = true;
      }
      catch (RoamingException roame)
      {
        throw new UserFatalException("Unable to write profile to Roaming Server",roame);
      }
      catch (IOException ioe)
      {
        throw new UserFatalException("Error communicating with Roaming Server",ioe);
      }

    }

   /**
    * Deregisters userId on the server as the given credential's user; it needs neither
    * prepareWrite nor a prior upload.
    */
   void removeFromServer (CredentialBase simpler)
                                  throws UserNotLoggedInException, RoamingException, IOException
   {
      RoamingFileUpdater roamingFileUpdater = new RoamingFileUpdater(roamingConfig, simpler.getUser());
      roamingFileUpdater.deregister(userId);
   }
   
}
