/*
 * Serializes a credential store into the EPF profile format on an OutputStream. prepareWrite must
 * run first: it checks client policy, picks the MAC/PBE algorithm and hash count from client
 * settings or from the profile the source was read from, and remembers the source. writeProfile
 * then fills an ApfReader with the password token, options, X.500 name, keys and certificates, and
 * writes and closes the stream. Subclasses reuse this path, either supplying a file stream or
 * capturing the bytes for upload, and this class's writeCredential allows a single write.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class ProfileStreamWriter extends CredentialWriterBase
{

  ProfileStreamWriter ()  {}

  ProfileStreamWriter (OutputStream outputStream, int hashCount, String directory, String baseName)
  {
    this.outputStream = outputStream;
    this.hashCount = hashCount;
    this.directory = directory;  
    this.baseName = baseName;  
  }
  
  // Non-public means same package

  OutputStream outputStream;

  /**
   * Numeric id matching macAlgorithm, taken from EntrustProfileProtectionAlgorithms or from the
   * source profile; setProtectionProfile keeps the two in step.
   */
  int protectionAlgorithm;

  /**
   * Null until prepareWrite or setProtectionProfile chooses one; a value set before prepareWrite
   * is kept rather than replaced.
   */
  String macAlgorithm;

  /**
   * Zero means not yet chosen; prepareWrite replaces it with the source profile's count or with
   * 10000.
   */
  int hashCount;

  /**
   * Cleared by writeCredential after one write, after which prepareWrite refuses to run.
   */
  boolean writable = true;

  /**
   * Created on the first writeProfile and reused for both the salt and the random seed.
   */
  private SecureRandom random;

  /**
   * Set by prepareWrite and read by writeProfile for the password and store; writing without
   * prepareWrite hits a null here, which ends as UserFatalException.
   */
  private CredentialBase writeSource;
  
  // -----------------------------------------------------------------------------------------------------------------
  
  @Override
  CredentialWriterType getWriterType ()
  {
    return CredentialWriterType.STREAM_PROFILE_WRITER;
  }
  
  @Override
  void setPasswords (SecureStringBuffer oldpass, SecureStringBuffer newpass) {}
  
  @Override
  final boolean isWritable ()   {  return writable;  }

  @Override
  void prepareWrite (CredentialBase read) throws UserFatalException
  {
     // All checks below use the object returned by asBase, not the reader passed in.
     CredentialBase simply = read.asBase();

     // Check Client Policy Settings
     // ---------------------------------
     validatePolicy (simply);
     ClientSettings settings = simply.getUser().getClientSettings();

    // Token use may be enforced for these readers
    switch (simply.getKind())
    {
      case CAPI_READER:
      case FILE_READER:
      case KEY_SAVE_READER:
          try
          {
              if (settings.getEnforceTokenUse())
                throw new UserFatalException
                ("The user's policy requires that the Digital Identity be written to a Cryptoki device");
          }
          catch (UserFatalException ufe)
          { throw ufe;  }
          break;
      default:
          break;
    }

    switch (simply.getKind())
    {
      case CAPI_READER:
      case FILE_READER:
      case KEY_SAVE_READER:
      case PKCS12_READER: case CREDENTIAL_CREATOR: case CREDENTIAL_RECOVERER: case CREDENTIAL_CREATOR_OR_RECOVERER:
      {
          // Sources that are not profiles take their algorithm from client policy; policy
          // "TRIPLE-DES" gives pbeWithSHA1AndDES-EDE3-CBC, and with hashCount 0 the count becomes
          // 10000.
          if (macAlgorithm == null )
             setProtectionProfile(getPbeAlgorithm(settings.getProfileProtectionPolicy()));
          
          if (hashCount == 0)
             hashCount = 10000;
      }
      	break;
        
      case FILENAME_PROFILE_READER:
      case STREAM_PROFILE_READER:
      case ROAMING_READER:
      {
         // Profile sources keep the MAC name, protection id and hash count of the profile they
         // were read from, so rewriting keeps its protection; a profile naming no MAC falls back
         // to CAST5, and a zero count falls back to 10000.
         BaseProfileReader profilereader = (BaseProfileReader) simply;  
         if (macAlgorithm == null)
         {
           macAlgorithm = profilereader.getMacAlgorithm();
           this.protectionAlgorithm = profilereader.getProtection();
           if (macAlgorithm == null)
           {
               macAlgorithm = CAST;  // Default when the profile names no MAC algorithm
            this.protectionAlgorithm = EntrustProfileProtectionAlgorithms.getAlgorithmId(macAlgorithm);
           }
         }
         if (hashCount == 0)
         {
            hashCount = profilereader.getHashCount();
            if (hashCount == 0)
               hashCount = 10000;
         }
      }
      	break;                      

      default:
        // Any reader kind outside both groups is rejected here, before the writable check.
        throw new UserFatalException ("Invalid credential-reader; a StreamProfileWriter cannot be used to write a Digital Identity "
                                               + "that was read using the credential-reader");    
    }
        
    // Blocks a second prepareWrite once writeCredential has cleared writable.
    if (!isWritable())
    {
      throw new UserFatalException ("The specified credential-writer cannot do a write operation (some credential-writers can "
                                      + "only write once)");
    }

    // Stored last, so a failed check leaves any earlier source in place.
    writeSource = simply;
    
  }// end of prepare write as entrust
  
  /**
   * Checks apply only to CAPI, file, key-save and roaming sources; other kinds pass. Invalid
   * settings always throw, and valid settings must permit non-roaming use, or roaming use when the
   * policy-check flag is set. RoamingWriter overrides this with its own roaming-permission check.
   */
  void validatePolicy (CredentialBase read) throws UserFatalException
  {
    // Check Client Policy Settings
    // ----------------------------------------
    switch (read.getKind())
    { 
    	case CAPI_READER:
    	case FILE_READER:
    	case KEY_SAVE_READER:
    	case ROAMING_READER:
        {
      
          ClientSettings settings = read.getUser().getClientSettings();
          try
          {
              if (settings.isValid())
              {
                 if ( !isPolicyCheckDisabled() )
                 {
                    if (!settings.getPermitNonRoaming())
                       throw  new UserFatalException("The user's client policy settings do not permit a desktop (non-roaming) digital identity"); 
                    // Leaves the switch once non-roaming permission is confirmed, so the roaming
                    // check below runs only with the policy check disabled.
                    break;
                 }
                 // With the policy check disabled, roaming permission is checked instead
                 if (!settings.getPermitRoaming())
                    throw  new UserFatalException("The user's client policy settings do not permit a roaming digital identity"); 
              }
              else
              {
                throw new UserFatalException("Valid client policy settings are required when creating a desktop (non-roaming) digital identity or converting a roaming digital identity to a desktop (non-roaming) digital identity; valid client policy settings are automatically retrieved during online login (permission to use a desktop (non-roaming) digital identity is controlled through client policy settings)");
              }
          }
          catch (UserFatalException ufe)
          {
            throw ufe;
          }
          break;
        } 
      default:
        break;
    }  
  }// end validate
  
  
  @Override
  void writeCredential (CredentialEntry newsigner, EntrustCertTypeSettings settings, boolean confirmSigner)
                                                                      throws UserFatalException
  {
      // writeProfile closes the stream, so writable is cleared to block reuse; if writeProfile
      // throws, writable stays true.
      writeProfile(newsigner, settings);
      writable = false;
  }

  // -----------------------------------------------------------------------------------------------------------------

  @SuppressWarnings (value="deprecation")
  void writeProfile (CredentialEntry newsigner, EntrustCertTypeSettings settings) throws UserFatalException
  {
    // Created before the try so the finally block always has an object to wipe, even if salt
    // generation fails.
    ApfReader apf = new ApfReader();

    try
    {
      // Get the salt used for the Parameter Hash
      // ----------------------------------------
      byte[] rawsalt = new byte[8];
      if (random == null)
        random = Entrust.getDefaultSecureRandomInstance();
      // Eight random bytes Base64-encode to 12 characters; that string serves both as the
      // password-hash salt and as the stored SaltValue.
      random.nextBytes(rawsalt);
      String salt = Util.toASCIIString(Util.Base64Encode(rawsalt));

      apf = new ApfReader();

      // setup the protected binary
      // --------------------------
      apf.setProtection(this.macAlgorithm, this.protectionAlgorithm, this.hashCount);

      // Hash the password and store that in the file for verification
      // ------------------------------------------------------------
      apf.setPassword(writeSource.getPassword().toUTF8ByteArray(), salt);
      
     
      // The store behind the source supplies every section written after the password token.
      CredentialStore modifiable = writeSource.getSession();
      
      // The profile version depends on the format of the credential store
      // ---------------------------------------------------------
      int version = 4;
      // Legacy stores are written as version 3, which also skips the key list and intermediate
      // certificates, saved only when version exceeds 3.
      if (modifiable.isLegacyProfile() )
      {
         version = 3;
      }
      
      apf.putString("Password Token", "SaltValue", salt);
      
      // Computed after the password and SaltValue are set, and stored alongside them as Token.
      String hashValue = apf.computePasswordToken();
      
      apf.putString("Password Token", "Token", hashValue);
      
      apf.putInt("Password Token", "Protection", this.protectionAlgorithm);
      
      apf.putInt("Password Token", "Profile Version", version);
      apf.putString("Password Token", "MAC Algorithm", this.macAlgorithm);
      apf.putInt("Password Token", "HashCount", this.hashCount);
      
      // The CRC covers the six values just stored under Password Token, so it is computed from
      // exactly those values, including the final hash count.
      String crcit = ApfReader.computeCrc(salt, hashValue, this.protectionAlgorithm, version, macAlgorithm, hashCount);
      
      apf.putString("Password Token", "CRC", crcit);


      // We add a 20 byte random seed
      // ----------------------------
      byte[] randomSeed = new byte[20];
      random.nextBytes( randomSeed );
      apf.putBinary("Protected", "randomSeed", randomSeed);


      // Prepare Password History buffer
      byte[] pwhistory = modifiable.getPasswordHistory().encode();
      apf.putBinary("Protected", "pwHistory", pwhistory);

      // Store the options
      // -------------------------
      Iterator entries = modifiable.getOptions().getOptionMap().entrySet().iterator();
      while (entries.hasNext())
      {
        // Each option key and value is cast to String; a non-String entry throws
        // ClassCastException, which surfaces as UserFatalException.
        Map.Entry me = (Map.Entry) entries.next();
        String key = (String)me.getKey();
        String optionValue = (String)me.getValue();
        apf.putString("Options", key, optionValue);
      }

      // The Options section is MACed only after every option is stored, and its MAC goes into
      // Password Token; the X.500 name section is handled the same way below.
      String verifier = Util.toString(apf.macSection("Options"),"");
      apf.putString("Password Token", "Options MAC", verifier);

      // Save the X.500 name information
      // ---------------------------------
      Name xdnn = modifiable.getX500Name();
      if (xdnn != null)
      {
        apf.putString("User X.500 Name", "X500name", xdnn.getRFC2253String());
        verifier = Util.toString(apf.macSection("User X.500 Name"),"");
        apf.putString("Password Token", "User X.500 Name MAC", verifier);
      }

      // ----------------------------------------------
      // Save the private keys
      // ----------------------------------------------
      List<CredentialEntry> signerlist = modifiable.getCredentialEntries();
      // savePrivateKeys returns the entry whose certificate becomes the user certificate; when it
      // returns null, that section is omitted.
      CredentialEntry selfsigner = CredentialStorage.savePrivateKeys(apf, signerlist);
      
      // Store the user certificate
      // --------------------------
      if ( selfsigner != null )
      {
        apf.putBinary("User Certificate", "Certificate", selfsigner.getCertificate());
      }

      // Iterate through and use the verification keys
      // ----------------------------------------------
      byte[] keystore = null;
      // Walks the list backwards, so the last Verification entry wins; only that one key and
      // certificate are written before the loop stops.
      ListIterator<CredentialEntry> it = signerlist.listIterator(signerlist.size());
      while (it.hasPrevious())
      {
        CredentialEntry se = it.previous();
        if ("Verification".equals(se.getKeyType().getName()))
        {
          try
          {
            // The plain key bytes exist only between unmaskKey and the wipe in finally, which runs
            // whether putBinary succeeds or not.
            keystore = unmaskKey(se.getPrivateKey());
            apf.putBinary("Digital Signature", "Key", keystore);
          }
          catch (KeyException w8)
          {
            throw new UserFatalException("Unable to write keys to the Digital Identity store",w8);
          }
          finally
          {
            SecureUtils.wipe(keystore);
            keystore = null;
          }
          apf.putBinary("Digital Signature", "Certificate", se.getCertificate());
          break;
        }
      }

      // Now save the keys with the new keylist save 
      // -------------------------------------------
      if (version > 3)
        CredentialStorage.saveKeys(apf, signerlist);


      X509Certificate rootkey = modifiable.getRootCertificate(); 

      // Store the root certificate
      if (rootkey != null)
      {
        apf.putCertificate("ROOT CA", "Certificate", rootkey);
      }

      X509Certificate referral = modifiable.getCaCertificate();
  
      SEQUENCE thelist = new SEQUENCE();
      // The CA certificate is wrapped alone in a DER SEQUENCE; a null CA certificate throws here
      // and surfaces as UserFatalException.
      thelist.addComponent(referral.toASN1Object());
      apf.putBinary("CA Certificates", "Certificate", DerCoder.encode(thelist));
        
      if (version > 3)
        CredentialStorage.saveIntermediateCertificates(apf, modifiable.getIntermediateCertificates());
            
      // write file to stream
      // -------------------------------------
      try
      {
       // On a write failure the stream is closed quietly and the original exception is rethrown
       // for the outer catch to wrap; on success it is closed below, so each stream carries
       // exactly one profile.
       apf.writeStream(outputStream);
      }
      catch (Exception we)
      { 
        try { outputStream.close(); } catch (Exception ignore) {}
        throw we;
      }
      outputStream.close();
      
    }//try
    catch (Exception ie)
    {
      // Every failure in the try, including UserFatalException from the key loop, is rewrapped
      // with this message.
      throw new UserFatalException("An error occured while writing to an Entrust file-based Digital Identity store(EPF)",ie);
    }
    finally
    { 
      // Clears the profile data held by apf on success and on failure alike.
      apf.wipe();
      apf = null;
    }
    
  }//writeProfile
  
  /**
   * The same name getPbeAlgorithm returns for "CAST".
   */
  private static final String CAST = "pbeWithSHA1AndCAST5-CBC";

  /**
   * Sets both fields together so the MAC name and numeric id always agree; a non-null macAlgorithm
   * also stops prepareWrite from choosing its own.
   */
  void setProtectionProfile(String macAlgorithm)
  {
    this.protectionAlgorithm = EntrustProfileProtectionAlgorithms.getAlgorithmId(macAlgorithm);
    this.macAlgorithm = macAlgorithm;
  }

}
