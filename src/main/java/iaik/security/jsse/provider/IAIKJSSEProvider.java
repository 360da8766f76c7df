package iaik.security.jsse.provider;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.Version;

import iaik.security.jsse.net.IAIKSSLServerSocketFactory;
import iaik.security.jsse.net.IAIKSSLServerSocketFactoryJSSE;
import iaik.security.jsse.net.IAIKSSLSocketFactory;
import iaik.security.jsse.net.IAIKSSLSocketFactoryJSSE;
import iaik.security.jsse.utils.Debug;
import iaik.security.ssl.CipherSuiteList;

import java.security.Provider;
import java.security.Security;

//////////////////////////////////////////////////////////////////////////////
/**
 * This class represents a Java Security provider that registers
 * SSLContext, KeyManagerFactory and TrustManagerFactory implementations
 * for the SSL and TLS protocols.
 * <br><br>The {@link #setSupportedCipherSuites} method 
 * is available for choosing the appropriate cipher suites.
 * 
 * @see java.security.Security
 */
public final class IAIKJSSEProvider extends Provider {

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Constructs this IAIKJSSEProvider object.
   */
  public IAIKJSSEProvider() {
    // call the Provider constructor.
    super("IAIK_JSSE",
      Version.VERSION_NUMBER,
      "Entrust JSSE service provider - Support for SSLv2, SSLv3 and TLS (TLSv1)");

    // ensure Entrust security providers are defined
    Initializer.getInstance().setProviders();

    // ensure SunJSSE is moved to the end of the list
    Provider sunJSSE = Security.getProvider("SunJSSE");
    // Re-adding SunJSSE appends it last, so when another provider offers the same algorithm, that
    // entry is found first.
    if (sunJSSE != null) {
      Security.removeProvider("SunJSSE");
      Security.addProvider(sunJSSE);
    }

    // set default TrustManagerFactory
    put("TrustManagerFactory.PKIX",
        "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("TrustManagerFactory.X509",
        "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("TrustManagerFactory.SunX509",
        "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
    put("TrustManagerFactory.IbmX509",
        "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");

    // set default KeyManagerFactory
    put("KeyManagerFactory.X509",
        "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
    put("KeyManagerFactory.SunX509",
        "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
    put("KeyManagerFactory.IbmX509",
        "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");

    // Each protocol name gets its own context class, so a caller asking for "TLSv1" gets a
    // different implementation from one asking for "TLS".
    put("SSLContext.SSL",   "iaik.security.jsse.IAIKSSLContextJSSESSL");
    put("SSLContext.SSLv2", "iaik.security.jsse.IAIKSSLContextJSSESSLv2");
    put("SSLContext.SSLv3", "iaik.security.jsse.IAIKSSLContextJSSESSLv3");
    put("SSLContext.TLS",   "iaik.security.jsse.IAIKSSLContextJSSETLS");
    put("SSLContext.TLSv1", "iaik.security.jsse.IAIKSSLContextJSSETLSv1");
  }


  //////////////////////////////////////////////////////////////////////////////
  /**
   * Sets the strings that represent the cipher suites we are willing to use. 
   * <br>The argument must be an array containing the names of the cipher
   * suites to use. A null argument is ignored.
   *
   * @param supportedSuites The array containing the names of the 
   * cipher suites to use. 
   */
  public static void setSupportedCipherSuites(String[] supportedSuites) {
		 
		// A null array leaves all four factories with their previous suites; there is no way to
		// clear them through this method.
		if (supportedSuites != null) {	  
      
		  // update all socket factories
      IAIKSSLSocketFactoryJSSE.setSupportedCipherSuites(supportedSuites); 
      // All four factories receive the same array, so plain and JSSE sockets, client and server,
      // stay in step.
      IAIKSSLServerSocketFactoryJSSE.setSupportedCipherSuites(supportedSuites);
      IAIKSSLSocketFactory.setSupportedCipherSuites(supportedSuites); 
      IAIKSSLServerSocketFactory.setSupportedCipherSuites(supportedSuites);
    }
  }

	
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the list of cipher suites 
	 * we are willing to use. A null argument is ignored.
   *
   * @param supportedSuites The list of the supported 
   * cipher suites to use. 
   */
	public static void setSupportedCipherSuites(CipherSuiteList supportedSuites) {
		 
		// As with the array overload, null leaves every factory unchanged.
		if (supportedSuites != null) {
	  
			// update all socket factories
			IAIKSSLSocketFactoryJSSE.setSupportedCipherSuites(supportedSuites); 
			IAIKSSLServerSocketFactoryJSSE.setSupportedCipherSuites(supportedSuites);
			IAIKSSLSocketFactory.setSupportedCipherSuites(supportedSuites); 
			IAIKSSLServerSocketFactory.setSupportedCipherSuites(supportedSuites);
		}
	}

  private boolean addSSLContext(String key) {
    Provider[] providers = Security.getProviders(key);
    // Security.getProviders returns null, not an empty array, when no provider offers the key,
    // which makes providers[0] safe below.
    if (providers == null) {
      return false;
    }
        
    Debug.getInstance().println("IAIKJSSEProvider.addSSLContext(String contextName): " + key + " = " + providers[0].getProperty(key));
        
    // take over the entry of the first provider offering this key
    put(key, providers[0].getProperty(key));
    return true;
  }

  @Override
  public synchronized String getProperty(String key) {
    Debug.getInstance().println("IAIKJSSEProvider.getProperty(String key): " + key);
    // Entries added by put in this provider win over the inherited lookup and over SunJSSE.
    if (containsKey(key)) {
      return (String)get(key);
    }
    else if (super.containsKey(key)) {
      return super.getProperty(key);
    }
    else if (Security.getProvider("SunJSSE") != null) {
      return Security.getProvider("SunJSSE").getProperty(key);
    }
    else {
      return null;
    }
  }

  @Override
  public synchronized String getProperty(String key, String default_value) {
    // Only the one-argument lookup is supported; any caller passing a default value gets an
    // exception.
    throw new RuntimeException("Not implemented.");
  }

  public static void addAsProvider() {
    // Position 1 gives this provider the highest preference; the constructor also moves SunJSSE to
    // the end of the list.
    Security.insertProviderAt(new IAIKJSSEProvider(), 1);
  }
}
