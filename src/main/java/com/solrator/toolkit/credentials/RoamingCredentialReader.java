package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RoamingCredentialReader extends CredentialReader
{

  /** Used to create a RoamingCredentialReader for reading a roamed digital identity from
      a remote Roaming server.
      <p>
      @param certFileName the certificate file name used at registration
             time to identify the certificate chain.
      @param configFile a roaming client configuration file
      @exception FileNotFoundException
   
  */
  public RoamingCredentialReader(String certFileName, String configFile) throws FileNotFoundException, RoamingException{  
    RoamingConfiguration config = new RoamingConfiguration(configFile);  
    // The configuration file is read now, so a missing file fails at construction.
    verifier = new RoamingCredentialReader2(certFileName, config);
  }
  
  /*
   * @param certFileName the certificate file name used at registration
   *        time to identify the certificate chain.
   * @param configFile a roaming client configuration file
   * @param proxyEnabled whether the roaming configuration uses the roaming proxy
   */
  public RoamingCredentialReader(String certFileName, String configFile, boolean proxyEnabled) throws FileNotFoundException, RoamingException{   
    RoamingConfiguration config = new RoamingConfiguration(configFile, proxyEnabled); 
    verifier = new RoamingCredentialReader2(certFileName, config);
  }

  /*
   * Creates a RoamingCredentialReader using the given
   * roaming configuration.
   */
  public RoamingCredentialReader(String certFileName, RoamingConfiguration config){  
    verifier = new RoamingCredentialReader2(certFileName, config);
  }
  
  /**
   * Get the internal RoamingCredentialWriter, which could be used to deregister
   */
  public RoamingCredentialWriter getRoamingCredentialWriter() {  
    // The cast holds because every constructor assigns a RoamingCredentialReader2.
    RoamingCredentialReader2 roamingVerifier = (RoamingCredentialReader2)verifier;
    // The writer reuses this reader's roaming name and configuration, so both address the same
    // registration on the server.
    return new RoamingCredentialWriter(roamingVerifier.getRoamingName(), roamingVerifier.getConfiguration());
  }

  /**
   * Deregister the identity from the roaming server.
   *
   * @exception UserNotLoggedInException
   * @exception RoamingException
   * @exception IOException
   */
  public void deregister() throws UserNotLoggedInException, RoamingException, IOException
  {
    RoamingCredentialWriter writer = getRoamingCredentialWriter();
    // The cast relies on RoamingCredentialWriter constructors always creating a RoamingWriter.
    RoamingWriter roamingWriter = (RoamingWriter)writer.getHandler();
    // Removal is passed the reader's verifier, so it acts on the identity this reader was built
    // for.
    roamingWriter.removeFromServer(verifier);
  }
  
  /**
   * Get the type of the CredentialReader implementation
   */
  @Override
  public String getType() {
    // A fixed type name that callers can compare against.
    return "RoamingCredentialReader";
  }
}
