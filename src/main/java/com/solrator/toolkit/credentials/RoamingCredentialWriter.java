package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

public class RoamingCredentialWriter extends CredentialWriter
{

  /**
   * Creates a RoamingCredentialWriter that writes digital identity
   * updates to the remote Roaming server. 
   * 
   * @param certFileName the certificate file name used at registration
   *        time to identify the certificate chain.
   * @param configFile a roaming client configuration file
   * @exception FileNotFoundException if the required roaming client
   *            configuration file could not be found
   */
  public RoamingCredentialWriter(String certFileName, String configFile) throws RoamingException, FileNotFoundException{  
    // The configuration file is read now, so a missing file fails at construction.
    RoamingConfiguration config = new RoamingConfiguration(configFile);  
    handler = new RoamingWriter(certFileName, config);
  }
  
  /*
   * @param certFileName the certificate file name used at registration
   *        time to identify the certificate chain.
   * @param configFile a roaming client configuration file
   * @param proxyEnabled whether the roaming configuration uses the roaming proxy
   */
  public RoamingCredentialWriter(String certFileName, String configFile, boolean proxyEnabled) throws RoamingException, FileNotFoundException{   
    // The proxy flag only reaches the roaming configuration; the writer receives it through
    // config.
    RoamingConfiguration config = new RoamingConfiguration(configFile, proxyEnabled); 
    handler = new RoamingWriter(certFileName, config);
  }

  /*
   * Creates a RoamingCredentialWriter using the given
   * roaming configuration.
   */
  public RoamingCredentialWriter(String certFileName, RoamingConfiguration config){  
    // Every constructor assigns a RoamingWriter, so getHandler can always be cast to one.
    handler = new RoamingWriter(certFileName, config);
  }

  /**
   * Get the type of the CredentialWriter implementation
   */
  @Override
  public String getType() {
    // A fixed type name that callers can compare against.
    return "RoamingCredentialWriter";
  }
}
