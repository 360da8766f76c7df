package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.jsse.JSSEUtils;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts connections on one port, plain or SSL, and passes each accepted socket to an
 * HttpConnection2 handler. All settings and the handler pool are static, so every instance shares
 * them.
 */
class HttpServer extends Thread
{
  // user whose credentials are used for SSL connections
  static User user;
  // flag to see if we're shutting down
  static boolean shuttingDown = false;
  // name of file for logging messages
  static final String logFile = null;
  // print stream for logging messages
  static PrintStream logStream = null;

  // properties from file

  // location of root folder
  static File rootFolder;
  // amount of time to wait before closing an idle Socket connection
  static int socketTimeout = 0;
  // number of client handler threads to start up with
  static int initialHandlers = 10;
  // number of messages to receive before calling garbage collector
  static int gcInterval = 200;
  // time period during which SSL sessions may be resumed (secs.)
  static int sessionResumePeriod = 120;
  // time interval at which SSL session cache will be resized (secs.)
  static int sessionCachePeriod = 60;
  // port to listen on for client requests
  static int port = 0;
  // SSL client authentication flag
  static boolean clientAuth = false;
  // trace messages received from clients
  static int messageTrace = 0;
  // SSL trace level
  static int sslTrace = 0;
  // trace level for server socket and client handler threads
  static int threadTrace = 0;
  // SSL flag
  static boolean sslEnabled = false;
  protected static LdapDirectory m_directory=null;
  // host and port of the LDAP directory
  private static String ldapHost, ldapPort;
  // mapping of file extensions to mime types
  static Properties mimeTypes = new Properties();
  // list of available client handlers
  static Vector<HttpConnection2> handlers = new Vector<HttpConnection2>();
  // number of messages received since the last garbage collection
  private static long gcCounter;
  // maximum priority
  private static final int maxPriority = Thread.MAX_PRIORITY;

  /**
   * Loads no properties, so every setting keeps its field default and logStream stays null.
   */
  HttpServer ()
  {
  }

  // manually set directory for authenticated connections - to get Subject's certs from the Directory
  static void setDirectoryAuthentication (String principal,String credentials,SecureStringBuffer secureCredentials)
                throws NamingException 
  {
    ((JNDIDirectory) m_directory).setAuthentication (principal,credentials,secureCredentials);
  }

  /**
   * The directory must be a JNDIDirectory (or null), since it is cast both here and in
   * setDirectoryAuthentication.
   */
  static void setDirectory (LdapDirectory directory)
  {
    m_directory = directory;
    // Parse the host and port from the full URL
    HttpServer.parseLdapUrl ((JNDIDirectory)directory);
  }

  /**
   * Has no effect apart from trace output; it returns normally whether or not the directory is
   * available.
   */
  static void connectDirectory()
    throws NamingException
  {
      if (m_directory == null) // no directory specified
        return;

      if (messageTrace > 0)
        System.out.println ("...connecting to X.500 Directory at " + 
                            ldapHost + ":" + ldapPort);

      if (!(((JNDIDirectory) m_directory).isAvailable()) )
        return;
      
      if (messageTrace > 0)
        System.out.println ("Connected !");
  }

  // constructor loads the properties and checks the user for SSL
  HttpServer (String filename, User user) throws  IOException, UserFatalException
  {
    // Properties must load before the user check, because sslEnabled is only known once the file
    // is read.
    try {
      loadProperties (filename);

      if(HttpServer.sslEnabled)
      {
        // SSL needs a logged-in user, because createSslServerSocket takes keys and certificates
        // from it.
        if(user==null || !user.isLoggedIn())
        {
                       throw new UserFatalException("Must supply a "+ 
                                "User to receive SSL connections");               
        }
        HttpServer.user = user;
      }
    }
    catch (Exception e) {
      if (messageTrace > 0)
        print ("Failed to load SSL LDAP server properties file: " + e.toString());
      // Any failure, including the missing-user case, reaches the caller as an IOException
      // carrying only the original message text. An Error, such as a missing root folder, is not
      // caught and passes through unchanged.
      throw new IOException(e.toString());
    }
  }
  // listen for messages received on server socket, delegate handling of them to
  // client handler objects
  public void run() 
  {
    try
    {
          // this server socket will be used to listen for connections
          ServerSocket serverSocket;     
                       // normal ServerSocket
          if(sslEnabled == false )   
              serverSocket = new ServerSocket(port);
                   // create SSL ServerSocket
          else
          {
              serverSocket = createSslServerSocket();
          }
          port = serverSocket.getLocalPort();
            
        // Start a number of client handler threads and add them to handlers
        // vector
        int threadNumber = 0; 
        // The accepting thread runs at maximum priority and handlers at minimum, so new
        // connections are accepted ahead of handler work.
        Thread.currentThread().setPriority(maxPriority);
        for (int i = 0; i < initialHandlers; i++)
        {
          // threadNumber keeps counting into the "newHandler-" names created later, so thread
          // names stay unique.
          HttpConnection2 handler = new HttpConnection2("handler-" + threadNumber++);
          Thread thread = new Thread(handler, handler.threadName);
          try {
            thread.setPriority (Thread.MIN_PRIORITY);
            if (threadTrace > 2)
              log ("Starting thread \"" + thread.getName() + "\" at priority " +
                   Integer.toString (thread.getPriority()));
          }
          catch (Exception e) {
            throw e;
          }
          thread.start();
          // This vector is the pool of idle handlers. A handler is taken out of it when it is
          // given a socket, and shutdown() waits for it to hold initialHandlers entries again.
          handlers.addElement(handler);
        }
            log("Listening " + (sslEnabled?"for SSL":"without SSL")
                                                       + " on server socket " +
             serverSocket.getInetAddress() + ":" + 
             serverSocket.getLocalPort() + "\n\n");

        // loop endlessly, listening for incoming connections and passing
        // the task off to client handler threads
        long requestsProcessed = 0;
        // do a GC to get rid of unused temporary objects created so far, and a
        // few finalize()'s
        System.gc();
        while (true)
        {
          // Checked before every accept, so the interval counts accepted connections, including
          // the one shutdown() makes.
          collectGarbageIfDue();
          Socket newSocket = serverSocket.accept();
          
          ++requestsProcessed;
          // a connection accepted after shutdown() was called stops the server
          if (shuttingDown)
          {
            serverSocket.close();
            return;
          }
                                          
            // Locked because shutdown() reads the same vector.
            synchronized (handlers)
            {
              if (requestsProcessed % 10 == 0)
              {
                if (messageTrace > 0)
                  log("Requests received: " + requestsProcessed);
                if (threadTrace > 1)
                {                             
                  log("Waiting threads: " + handlers.size());
		   if (sslEnabled)
		     if (threadTrace > 2)
                     {
                     }
                }
                // On every 10th connection, e.g. the 10th and 20th, the vector's spare capacity is
                // released after the trace output.
                handlers.trimToSize();
              }
              HttpConnection2 handler;
              // With no idle handler, a new thread is made for this socket alone. It is not added
              // to the vector here, and it gets its socket before it starts.
              if (handlers.isEmpty())
              {
                 handler = new HttpConnection2("newHandler-" + threadNumber++);
                 
                 try {
                   if (threadTrace > 1)
                     log ("** Creating thread \"" + handler.threadName + "\"");
                   }
                   catch (Exception e) {
                     throw e;
                   }
                 Thread thread = new Thread(handler, handler.threadName);
                 thread.setPriority(Thread.MIN_PRIORITY);
                 handler.setSocket(newSocket);
                 thread.start();
              }
              else
              {
                        // Math.random() is in [0, 1), so i lies in 0..size-1; e.g. with 4 idle
                        // handlers, i is 0 to 3.
                        int i = (int)(handlers.size() * Math.random()); 
                        handler = handlers.elementAt(i);
                        handlers.removeElementAt(i);
                        handler.setSocket(newSocket);
              }
            }
   	}
    }
    catch (Exception e)
    {
      // Any exception ends the accept loop and is rethrown unchecked with only its message.
      throw new RuntimeException(e.toString());
    }
  }

  // this is called to get the server to spontaneously stop and exit
  static void shutdown()
  {
    // Must be set before the connection below, otherwise the accept loop would pass that
    // connection to a handler.
    shuttingDown = true;
    try {
      Socket s = new Socket(InetAddress.getLocalHost(), port);
      s.close();
      log("SHUTTING DOWN");

      log("Waiting for client handlers to finish...");
      synchronized(handlers)
      {
        if (threadTrace > 0) log("Threads: " + handlers.size());
        while (handlers.size() != initialHandlers)
        {
          if (threadTrace > 1) log("Threads: " + handlers.size());
          // waiting releases the lock, so that busy handlers can return to the pool
          handlers.wait(10);
        }
      }
      log("Stopping...");
      for (int i = 0; i < handlers.size(); i++)
      {
        HttpConnection2 h = handlers.elementAt(i);
        // Each idle handler is given a null socket, with a 100 ms pause between handlers.
        h.setSocket(null);
        Thread.sleep(100);
        
      }
      log("Stopped.");
    }
    catch (IOException ioe)
    {
      // The flag stays set, so the next connection the loop accepts stops the server.
      System.out.println("Warning: could not stop server");
    }
    catch (InterruptedException ie)
    {
      throw new RuntimeException("Exiting abnormally");
    }
  }

  // log messages
  protected static void log(String msg)
  {
    // logStream is null until loadProperties has run, so log() must not be called before that.
    synchronized (logStream) 
    {
      logStream.println( msg );
      logStream.flush();
    }
  }

  // print a status message
  protected static void print(String msg)
  {
    System.out.println( msg );
  }

  // print out config info - check that our host, DNS etc. is all hunky dory
  static void printConfiguration() throws IOException
  {
    try {
      InetAddress serverInetAddress = InetAddress.getLocalHost();

      print("host IP address: " + serverInetAddress.getHostAddress() );
      print("port: " + port );
      print("host name: " + serverInetAddress.getHostName() );
    }
    catch (UnknownHostException e) 
    {
      print("Warning: could not determine this host's IP address or name");
    }
    
    try {
      if (sslEnabled)
      {
	print("SSL is enabled");
	print("client authentication is" + (clientAuth ? " " : " not ") + "required");
      }
      else
	print("** SSL IS NOT ENABLED **");
        
              if (rootFolder != null) 
      {
	// mimeTypes.size() counts the empty-key entry that loadProperties adds.
	print("serving files under folder: \"" + rootFolder.getCanonicalPath() + "\"");
	print("number of mime types: " + mimeTypes.size());
      }
      else
	print("not serving files");

              if (m_directory != null) 
      {
                print("serving LDAP from : \"" + ldapHost + ":" + ldapPort + "\"");
      }
      else
                print("not serving ldap");
        
              print("message trace=" + messageTrace);
              print("SSL trace=" + sslTrace);
       	print("thread and memory trace=" + threadTrace);
        
	if (logFile == null)
	  print("logging will go to stdout");
	else
	  print("log file: " + logFile);
        
	print("socket timeout (millisecs): " + socketTimeout);
	print("initial number of client handlers: " + initialHandlers);
	print("garbage collection interval (number of messages): " + gcInterval);
	print("time period during which SSL sessions may be resumed (secs.): " + sessionResumePeriod);
	print("time interval at which SSL session cache will be resized (secs.): " + sessionCachePeriod);
        System.out.println();
    }
    catch (UnknownHostException e) 
    {
      throw e;
    }
  }

  // load up property values
  private static void loadProperties(String propertiesFile)
                 throws IOException
  {
    // Keys that are absent keep the current static values. A non-numeric value for a numeric key
    // throws NumberFormatException out of this method. SSL and clientAuthentication can only
    // switch their flags on, never off.
    Properties p = new Properties();

    System.out.println("Loading "+propertiesFile);
    File propertiesFileFile = new File(propertiesFile);
    if(!propertiesFileFile.exists())
    {
                 throw new FileNotFoundException(
                         "No properties file was found at: "+propertiesFile);
    }
      BufferedInputStream is = new BufferedInputStream( new FileInputStream( propertiesFileFile ) );
      p.load( is );
      is.close();

      //
      // rootFolder
      // ==========
      String rootFolderRead = p.getProperty("rootFolder");
      // A root folder that does not exist throws Error rather than IOException.
      if (rootFolderRead != null)
      {
        rootFolder = new File(rootFolderRead);
        if (!rootFolder.exists())
            throw new Error(rootFolder + " doesn't exist as server root");
      }

      //
      // port
      // ==========
      try {
              String portStr = p.getProperty("port");
              if (portStr != null) port = Integer.parseInt(portStr);
      }
      catch (Exception e) {
        throw e;
      }
      //
      // socketTimeout
      // ==========
      try {
                 String timeoutStr = p.getProperty("timeout");
                 if(timeoutStr != null) socketTimeout = Integer.parseInt(timeoutStr);
      }
      catch (Exception e) {
        throw e;
      }
  
      //
      // initial number of client handlers
      // ====================
      try {
                 String handlerStr = p.getProperty("clienthandlers");
                 if(handlerStr != null) initialHandlers = Integer.parseInt( handlerStr );
      }
      catch (Exception e) {
        throw e;
      }
  
      // number of messages to receive before doing a garbage collection
      // =============================================
      try {
                 String intervalStr = p.getProperty("garbageCollectionInterval");
                 if(intervalStr != null) gcInterval = Integer.parseInt( intervalStr );
      }
      catch (Exception e) {
        throw e;
      }
  
        
      try {
                 String tmpString = p.getProperty("resumePeriod");
                 if(tmpString != null) sessionResumePeriod = Integer.parseInt( tmpString );
      }
      catch (Exception e) {
        throw e;
      }
      try { 
                 String tmpString = p.getProperty("cachePeriod");
                 if(tmpString != null) sessionCachePeriod = Integer.parseInt( tmpString );
      }
      catch (Exception e) {
        throw e;
      }
        
      //
      // log file
      // =========

      String s = p.getProperty("log");
      if ( s != null )
      {
        print("opening log file: " + s);
        try {
          // If the file cannot be opened, only a message is printed, and logging falls back to
          // System.out below.
          logStream = new PrintStream( new BufferedOutputStream( new FileOutputStream(s) ) );
        } catch (Exception e) {
          print("Unable to open log file");
        }
      }

      //
      // message trace
      // =============

      try {
                 String tmpString = p.getProperty("trace");
                 if(tmpString != null) messageTrace = Integer.parseInt(tmpString);
      }
      catch (Exception e) {
        throw e;
      }
        
      //
      // SSL trace
      // =============

      try {
              String sslString = p.getProperty("SSLtrace");
              if(sslString != null) sslTrace = Integer.parseInt(sslString);
      }
      catch (Exception e) {
        throw e;
      }

      //
      // threads trace
      // =============

      try {
                 String tmpString = p.getProperty("threadtrace");
                 if(tmpString != null) threadTrace = Integer.parseInt(tmpString);
      }
      catch (Exception e) {
        throw e;
      }
      //
      // SSL
      // ==========

      try {
              String SSLString = p.getProperty("SSL");
              if(SSLString != null && SSLString.trim().equalsIgnoreCase("true") )
                      sslEnabled = true;
      }
      catch (Exception e) {
        throw e;
      }
      //
      // SSL Client authentication
      // ==========

      try {
              String SSLString = p.getProperty("clientAuthentication");
              if(SSLString != null && SSLString.trim().equalsIgnoreCase("true") )
                      clientAuth = true;
      }
      catch (Exception e) {
        throw e;
      }
      
      //
      // MIME types
      // ==========
      if (rootFolder != null)
      {
                 String mimeProps = p.getProperty("MIMEtypes");
                 if (mimeProps != null)
                 {
                         try
                         {
                                 mimeTypes.load( new FileInputStream(mimeProps) );
                                 mimeTypes.put("", "content/unknown");
                         }
                         catch (Exception e)
                         {
                                 throw new IOException("Failed to load content types properties file \"" + mimeProps + "\": " + e.toString());
                         }
                 }
      }
      try {
              if (messageTrace > 0)
              {
                      if (rootFolder == null)
                              System.err.println("No root folder specified");
              }
      }
      catch (Exception e) {
        throw e;
      }
  
      try {
              // Values of 1000 or less become 1000 ms; e.g. the unset default 0, or 500, gives
              // 1000.
              if (socketTimeout <= 1000)
                      socketTimeout = 1000;
      }
      catch (Exception e) {
        throw e;
      }
      try {
              if (logStream == null)
                      logStream = System.out;
      }
      catch (Exception e) {
        throw e;
      }
  }
  
    private static ServerSocket createSslServerSocket() {
        try {
            JSSEX509TrustManager trustManager;
            CertVerifier certVerifier;
            JSSEX509KeyManager signingKeyManager, decryptionKeyManager;

            //init jsse context
            SSLContext sslContext = JSSEUtils.getSSLContext();
            
            // Two key managers are used: one for signing and one for decryption. Each chain is
            // [end-entity certificate, CA certificate].
            X509Certificate[] signingChain = new X509Certificate[2];
            signingChain[0] = user.getVerificationCertificate();
            signingChain[1] = user.getCaCertificate();
            
            signingKeyManager = new JSSEX509KeyManager(signingChain,
                                user.getSigningKey());

            X509Certificate[] decryptionChain = new X509Certificate[2];
            decryptionChain[0] = user.getEncryptionCertificate();
            decryptionChain[1] = user.getCaCertificate();
            
            decryptionKeyManager = new JSSEX509KeyManager(decryptionChain,
                                user.getDecryptionKey());

            // The last chain element is the CA certificate, which CertVerifier uses as its root of
            // trust.
            X509Certificate rootCert = signingChain[signingChain.length-1];            
            
            certVerifier = new CertVerifier(rootCert, user.getDirectory(),
                                user.getClientSettings());

            trustManager = new JSSEX509TrustManager(certVerifier);
            
            sslContext.init(new X509KeyManager[]{signingKeyManager,
                                decryptionKeyManager}, new X509TrustManager[]{trustManager},
                                Entrust.getDefaultSecureRandomInstance());

            // A port of 0 lets the system choose a free port, as the plain ServerSocket also does.
            SSLServerSocket sock = (SSLServerSocket)sslContext.getServerSocketFactory().createServerSocket(port);
            // When true, the handshake fails for a client that presents no certificate.
            sock.setNeedClientAuth(clientAuth);
            return sock;
        } catch (Exception e) {
            throw new RuntimeException(
                "Could not initialize SSL server socket: "  + e.getMessage());
        }
    }

  private static void parseLdapUrl(JNDIDirectory m_directory)
  {
    URL ldap;
      if (m_directory == null) return;
      
      // Convert this to a regular URL format for use by the URL constructor
      String httpUrlString = "http" + m_directory.getURL().substring(4);
      try {
        ldap = new URL(httpUrlString);
        HttpServer.ldapPort = Integer.toString(ldap.getPort());
        HttpServer.ldapHost = ldap.getHost();
      } catch (MalformedURLException e) {return;}

  }
  
     // run the garbage collector every gcInterval messages and log memory stats
   private static void collectGarbageIfDue()
   {
    try {
      // An interval of 0 disables collection. Because the count must equal the interval exactly, a
      // negative interval never triggers either. With 200, collection runs on the 200th, 400th,
      // ... call.
      if (gcInterval == 0) return;
      gcCounter++;
      if (gcCounter != gcInterval)
        return;
    }
    catch (RuntimeException e) {
      throw e;
    }
     gcCounter = 0;	 // reset interval count
     System.gc();	 // collect garbage
      // log new memory stats that should result after garbage collection
    try {
      if (threadTrace <= 0) return;
    }
    catch (RuntimeException e) {
      throw e;
    }
     Runtime rt = Runtime.getRuntime();
     // Figures are in KiB: used memory is total minus free, followed by the total in parentheses.
     long totalMem = rt.totalMemory() / 1024;
     log("Memory: " + (rt.totalMemory() - rt.freeMemory()) / 1024 +
         "K (" + totalMem + "K)");
   }
  
}
