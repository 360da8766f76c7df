/*
 * Chooses at construction time between a direct and a proxied roaming configuration, then forwards
 * each overridden accessor to the one chosen. The constructor first loads the INI file through the
 * base class with proxy mode off, which validates it. It then reads the first ProfileServer
 * address and the roaming proxy URL, tests reachability with a plain TCP connect according to
 * proxyOrder, and builds the delegate RoamingConfiguration. The overridden getters and setters act
 * on the delegate, so the fields loaded by the base constructor are not what callers see through
 * them.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.smproxy.ProxyOrder;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;

public class RoamingConfigurationWithSMProxy extends RoamingConfiguration
{
    static com.solrator.toolkit.tracing.TraceLog log2 = com.solrator.toolkit.tracing.TraceLogFactory.getInstance().getTraceLogInstance(com.solrator.toolkit.roaming.RoamingConfigurationWithSMProxy.class.getName(), "RoamingConfigurationWithSMProxy");
    /**
     * Set only inside the constructor; every override below reads it.
     */
    private RoamingConfiguration delegate = null;
    /**
     * Replaced by the constructor argument, or by NEVERPROXY when the proxy URL cannot be parsed.
     */
    private ProxyOrder proxyOrder = ProxyOrder.PROXYLAST;
    /**
     * In milliseconds; used as the connect timeout of the probe sockets.
     */
    private int connectTimeout = 0;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public RoamingConfigurationWithSMProxy(String iniPath, ProxyOrder proxyOrder) throws RoamingException, MalformedURLException, FileNotFoundException, ParseException{
       this(new IniFile(iniPath), proxyOrder);
    }

    /**
     * Throws ParseException for a malformed ProfileServer address, and RoamingException when the
     * address is empty or the base load fails.
     */
    public RoamingConfigurationWithSMProxy(IniFile iniFile, ProxyOrder proxyOrder) throws RoamingException, ParseException, MalformedURLException
    {
       // Runs loadSettings, which calls the overridden configureAlgorithm while delegate is still
       // null; the override handles that case.
       super(iniFile, false);
       this.proxyOrder = proxyOrder;
       // The probes below run before setConnectTimeout can be called; they take the INI's connect limit (seconds).
       this.connectTimeout = iniFile.getInt("Directory Connection Settings", "DirectoryConnectTimeLimit", 30) * 1000;

       int timeout=0;

       String serverAddress = iniFile.getString("Entrust Settings", "ProfileServer");

       if (serverAddress.length() > 0) {

           // Remove the list. Only the first address in the configuration section is processed.
           int indexOf = serverAddress.indexOf(',');
           if (indexOf != -1) {
               serverAddress = serverAddress.substring(0, indexOf);
           }

           int plusPosition = serverAddress.indexOf('+');
           if (plusPosition < 0) {
               throw new ParseException("'+' character not found in PKI Address", 0);
           }
           if (plusPosition == 0) {
               throw new ParseException("'<IP>' is missing", 0);
           }
           final String destinationLdapIP = serverAddress.substring(0, plusPosition).trim();
           if (plusPosition + 1 == serverAddress.length()) {
               throw new ParseException("'<Port>' is missing", plusPosition);
           }
           int destinationLdapPort;
           try {
               destinationLdapPort = Integer.parseInt(serverAddress.substring(plusPosition + 1).trim());
           } catch (NumberFormatException nfex) {
               throw new ParseException("'<Port>' must represent an integer", plusPosition + 1);
           }

           // Same fallback as the base class: SMRoamingProxyURL, else SMProxyURL.
           final String smRoamingProxyURL = iniFile.getString("Entrust Settings", "SMRoamingProxyURL",
                 iniFile.getString("Entrust Settings", "SMProxyURL"));
           String smRoamingProxyIP = "";
           int smRoamingProxyPort = 0;
           try {
               final URL proxyURL = new URL(smRoamingProxyURL);
               smRoamingProxyIP = proxyURL.getHost();
               smRoamingProxyPort = (proxyURL.getPort() != -1) ? proxyURL.getPort()
                     : proxyURL.getDefaultPort();
           } catch (Exception proxyEx) {
               // A missing or unparsable URL forces the direct configuration instead of failing
               // construction.
               log2.trace("Proxy configuration for roaming is missing or invalid. Setting proxy order to NEVERPROXY", proxyEx);
               this.proxyOrder=ProxyOrder.NEVERPROXY;
           }


           switch(this.proxyOrder)
           {
               case PROXYFIRST:

                   log2.trace("PROXYFIRST - SMProxy connection will be attempted first", TraceLevel.FINER);

                   // The socket only tests reachability and is closed by try-with-resources. A
                   // failed connect, or a failure while building the proxied configuration, lands
                   // in the catch and selects the direct configuration.
                   try (Socket testSocket = new Socket()){
                       testSocket.connect(new InetSocketAddress(smRoamingProxyIP, smRoamingProxyPort), this.connectTimeout);

                       // The proxy connection worked, so we use a proxied roaming configuration
                       delegate = new RoamingConfiguration(iniFile, true);

                       log2.trace("Proxied connection is available.  Using proxied roaming configuration", TraceLevel.FINER);

                   } catch (Exception ex)
                   {
                       delegate = new RoamingConfiguration(iniFile, false);

                       log2.trace("Proxied connection is not available. Failing over to non-proxied roaming configuration", TraceLevel.FINER);
                   }

                   break;
               case PROXYLAST:

                   log2.trace("PROXYLAST - SMProxy connection will be attempted last", TraceLevel.FINER);

                   // Mirrors PROXYFIRST: the profile server is tested directly, and an unreachable
                   // server or a failing direct load selects the proxied configuration.
                   try (Socket testSocket = new Socket()) {
                       testSocket.connect(new InetSocketAddress(destinationLdapIP, destinationLdapPort), this.connectTimeout);

                       // The direct connection worked, so we use a non-proxied roaming configuration
                       delegate = new RoamingConfiguration(iniFile, false);

                       log2.trace("Direct connection is avaialable.  Using non-proxied roaming configuration", TraceLevel.FINER);

                   } catch (Exception ex)
                   {
                       delegate = new RoamingConfiguration(iniFile, true);

                       log2.trace("Direct connection is not available.  Failing over to proxied roaming configuration", TraceLevel.FINER);
                   }

                   break;
               case ALWAYSPROXY:

                   log2.trace("ALWAYSPROXY - Only the SMProxy connection will be attempted", TraceLevel.FINER);

                   // No test is made; the proxied configuration is used even if the proxy cannot
                   // be reached.
                   delegate = new RoamingConfiguration(iniFile, true);
                   break;
               case NEVERPROXY:

                   log2.trace("NEVERPROXY - Only the direct connection will be attempted", TraceLevel.FINER);

                   delegate = new RoamingConfiguration(iniFile, false);
                   break;
               default:

                   log2.trace("Invalid proxy order value", TraceLevel.FINER);

                   break;
           }

       } else {
           throw new RoamingException("No address for the roaming server was found in the INI file");
       }


    }

    /*
     * Delegate methods to whichever one is available
     */
  @Override
  public JNDIDirectory getDirectory() {
     // The delegate returns its proxy directory when it was built in proxy mode and has one;
     // otherwise it returns its configured directories.
     return delegate.getDirectory();
  }


  @Override
  public java.lang.String getKeyType()
  {
      return delegate.getKeyType();
  }

  @Override
  public void setKeyType(java.lang.String keyType) throws RoamingException
  {
      delegate.setKeyType(keyType);
  }

  @Override
  public java.lang.String getProfileServerDN()
  {
      return delegate.getProfileServerDN();
  }

  @Override
  public void setProfileServerDN(java.lang.String profileServerDN)
      throws RoamingException
  {
      delegate.setProfileServerDN(profileServerDN);
  }

  @Override
  public boolean getFilesFromServer()
  {
      return delegate.getFilesFromServer();
  }

  @Override
  public void setFilesFromServer(boolean filesFromServer)
  {
      delegate.setFilesFromServer(filesFromServer);
  }

  @Override
  public java.lang.String getRoamingIDField()
  {
      return delegate.getRoamingIDField();
  }

  @Override
  public void setRoamingIDField(java.lang.String roamingIDField)
      throws RoamingException
  {
      delegate.setRoamingIDField(roamingIDField);
  }

  @Override
  public java.lang.String getRoamingServerIP()
  {
      return delegate.getRoamingServerIP();
  }

  @Override
  public int getRoamingServerPort()
  {
      return delegate.getRoamingServerPort();
  }

  @Override
  public void setRoamingServerPort(int roamingServerPort)
  {
      delegate.setRoamingServerPort(roamingServerPort);
  }

  @Override
  public int getRoamingSSLPort()
  {
      return delegate.getRoamingSSLPort();
  }

  @Override
  public void setRoamingSSLPort(int roamingSSLPort)
  {
      delegate.setRoamingSSLPort(roamingSSLPort);
  }

  @Override
  public java.lang.String getRoamSearchBase()
  {
      return delegate.getRoamSearchBase();
  }

  @Override
  public java.net.URL getSMRoamingServerProxyURL()
  {
     return delegate.getSMRoamingServerProxyURL();
  }
  
  @Override
  public void setSMRoamingServerProxyURL(java.net.URL url)
  {
     delegate.setSMRoamingServerProxyURL(url);
  }
  
  @Override
  public void setSMRoamingProxyURL(java.net.URL smRoamingProxyURL)
  {
     delegate.setSMRoamingProxyURL(smRoamingProxyURL);
  }

  /**
   * Package-private accessors are forwarded too, so code in the package sees the delegate's key
   * length and algorithm.
   */
  @Override
  int getKeyLength()
  {
      return delegate.getKeyLength();
  }

  @Override
  iaik.asn1.structures.AlgorithmID getAlgorithm()
  {
      return delegate.getAlgorithm();

  }

  @Override
  void configureAlgorithm()
  throws RoamingException
  {
      // The base constructor calls this before delegate is assigned, so the base instance
      // configures itself then; after construction, calls such as setKeyType reach the delegate.
      if(delegate != null)
        delegate.configureAlgorithm();
      else
        super.configureAlgorithm();
  }

  @Override
  public java.net.URL getSMRoamingProxyURL()
  {
      return delegate.getSMRoamingProxyURL();
  }


}
