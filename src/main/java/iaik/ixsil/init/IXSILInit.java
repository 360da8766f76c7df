package iaik.ixsil.init;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Properties;

/**
 * This class can be used to manage the initialization of the IXSIL library.
 */
public class IXSILInit {

  /** This Properties object contains the IXSIL initialization Properties. */
  protected static Properties initProperties_;

  /** The base URI of the init properties (is needed for transforming relative URIs into absolute ones). */
  protected static URI initPropertiesURI_;

  /** This Properties object contains the supported algorithms. */
  protected static Properties algorithmProperties_;

  /** This Properties object contains the supported KeyProvider implementations. */
  protected static Properties keyManagerProperties_;

  /** The PrintStream for writing debug output. This value is only considered if printDebugLog is true. */
  public static PrintStream debugLog_ = System.err;

  /** Should debug output be printed to the PrintStream defined in debugLog or not. */
  protected static boolean printDebugLog_ = false;

  /**
   * Use this method for initialization if all properties are inside a single properties file.
   *
   * @param initPropertiesLocation the location of the init properties file as an absolute URI or a resource location
   * @throws InitException if there is a problem with loading or parsing the Properties or instantiating the URI resolver
   */
  public static void init(URI initPropertiesLocation)
    throws InitException
  {
    //check which standard iso-8859-1 mechanism is supported
    IXSILConstants.JAVA_ENCODING_ISO88591_ = "UTF8";
    // The encoding name starts as "UTF8" and is replaced by the first ISO-8859-1 alias this JVM
    // accepts; if neither alias is supported, "UTF8" stays in place.
    try  {
      "anything".getBytes("iso_8859-1");
      IXSILConstants.JAVA_ENCODING_ISO88591_ = "iso_8859-1";
    }
    catch (UnsupportedEncodingException e)  {
      try  {
        "anything".getBytes("iso8859-1");
        IXSILConstants.JAVA_ENCODING_ISO88591_ = "iso8859-1";
      }
      catch (UnsupportedEncodingException e1)  {
      }
    }


    //init all error messages
    IXSILException.init(null, null);
    // Both exception classes get default messages before any argument check, so the InitExceptions
    // thrown below already have texts to look up.
    IXSILRuntimeException.init(null, null);

    Utils.checkArgForNull(initPropertiesLocation, "initPropertiesLocation");

    //load the init properties
    InputStream is;
    try
    {
      URL url = null;
      if (initPropertiesLocation.isAbsolute())
      {
        if ("jar".equals(initPropertiesLocation.getScheme()))
        {
          // A jar location becomes a URL built from scheme and path only, and the stored base URI
          // drops authority, query and fragment, so later relative locations resolve against that
          // jar path.
          url = new URL(initPropertiesLocation.getScheme(), null, initPropertiesLocation.getPath());
          //transform to schemes of URLs
          initPropertiesURI_ = new URI(initPropertiesLocation.getScheme(), null, initPropertiesLocation.getPath(), null, null);
        }
        else if ("file".equals(initPropertiesLocation.getScheme()))
        {
          // The unescaped path is used so that escaped characters in a file URI reach the file
          // system as literal characters.
          String filename = initPropertiesLocation.getPathUnescaped();
          url = new URL("file", null, filename);
          initPropertiesURI_ = initPropertiesLocation;
        }
        else
        {
          //transform to scheme to URL
          url = new URL(initPropertiesLocation.toString());
          initPropertiesURI_ = initPropertiesLocation;
        }
      }
      else
      {
        //try loading resources
        url = IXSILInit.class.getClassLoader().getResource(initPropertiesLocation.getPath());
        // When the class loader does not find the resource, the system class loader is tried; if
        // both return null, url.getFile() below throws and the failure surfaces as Init.01.
        if (url == null)
          url = ClassLoader.getSystemResource(initPropertiesLocation.getPath());
        String filename = url.getFile();
        initPropertiesURI_ = new URI(url.getProtocol(), null, filename, null, null);
      }

      is = url.openStream();
      initProperties_ = new Properties();
      // The custom loader replaces the object created just before, so only the parsed result is
      // kept.
      initProperties_ = loadProperties(is);
    }
    catch (Exception e)
    {
      throw new InitException("Init.01", e);
    }

    //set default language/country
    try
    {
      // Language and country are read only after the init properties are loaded; either may be
      // null when the key is absent.
      String isoLangCode = getInitProperty("IXSILException.ISOLanguageCode");
      String isoCountryCode = getInitProperty("IXSILException.ISOCountryCode");
      IXSILException.init(isoLangCode, isoCountryCode);
      IXSILRuntimeException.init(isoLangCode, isoCountryCode);
    }
    catch (Exception e)
    {
      throw new InitException("Init.04", e);
    }

    //load the algorithm initproperties
    URI algProps = null;
    URI initPropertiesRelURI = null;
    URI absoluteInitPropertiesURI = null;
    try
    {
      algProps = new URI(getInitProperty("location.algorithmsProperties"));
      // Backslashes in a file base are turned into slashes so that relative property locations
      // resolve under Windows paths as well.
      initPropertiesRelURI = normalizeFileURI(initPropertiesURI_);
      // The algorithm properties location may be relative; it is resolved against the location of
      // the init properties file.
      absoluteInitPropertiesURI = URI.absolutizeURI(initPropertiesRelURI, algProps);
      URL url = null;
      if ("jar".equals(absoluteInitPropertiesURI.getScheme()))
      {
        url = new URL(absoluteInitPropertiesURI.getScheme(), null, absoluteInitPropertiesURI.getPath());
      }
      else if ("file".equals(absoluteInitPropertiesURI.getScheme()))
      {
        String filename = absoluteInitPropertiesURI.getPathUnescaped();
        url = new URL("file", null, filename);
      }
      else
      {
        url = new URL(absoluteInitPropertiesURI.toString());
      }
      is = url.openStream();
      algorithmProperties_ = new Properties();
      algorithmProperties_ = loadProperties(is);
    }
    catch (Exception e)
    {
      throw new InitException("Init.02", e);
    }

    //load keymanager initproperties
    try
    {
      URI keyManagerProperties = new URI(getInitProperty("location.keyManagerProperties"));
      // The key manager location is resolved against the same normalized base that was computed
      // for the algorithm properties.
      absoluteInitPropertiesURI = URI.absolutizeURI(initPropertiesRelURI, keyManagerProperties);
      URL url = null;
      if ("jar".equals(absoluteInitPropertiesURI.getScheme()))
      {
        url = new URL(absoluteInitPropertiesURI.getScheme(), null, absoluteInitPropertiesURI.getPath());
      }
      else if ("file".equals(absoluteInitPropertiesURI.getScheme()))
      {
        String filename = absoluteInitPropertiesURI.getPathUnescaped();
        url = new URL("file", null, filename);
      }
      else
      {
        url = new URL(absoluteInitPropertiesURI.toString());
      }
      is = url.openStream();
      keyManagerProperties_ = new Properties();
      keyManagerProperties_ = loadProperties(is);
    }
    catch (Exception e)
    {
      throw new InitException("Init.03", e);
    }
  }

  /**
   * Use this method for initialization if the properties are not in files.
   * Note: the property "location.initProperties" must be an absolute URI.
   * Relative URIs cannot be resolved for this case.
   *
   * @param initProperties a not-null properties object whose property "location.initProperties" must be an absolute URI
   * @param algorithmProperties a not-null properties object containing the supported algorithms
   * @param keyManagerProperties a not-null properties object containing the supported KeyProviders
   * @throws InitException if there is a problem with the given Properties
   */
  public static void init(Properties initProperties, Properties algorithmProperties, Properties keyManagerProperties)
    throws InitException
  {
    //init all error messages
    IXSILException.init(null, null);
    IXSILRuntimeException.init(null, null);

    Utils.checkArgForNull(initProperties, "initProperties");
    Utils.checkArgForNull(algorithmProperties, "algorithmProperties");
    // The init properties must name their own absolute location, since no file base exists here
    // for resolving relative URIs; a missing value gives Init.05, a malformed one Init.06 and a
    // relative one Init.07.
    Utils.checkArgForNull(keyManagerProperties, "Properties");

    //check if property "location.initProperties" is an absolute URI
    String location = initProperties.getProperty("location.initProperties");
    if (location == null)
      throw new InitException("Init.05");
    try
    {
      initPropertiesURI_ = new URI(location);
    }
    catch (URIException e)
    {
      throw new InitException("Init.06", e);
    }
    if (!initPropertiesURI_.isAbsolute())
      throw new InitException("Init.07");

    //init properties
    IXSILInit.initProperties_ = initProperties;

    //set default language/country
    try
    {
      String isoLangCode = getInitProperty("IXSILException.ISOLanguageCode");
      String isoCountryCode = getInitProperty("IXSILException.ISOCountryCode");
      IXSILException.init(isoLangCode, isoCountryCode);
      IXSILRuntimeException.init(isoLangCode, isoCountryCode);
    }
    catch (Exception e)
    {
      throw new InitException("Init.04", e);
    }

    algorithmProperties_ = algorithmProperties;
    keyManagerProperties_ = keyManagerProperties;
  }

  /**
   * Get the URI of the init properties, as determined by the last init call.
   *
   * @return the URI of the init properties, or null if no init method was called
   */
  public static URI getInitPropertiesURI()
  {
    return initPropertiesURI_;
  }

  /**
   * Get a property defined in the algorithm properties file.
   *
   * @param propertyKey the key for the property to get
   * @return the value to the property key
   */
  public static String getAlgorithmProperty(String propertyKey){
    // Every getter throws IXSILRuntime.04 when no init method has stored the matching properties.
    if (algorithmProperties_ == null)
      throw new IXSILRuntimeException("IXSILRuntime.04");
    return algorithmProperties_.getProperty(propertyKey);
  }

  public static void setAlgorithmProperty(String key, String value)
  {
    setProperty(algorithmProperties_, key, value);
  }

  /**
   * Get a property defined in the KeyManager properties file.
   *
   * @param propertyKey the key for the property to get
   * @return the value to the property key
   */
  public static String getKeyManagerProperty(String propertyKey){
    if (keyManagerProperties_ == null)
      throw new IXSILRuntimeException("IXSILRuntime.04");
    return keyManagerProperties_.getProperty(propertyKey);
  }

  public static void setKeyManagerProperty(String key, String value)
  {
    setProperty(keyManagerProperties_, key, value);
  }

  /**
   * Get a property which was defined in the init properties file.
   *
   * @param propertyKey the key for the property to get
   * @return the value to the property key
   */
  public static String getInitProperty(String propertyKey){
    if (initProperties_ == null)
      throw new IXSILRuntimeException("IXSILRuntime.04");
    return initProperties_.getProperty(propertyKey);
  }


  /**
   * Sets a iXSIL initialization property.
   *
   * @param name the name of the property
   * @param value the value of the property
   */
  public static void setInitProperty(String name, String value)
  {
    setProperty(initProperties_, name, value);
  }

  protected static void setProperty(Properties properties, String name, String value)
  {
    Utils.checkArgForNull(name, "name");
    Utils.checkArgForNull(value, "value");
    // Setting a property before init throws IXSILRuntime.100 instead of creating a new Properties
    // object.
    if (properties == null)
      throw new IXSILRuntimeException("IXSILRuntime.100");
    properties.setProperty(name, value);
  }

  /**
   * Returns the PrintStream for the debug logger.
   *
   * @return the PrintStream for writing debug logs
   */
  public static PrintStream getDebugLogPrintStream()
  {
    return debugLog_;
  }

  /**
   * Sets the PrintStream used for debug logging.
   *
   * @param debugLog the PrintStream used for debug logging
   */
  public static void setDebugLogPrintStream(PrintStream debugLog)
  {
    Utils.checkArgForNull(debugLog, "debugLog");
    debugLog_ = debugLog;
  }

  /**
   * Is a debug log written (default is false).
   *
   * @return true if a debug log is written, otherwise false
   */
  public static boolean getPrintDebugLog()
  {
    return printDebugLog_;
  }

  /**
   * Should a debug log be written.
   *
   * @param printDebugLog flag indicating if a debug log should be written or not
   */
  public static void setPrintDebugLog(boolean printDebugLog)
  {
    printDebugLog_ = printDebugLog;
  }

  /**
   * Helper method for loading Properties from InputStream.
   *
   * @param is the InputStream to load the Properties from
   * @return the loaded Properties
   * @throws InitException if some error occurs during loading
   */
  private static Properties loadProperties(InputStream is)
        throws InitException
  {
    try
    {
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = br.readLine();
      int i;
      Properties props = new Properties();

      while (line != null)
      {
        // Blank lines and lines whose first non-blank character is '#' are skipped.
        if (line.trim().length() != 0 && line.trim().charAt(0) != '#')
        {
          //remove all backslashes
          i = line.indexOf('\\');
          while (i != -1)
          {
            String str1 = line.substring(0, i);
            String str2 = line.substring(i + 1, line.length());
            line = str1 + str2;
            i = line.indexOf('\\');
          }
          // Only '=' separates key from value, splitting at the first one, and both sides are
          // trimmed; lines without '=' are ignored and a repeated key keeps its last value.
          i = line.indexOf('=');
          if (i != -1)
          {
            String key = line.substring(0, i).trim();
            String value = line.substring(i + 1, line.length()).trim();
            props.put(key, value);
          }
        }
        line = br.readLine();
      }
      return props;
    }
    catch (Exception e)
    {
      throw new InitException("Init.100", e);
    }
  }

  /**
   * Returns the Class object for a given class name (Reflection).
   *
   * @param className the fully qualified name of the Class
   * @return Class the Class associated with the given name
   * @throws ClassNotFoundException if the Class cannot be found for the given name
   */
  public static synchronized Class forName(String className) throws ClassNotFoundException
  {
    // Synchronized, so reflective class lookups through this method run one at a time.
    return Class.forName(className);
  }

  /**
   * Helper method for Windows filenames.
   * Replaces "\" by "/" in the path of a file URI.
   *
   * @param u the URI to adjust
   * @return the adjusted URI
   */
  private static URI normalizeFileURI(URI u) throws URIException
  {
    URI returnURI = u;
    if ("file".equals(u.getScheme()))
      returnURI = new URI(u.getScheme(), null, u.getPathUnescaped().replace('\\', '/'), null, null);
    return returnURI;
  }

}
