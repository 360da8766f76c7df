package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Holds the SSL settings for an SMProxy connection. Logging out the user given to the user-based
 * constructor clears the key and trust managers here and in the shared trust store.
 */
public class SMProxyConfig implements LogoutListener {
  private boolean sslEnabled = false;
  private KeyManager keyManager;
  private TrustManager trustManager;
  private String[] sslProtocols;
  private String[] sslCipherSuites;
  private static final String CLIENT_AUTH_PROPERTY =
      "com.solrator.toolkit.SMProxy.useClientAuth";
  private static final String COMPAT_MODE_PROPERTY =
      "com.solrator.toolkit.smproxy.compat";
  
  /**
   * Returns an array of protocol names, or null if none were set.
   */
  public String[] getSSLProtocols() {
    // The stored array itself is returned, so changes made by the caller show up in this
    // configuration.
    return sslProtocols;
  }

  /**
   * Sets the protocols to be used for the SSL connection.
   * @param sslProtocols - a list of protocol names.
   */
  public void setSSLProtocols(String[] sslProtocols) {
    this.sslProtocols = sslProtocols;
  }

  /** 
   * Returns an array of cipher suite names, or null if none were set.
   */
  public String[] getSSLCipherSuites() {
    return sslCipherSuites;
  }

  /**
   * Sets the cipher suites to be used for the SSL connection.
   * @param sslCipherSuites - a list of cipher suite names.
   */
  public void setSSLCipherSuites(String[] sslCipherSuites) {
    this.sslCipherSuites = sslCipherSuites;
  }

  /**
   * Construct an empty SMProxy configuration with SSL disabled.
   */
  public SMProxyConfig() {
  }

  /**
   * Construct an SMProxy configuration with the given SSL setting and all other
   * values not set (null).
   * @param enableSSL Enables the connection with SSL (HTTPS).
   */
  public SMProxyConfig(boolean enableSSL) {
    this.sslEnabled = enableSSL;
  }

        /**
         * Construct an SMProxy configuration in a single step:
         *
         * <ul>
         * <li>Construct new key manager and trust manager based on a logged in user
         * <li>Set ssl enabled true </li>
         * </ul>
         * @param user Logged in User used to configure SSL secured smproxy connection
         * @throws SMProxyException, if the user is not logged in.
         */
        public SMProxyConfig(User user) throws  SMProxyException{
        // SSL is set before the login check, but a failed check throws, so the half-built object
        // is never seen.
        sslEnabled = true;
        if ( (user == null) || (!user.isLoggedIn()) ) {
            throw new SMProxyException("User is not logged in");
        }

        try {
            // The private key for the verification certificate is only checked for null here.
            // Without it, construction fails before any manager is built.
            PrivateKey key = user.getUserPrivateKey( user.getVerificationCertificate() );
            if (key == null) {
                throw new SMProxyException("Private key is null");
            }

            // Only use KeyManager if client authentication is requested
            if (getClientAuth())
            {
                // This reads a system property on each call, so the JVM-wide client-auth setting
                // at the moment of construction decides whether a key manager exists.
                this.keyManager = new JSSEX509KeyManager( user );
            }
            else
                this.keyManager = null;

                trustManager = new JSSEX509TrustManager( user );
               // The config is registered for logout only after both managers are built. Any
               // failure before that leaves no listener behind.
               user.addLogoutListener(this);
        } catch (Exception e) {
            // Every failure inside the try, including the null-key SMProxyException, is wrapped
            // again with this generic message.
            throw new SMProxyException(
                "Failed to initialize the smproxy configuration using the provided values", e);
        }
    }

  /**
   * Set the key manager.
   *
   * @param value Key Manager to use when connecting via SSL.
   */
  public void setKeyManager(KeyManager value) {
    this.keyManager = value;
  }

  /**
   * set the trust manager.
   *
   * @param value Trust Manager to use when connecting via SSL.
   */
  public void setTrustManager(TrustManager value) {
    this.trustManager = value;
  }

  /**
   * Retrieves the key manager.
   *
   * @return the keyManager
   */
  public KeyManager getKeyManager() {
    return this.keyManager;
  }

  /**
   * Retrieves the trust manager.
   *
   * @return the trustManager
   */
  public TrustManager getTrustManager() {
    return this.trustManager;
  }

  /**
   * Returns the SSL enabled flag.
   *
   * @return <code>true</code> if the SSL (HTTPS) is enabled,
   *  otherwise <code>false</code>
   */
  public boolean getSSLEnabled() {
    return this.sslEnabled;
  }

  /**
   * Sets the SSL Enabled flag.
   *
   * @param value   enable or disable SSL
   */
  public void setSSLEnabled(boolean value) {
    this.sslEnabled = value;
  }

  /**
   * An empty string is accepted without parsing. A null argument throws NullPointerException. Only
   * http and https schemes pass, with any letter case.
   */
  void validateUrl(String inUrl) throws SMProxyException {
    if (inUrl.length() > 0) {
      URL url;
      try {
        url = new URL(inUrl);
        if (url.getProtocol().equalsIgnoreCase("http")) {
          return;
        }

        if (url.getProtocol().equalsIgnoreCase("https")) {
          return;
        }

        throw new SMProxyException(
            "Protocol must be one of http or https: " + url.getProtocol());
      } catch (MalformedURLException e) {
        throw new SMProxyException("Invalid URL setting: " + inUrl, e);
      }
    }
  }

  @Override
  public void logout() {
    // Clears the shared managers only when they are the very ones this config installed, so
    // managers set by other configs survive this user's logout.
    SMProxyTrustStoreSingleton ourInstance =
        SMProxyTrustStoreSingleton.getSMProxyTrustStoreSingleton();
    if (ourInstance != null) {
      if ((this.keyManager != null))
        if (this.keyManager.equals(ourInstance.getKeyManager())) {
          ourInstance.setKeyManager(null);
        }
      if ((this.trustManager != null))
        if (this.trustManager.equals(ourInstance.getTrustManager())) {
          ourInstance.setTrustManager(null);
        }
    }
    // The managers are dropped even when the shared instance is missing, so this config cannot be
    // used for SSL after logout.
    this.trustManager = null;
    this.keyManager = null;
  }

  /**
   * Client Authentication flag: if true, a key manager is created for client authentication.
   * @return boolean value: true if the system property is set to true
   */
  public static boolean getClientAuth() {
    // Boolean.getBoolean is true only when the property text is "true", ignoring case. A missing
    // or other value gives false.
    return Boolean.getBoolean(CLIENT_AUTH_PROPERTY);
  }
  
  /**
   * Client Authentication flag: if true, a key manager is created for client authentication.
   * @param shouldAuthenticate boolean
   */
  public static void setClientAuth(boolean shouldAuthenticate) {
    // This changes a JVM-wide property, so it affects every configuration built afterwards.
    System.setProperty(CLIENT_AUTH_PROPERTY, Boolean.toString(shouldAuthenticate));
  }

  /**
   * Compat Mode flag.
   * @return boolean value: true if system property is set to true
   */
  public static boolean getCompatMode() {
    return Boolean.getBoolean(COMPAT_MODE_PROPERTY);
  }
  
  /**
   * Compat Mode flag.
   * @param isEnabled boolean
   */
  public static void setCompatMode(boolean isEnabled) {
    System.setProperty(COMPAT_MODE_PROPERTY, Boolean.toString(isEnabled));
  }
}
