/*
 * Opens an LDAP directory context through JNDI on its own thread. run either uses the caller's
 * environment table unchanged or builds one from the URL, timeouts, binary attribute list, bind
 * settings, referral mode and any AuthenticationType entries. It makes at most two attempts,
 * switching between LDAP versions "2" and "3" after a failure. It stores the context, the version
 * in effect and the last NamingException in fields. The getters only return what run has stored,
 * so they are meaningful once run has finished.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

public class DirectoryConnector extends Thread {
    static TraceLog log = 
        TraceLogFactory.getInstance().getTraceLogInstance(
                 "com.solrator.toolkit.x509.directory.DirectoryConnector", 
                 "DirectoryConnector");

    /**
     * One attempt per LDAP version: the first uses the configured version, the second uses the
     * other one.
     */
    private final static int MAX_ATTEMPTS = 2;
    private final static String REFERRAL_THROW = "throw";
    private InitialDirContext context = null;
    private boolean exceptionOccurred = false;
    private NamingException lastException = null;
    private String url = null;
    /**
     * Starts at "3" unless the constructor gets a non-null value; run toggles it between attempts,
     * so after a success it holds the version that connected.
     */
    private String ldapVersion = "3";
    /**
     * When non-null, run uses this table as given and builds nothing itself.
     */
    private Hashtable environment;
    private String authMethod = null;
    private String principal = null;
    private SecureStringBuffer credentials = null;
    private AuthenticationType authentication = null;
    private int connectTimeout = 0;
    private int readTimeout  = 0;
    /**
     * Space-separated attribute names for the JNDI binary-attributes property, so the LDAP
     * provider returns their values as byte arrays rather than strings.
     */
    private  static final String BINARY_ATTRIBUTES_CERTIFICATES = 
        "entrustPolicyCertificate "+
        "attributeCertificate " +
        "entrustRoamFileEncInfo " +
        "entrustRoamingEOP " +
        "entrustRoamingPAB " +
        "entrustRoamingProfile " +
        "entrustRoamingPRV " +
        "entrustRoamingRecipList " +
        "entrustRoamingSLA " +
        "entrustRoamingCAPAB " +
        "ccMailAttributes " +
        "msMailAttributes " +
        "qmMailAttributes" ;
    
    private  static final String BINARY_ATTRIBUTES_ALGORITHMS = 
        "supportedAlgorithms "+
        "deltaRevocationList" ;
    
    private  static final String BINARY_ATTRIBUTES_USER = 
        "changes "+
        "userSMIMECertificate "+
        "userPKCS12" ;
    
    /**
     * Joined with single spaces because the property is one space-separated list.
     */
    private  static final String BINARY_ATTRIBUTES_ALL = 
        BINARY_ATTRIBUTES_CERTIFICATES + " " + BINARY_ATTRIBUTES_ALGORITHMS + " " + BINARY_ATTRIBUTES_USER;


  /**
   * Only stores settings; nothing connects until run is called.
   */
  DirectoryConnector( String url,
                      Hashtable environment,
                      String authMethod,
                      String principal,
                      SecureStringBuffer credentials,
                      String ldapVersion,
					  AuthenticationType authentication,
					  int connectTimeout,
					  int readTimeout) {
    this.url = url;
    this.environment = environment;
    this.authMethod = authMethod;
    this.principal = principal;
    this.credentials = credentials;
    if ( ldapVersion != null ) {
        this.ldapVersion = ldapVersion;
    }
	this.authentication = authentication;
	this.connectTimeout = connectTimeout;
	this.readTimeout = readTimeout;
  }

  @Override
  public void run() {
    Hashtable env = environment;
    int tries = 0;
    
    // A fresh table is built only when the caller gave none; timeouts of zero or less leave those
    // properties unset.
    if ( environment == null ) {
      // Hashtable initial capacity = 5, load factor = .75f 
       env = new Hashtable(5,.75f);
       
       env.put(Context.INITIAL_CONTEXT_FACTORY, 
           "com.sun.jndi.ldap.LdapCtxFactory");
       env.put(Context.PROVIDER_URL, url);
       if ( connectTimeout > 0 ) {
           env.put("com.sun.jndi.ldap.connect.timeout",
                   String.valueOf(connectTimeout));
       }
       if ( readTimeout > 0 ) {
           env.put("com.sun.jndi.ldap.read.timeout",
                   String.valueOf(readTimeout));
       }
       env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES_ALL);
       // Bind settings are added only with a principal, and then credentials must be non-null
       // because toString is called on them.
       if ( principal != null ) {
           env.put(Context.SECURITY_AUTHENTICATION, authMethod);
           env.put(Context.SECURITY_PRINCIPAL, principal);
           env.put(Context.SECURITY_CREDENTIALS, credentials.toString());
       }
       // Referrals raise a ReferralException instead of being followed or ignored.
       env.put(Context.REFERRAL,REFERRAL_THROW);
       // Added last, so these entries override any same-named keys set above.
       if ( authentication != null ) {
    	   env.putAll(authentication.getEnvironment());
       }
    }

    while ( tries < MAX_ATTEMPTS )
    {
        try {
            // The version is written only into a table built here; a caller-supplied table is left
            // untouched, so on a retry only the context class changes.
            if ( env != environment ) {
                env.put("java.naming.ldap.version", ldapVersion);
            }

            // the credentials are masked in the trace output
            Hashtable traceEnv = new Hashtable(env);
            if ( traceEnv.containsKey(Context.SECURITY_CREDENTIALS) ) {
                traceEnv.put(Context.SECURITY_CREDENTIALS, "********");
            }
            log.trace( "Environment settings: \n" + traceEnv.toString() );
            String socketFactory = (String) env.get("java.naming.ldap.factory.socket");

            log.trace( "Socket factory: " + 
                        env.get( "java.naming.ldap.factory.socket" ) );

            if ( log.isFinestTraceEnabled() ) {
                if ( socketFactory == null || 
                    socketFactory.length() < 1 ) {
                    
                    log.trace( "Invalid socket factory: " + 
                            socketFactory, TraceLevel.FINEST );
                    
                } else if ( socketFactory.contains("SMProxy") ) {
                    
                    log.trace("Attempting connection via SMProxy by " +
                            "LDAP V" + ldapVersion + " using " +
                       socketFactory, TraceLevel.FINEST);
                    
                } else {
                    log.trace("Attempting connection: " + url + " by " +
                            "LDAP V" + ldapVersion + " using " +
            socketFactory, TraceLevel.FINEST);
                }
            }                    

            // Reset on each attempt so the flags describe only the latest try; a success after a
            // failure clears them.
            exceptionOccurred = false;
            lastException = null;

            // Version "3" yields an LDAP context with no request controls; any other value gets a
            // plain directory context.
            if ( ldapVersion.equals("3") ) {
                context = new InitialLdapContext(env,null);
            } else {
                context = new InitialDirContext(env); 
            }
            break;
          
        } catch( NamingException e ) {
            exceptionOccurred = true;
            lastException = e;
        }
        
        // Reached only after a failure. Starting at "3", the first failure switches to "2" and the
        // second switches back to "3", so after two failures getLdapVersion reports the starting
        // version.
        tries++;

        // retry with the other LDAP version
        if( ldapVersion.equals("2") ) {
          ldapVersion = "3";
        }
        else {
          ldapVersion = "2";
        }
    } 
  }

    public InitialDirContext getInitialDirContext() {
        return context; 
    }

    public String getLdapVersion() { 
        return ldapVersion;
    }

    public boolean exceptionOccured() {
        return exceptionOccurred;
    }

    public String getExceptionMessage() {
        String message = null;
        // Null when the last attempt succeeded or none has run.
        if( exceptionOccurred ) message = lastException.getMessage();
        return message;
    }
    
    public NamingException getException() {
        return lastException;
    }
}
