/*
 * Holds the settings a roaming client needs to reach its profile server and directory: server host
 * and ports, search base, user-ID attribute, profile server DN, and the symmetric algorithm for
 * profile keys. Values come either from three explicit strings with built-in defaults or from an
 * INI file read by loadSettings, which also decides whether directory lookups go through an HTTP
 * proxy. Both paths end by calling configureAlgorithm, which turns keyType into an AlgorithmID and
 * key length. setKeyType repeats that call so the three fields stay in step. getDirectory picks
 * the proxy directory or the configured directories at call time.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.MultipleDirectories;

import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

public class RoamingConfiguration
{
    static com.solrator.toolkit.tracing.TraceLog log = com.solrator.toolkit.tracing.TraceLogFactory.getInstance().getTraceLogInstance(com.solrator.toolkit.roaming.RoamingConfiguration.class.getName(), "RoamingConfiguration");

    private java.lang.String roamingServerIP;
    private int roamingServerPort;
    /**
     * Zero means unset, and getRoamingSSLPort then falls back to roamingServerPort.
     */
    private int roamingSSLPort;
    private java.lang.String roamSearchBase;
    private java.lang.String roamingIDField;
    private java.lang.String profileServerDN;
    /**
     * Set true by loadSettings only from a non-zero RoamGetFilesFromServer value; the setter can
     * also change it.
     */
    private boolean filesFromServer;
    /**
     * Name of the profile key cipher; it must be one of the three strings configureAlgorithm
     * accepts, or that call throws.
     */
    private java.lang.String keyType;
    /**
     * Directories parsed from the explicit string or the INI file; getDirectory uses them whenever
     * no proxy directory applies.
     */
    private com.solrator.toolkit.x509.directory.MultipleDirectories directory;
    /**
     * Built only when proxy mode survives loadSettings and a server proxy URL was resolved;
     * otherwise it stays null.
     */
    private com.solrator.toolkit.x509.LdapDirectory smProxyDirectory;
    /**
     * Requested proxy mode; loadSettings clears it when SMRoamingProxyURL is empty.
     */
    private boolean proxyEnabled;
    private java.net.URL smRoamingProxyURL;
    private java.net.URL smRoamingServerProxyURL;
    /**
     * keyLength and algorithm are derived together by configureAlgorithm and are not assigned
     * anywhere else.
     */
    private int keyLength;
    private iaik.asn1.structures.AlgorithmID algorithm;

    /**
     * Builds a configuration without an INI file. The null checks run before any field is set.
     * Defaults are port 640, ID attribute "userid", key type CAST-128 and an empty profile DN;
     * roamingSSLPort stays 0, so getRoamingSSLPort reports 640, and proxy mode stays off.
     */
    public RoamingConfiguration(java.lang.String directory, java.lang.String roamingServerIP, java.lang.String roamSearchBase)
        throws RoamingException
    {
        if(directory == null) throw new RoamingException("NULL directory value");
        if(roamingServerIP == null) throw new RoamingException("NULL roamingServerIP value");
        if(roamSearchBase == null) throw new RoamingException("NULL roamSearchBase value");
        try
        {
            // MultipleDirectories parses the directory string; its ParseException is wrapped so
            // callers see only RoamingException.
            this.directory = new MultipleDirectories(directory);
        }
        catch(ParseException parseex)
        {
            throw new RoamingException("Could not parse Directory information", parseex);
        }

        this.roamingServerIP = roamingServerIP;
        this.roamSearchBase = roamSearchBase;
        filesFromServer = false;
        roamingServerPort = 640;
        roamingIDField  = "userid";
        keyType = "CAST-128";
        profileServerDN = "";

        // Must come after keyType is set, because algorithm and keyLength are derived from it.
        configureAlgorithm();
    }

    /**
     * Reads the INI file at the given path with proxy mode off; FileNotFoundException comes from
     * opening the file.
     */
    public RoamingConfiguration(java.lang.String pathToIni)
        throws RoamingException, java.io.FileNotFoundException
    {
        loadSettings(new IniFile(pathToIni),false);
    }

    public RoamingConfiguration(java.lang.String pathToIni, boolean proxyEnabled)
        throws RoamingException, java.io.FileNotFoundException
    {
        loadSettings(new IniFile(pathToIni), proxyEnabled);
    }

    public RoamingConfiguration(IniFile ini, boolean proxyEnabled)
        throws RoamingException
    {
        loadSettings(ini, proxyEnabled);
    }

    /**
     * Steps run in this order: proxy URLs and the proxy directory, then the profile server host
     * and port, SSL port, directories, roaming settings and key type, with configureAlgorithm
     * last. Any parse or validation failure throws RoamingException and stops loading midway.
     */
    private void loadSettings(IniFile iniFile, boolean proxyEnabled)
    throws RoamingException
    {
        String section = "Entrust Settings";

        this.proxyEnabled = proxyEnabled;

        String proxyUrl = iniFile.getString(section, "SMProxyURL");
        // SMRoamingProxyURL falls back to SMProxyURL when absent, so a single generic proxy
        // setting also satisfies the proxy-mode check below.
        String smRoamingProxyURL = iniFile.getString(section, "SMRoamingProxyURL", proxyUrl);
        String smServerProxyUrl = iniFile.getString(section, "SMServerProxyURL");

        //The URL for the general roaming service as found in the ini file
        String smRoamingServerProxyUrl = iniFile.getString("Entrust Settings", "SMRoamingServerProxyURL");

        // Proxy mode needs a roaming proxy URL; without one the request is downgraded to direct
        // mode rather than failing.
        if(proxyEnabled && smRoamingProxyURL.length() < 1)
        {
           log.trace("SMProxy is enabled but SMRoamingProxy setting is missing.  Disabling proxy mode.");
           this.proxyEnabled = false;
        }
    
        // The server proxy URL is chosen by precedence: SMRoamingServerProxyURL, else
        // SMServerProxyURL, else SMProxyURL. The first non-empty one is parsed and must use http,
        // compared case-insensitively, or RoamingException is thrown. If all three are empty, no
        // proxy directory is built.
        if(this.proxyEnabled)
        {
            //Determine the proxy URL used for the roaming directory
            if (smRoamingServerProxyUrl.length() > 0)
            {
                try
                {
                    //The client specified a general proxy connection for roaming
                    smRoamingServerProxyURL = new URL(smRoamingServerProxyUrl);
                    if (!"http".equalsIgnoreCase(smRoamingServerProxyURL.getProtocol()))
                    {
                        throw new RoamingException("Invalid INI entry for SMRoamingServerProxyURL.  Must be http");
                    }
                }
                catch (NumberFormatException numberFormatEx)
                {
                    throw numberFormatEx;
                }
                catch (MalformedURLException malformedURLEx)
                {
                    throw new RoamingException("Could not parse SMRoamingServerProxyURL entry from ini file", malformedURLEx);
                }

                log.trace("SM Roaming Proxy LDAP directory: "+smRoamingServerProxyUrl.toString());
            }
            else if (smServerProxyUrl.length() > 0)
            {
                try
                {
                    smRoamingServerProxyURL = new URL(smServerProxyUrl);
                    if (!"http".equalsIgnoreCase(smRoamingServerProxyURL.getProtocol()))
                    {
                        throw new RoamingException("Invalid INI entry for SMServerProxyURL.  Must be http");
                    }
                }
                catch (NumberFormatException numberFormatEx)
                {
                    throw numberFormatEx;
                }
                catch (MalformedURLException malformedURLEx)
                {
                    throw new RoamingException("Could not parse SMServerProxyURL entry from ini file", malformedURLEx);
                }

                log.trace("SM Roaming Proxy LDAP directory: "+smServerProxyUrl.toString());
            }
            else if (proxyUrl.length() > 0)
            {
                try
                {
                    smRoamingServerProxyURL = new URL(proxyUrl);
                    if (!"http".equalsIgnoreCase(smRoamingServerProxyURL.getProtocol()))
                    {
                        throw new RoamingException("Invalid INI entry for SMProxyURL.  Must be http to support roaming");
                    }
                }
                catch (NumberFormatException numberFormatEx)
                {
                    throw numberFormatEx;
                }
                catch (MalformedURLException malformedURLEx)
                {
                    throw new RoamingException("Could not parse SMProxyURL entry from ini file", malformedURLEx);
                }

                log.trace("SM Roaming LDAP directory: "+proxyUrl.toString());
            }

            // Kept apart from the server proxy URL and returned by getSMRoamingProxyURL; like the
            // others, only http is accepted.
            if (smRoamingProxyURL.length() > 0)
            {
                try
                {
                    this.smRoamingProxyURL = new URL(smRoamingProxyURL);
                    if (!"http".equalsIgnoreCase(this.smRoamingProxyURL.getProtocol()))
                    {
                        throw new RoamingException("Invalid INI entry for SMRoamingProxyURL.  Must be http");
                    }
                }
                catch (NumberFormatException numberFormatEx)
                {
                    throw numberFormatEx;
                }
                catch (MalformedURLException malformedURLEx)
                {
                    throw new RoamingException("Could not parse SMRoamingProxyURL entry from ini file", malformedURLEx);
                }

                log.trace("SM Roaming Proxy enabled: "+this.smRoamingProxyURL.toString());
            }

            // create the directory reached through the proxy
            if (smRoamingServerProxyURL != null)
            {
                // Builds the JNDI directory reached through the proxy URL; any failure here, the
                // protocol check included, is rethrown as RoamingException.
                try
                {
                    String protocol = smRoamingServerProxyURL.getProtocol();
                    if (!"http".equalsIgnoreCase(protocol))
                    {
                        throw new UserFatalException("Invalid URL.  Must be HTTP");
                    }
                    if (smRoamingServerProxyURL.getPort() == -1)
                    {
                        smRoamingServerProxyURL.getDefaultPort();
                    }
                    // The two timeout setters that follow take INI values in seconds converted to
                    // milliseconds; with the defaults of 30, both become 30000.
                    LdapDirectory proxyDirectory = JNDIDirectory.getInstance(smRoamingServerProxyURL);
                    ((JNDIDirectory) proxyDirectory).setSearchTimeout(iniFile.getInt("Directory Connection Settings", "DirectoryOperationTimeLimit", 30) * 1000);
                    ((JNDIDirectory) proxyDirectory).setSoConnectionTimeout(iniFile.getInt("Directory Connection Settings", "DirectoryConnectTimeLimit", 30) * 1000);
                    smProxyDirectory = proxyDirectory;
                }
                catch (Exception ex)
                {
                    throw new RoamingException("Unable to create SMProxyDirectory object", ex);
                }

                log.trace("SM Roaming Server Proxy enabled: "+smRoamingServerProxyURL.toString());
            }
        }

        // get the profile server
        roamingServerIP = iniFile.getString(section, "ProfileServer");

        int localPortDelimiter = roamingServerIP.indexOf('+');

        if(localPortDelimiter >= 0)
        {
            try
            {
                // A non-numeric port such as "host+ldap" raises NumberFormatException, rethrown as
                // RoamingException without the cause.
                roamingServerPort = Integer.parseInt(roamingServerIP.substring(localPortDelimiter + 1));
            }
            catch(NumberFormatException ex)
            {
                throw new RoamingException("Could not parse ProfileServer entry from ini file");
            }

            roamingServerIP = roamingServerIP.substring(0, localPortDelimiter);
        }
        else
        {
            roamingServerPort = 640;
        }

        roamingSSLPort = iniFile.getInt(section, "RoamingSSLPort");

        // get the directories
        try
        {
            // Directory definitions come from the INI file itself.
            directory = new MultipleDirectories(iniFile);
        }
        catch(ParseException parseex)
        {
            throw new RoamingException("Could not parse Directory information from entrust.ini file", parseex);
        }

        // get the roaming related settings
        roamingIDField  = iniFile.getString(section, "RoamingIDField", "userid");

        roamSearchBase = iniFile.getString(section, "RoamSearchBase");

        // RoamSearchBase is mandatory, and an empty value aborts loading.
        if(roamSearchBase.length() == 0) throw new RoamingException("No RoamSearchBase entry in the ini file");


        // get the profile server settings
        profileServerDN = iniFile.getString(section, "ProfileServerDN");

        int filesFromServerFlag = iniFile.getInt(section, "RoamGetFilesFromServer");
        // Any non-zero flag, such as 1 or -1, turns fetching on.
        if(filesFromServerFlag != 0) filesFromServer = true;

        keyType = iniFile.getString(section, "ProfileServerKeyType", "CAST-128");

        // Runs last, so an unsupported ProfileServerKeyType is reported only after all other
        // settings are read.
        configureAlgorithm();
    }

    /**
     * Chosen on each call: the proxy directory only when proxy mode is on and it was built;
     * otherwise the directory supplied by MultipleDirectories.
     */
    public JNDIDirectory getDirectory() {
       if(proxyEnabled)
       {
            if(smProxyDirectory != null)
               return (JNDIDirectory) smProxyDirectory;
       }

       return directory.getDirectory();
    }

    public java.lang.String getKeyType()
    {
        return keyType;
    }

    /**
     * Stores the new name, then derives algorithm and keyLength again; any name other than the
     * three recognised ones throws from configureAlgorithm.
     */
    public void setKeyType(java.lang.String keyType) throws RoamingException
    {
        if(keyType == null) throw new RoamingException("NULL keyType value");

        this.keyType = keyType;

        configureAlgorithm();
    }

    /**
     * Package-private; the value is in bits, as set by configureAlgorithm.
     */
    int getKeyLength()
    {
        return keyLength;
    }

    iaik.asn1.structures.AlgorithmID getAlgorithm()
    {
        return algorithm;
    }

    public java.lang.String getProfileServerDN()
    {
        return profileServerDN;
    }

    public void setProfileServerDN(java.lang.String profileServerDN)
        throws RoamingException
    {
        if(profileServerDN == null) throw new RoamingException("NULL profileServerDN value");
        this.profileServerDN = profileServerDN;
    }

    public boolean getFilesFromServer()
    {
        return filesFromServer;
    }

    public void setFilesFromServer(boolean filesFromServer)
    {
        this.filesFromServer = filesFromServer;
    }

    public java.lang.String getRoamingIDField()
    {
        return roamingIDField;
    }

    public void setRoamingIDField(java.lang.String roamingIDField)
        throws RoamingException
    {
        if(roamingIDField == null) throw new RoamingException("NULL roamingIDField value");

        this.roamingIDField = roamingIDField;
    }

    public java.lang.String getRoamingServerIP()
    {
        return roamingServerIP;
    }

    public int getRoamingServerPort()
    {
        return roamingServerPort;
    }

    public void setRoamingServerPort(int roamingServerPort)
    {
        this.roamingServerPort = roamingServerPort;
    }

    /**
     * A zero SSL port means none is configured, so the plain server port is reported; for example,
     * SSL 0 and server 640 give 640.
     */
    public int getRoamingSSLPort()
    {
        if(roamingSSLPort == 0) return roamingServerPort;
        return roamingSSLPort;
    }

    public void setRoamingSSLPort(int roamingSSLPort)
    {
        this.roamingSSLPort = roamingSSLPort;
    }

    public java.lang.String getRoamSearchBase()
    {
        return roamSearchBase;
    }

    /**
     * Maps keyType by exact, case-sensitive match to a CBC AlgorithmID with its parameters and a
     * key length in bits: "CAST-128" gives 128, "Triple DES" gives 192 and "IDEA" gives 128. Any
     * other name throws RoamingException before algorithm or keyLength is touched, so both keep
     * their earlier values.
     */
    void configureAlgorithm()
    throws RoamingException
    {
        if(keyType.compareTo("CAST-128") == 0)
        {
            // The AlgorithmID constant is cloned before setParameter, so the library's static
            // instance is not changed.
            algorithm = (AlgorithmID)AlgorithmID.cast5_CBC.clone();
            keyLength = 128;
            // CAST-128 parameters carry the key length as an INTEGER inside a SEQUENCE.
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(new INTEGER(keyLength));
            algorithm.setParameter(seq);
        }
        else if(keyType.compareTo("Triple DES") == 0)
        {
            algorithm = (AlgorithmID)AlgorithmID.des_EDE3_CBC.clone();
            keyLength = 192;
            // Triple DES and IDEA take an 8-byte OCTET STRING parameter, one cipher block in size.
            byte parameter[] = new byte[8];
            algorithm.setParameter(new OCTET_STRING(parameter));
        }
        else if(keyType.compareTo("IDEA") == 0)
        {
            algorithm = (AlgorithmID)AlgorithmID.idea_CBC.clone();
            keyLength = 128;
            byte parameter[] = new byte[8];
            algorithm.setParameter(new OCTET_STRING(parameter));
        }
        else
        {
            throw new RoamingException("Invalid ProfileServerKeyType");
        }
   }

   /**
    * Null unless proxy mode was on and SMRoamingProxyURL parsed, or unless the setter was used.
    */
   public java.net.URL getSMRoamingProxyURL()
   {
      return smRoamingProxyURL;
   }

   public java.net.URL getSMRoamingServerProxyURL()
   {
      return smRoamingServerProxyURL;
   }
   
   /**
    * Only replaces the stored URL; smProxyDirectory is not rebuilt, so getDirectory does not
    * change.
    */
   public void setSMRoamingServerProxyURL(java.net.URL smRoamingServerProxyURL)
   {
      this.smRoamingServerProxyURL = smRoamingServerProxyURL;
   }

   public void setSMRoamingProxyURL(java.net.URL smRoamingProxyURL)
   {
      this.smRoamingProxyURL = smRoamingProxyURL;
   }

}
