package com.solrator.toolkit.xencrypt.init;

import com.solrator.toolkit.xencrypt.exceptions.XMLEException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEInitException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Initializes the XML encryption library. An instance is created once its settings are loaded:
 * the init properties beside this class (init.properties), and the algorithm properties whose
 * location, relative to this class, the init property <code>location.algorithmsProperties</code>
 * names. The settings are kept for the whole library, so the getters are static; the instance is
 * handed to the Encryptor, Decryptor and decryption transform as the initializer they work with.
 * <p>
 * Both files take one <code>key = value</code> pair per line, split at the first '=', so keys may
 * be algorithm URIs; blank lines and lines starting with '#' are skipped.
 */
public class XMLEInit {

  private static final String INIT_PROPERTIES = "init.properties";

  private static Properties initProperties_ = null;

  private static Properties algorithmProperties_ = null;

  /**
   * Loads the init and algorithm properties and initializes the exception messages for the ISO
   * language and country codes the init properties give (XMLEException.ISOLanguageCode,
   * XMLEException.ISOCountryCode; the JVM default locale if they are missing).
   *
   * @exception XMLEInitException if a settings file cannot be found or read
   */
  public XMLEInit() throws XMLEInitException {
    try {
      // Default-locale messages are set up first, so failures while loading the files already get
      // their texts.
      XMLEException.init(null, null);
      XMLERuntimeException.init(null, null);
    } catch (Exception e) {
      throw new XMLEInitException("XMLEInit.07", e);
    }

    // The file name also serves as the name shown in the not-found message.
    Properties init = load(INIT_PROPERTIES, INIT_PROPERTIES, "XMLEInit.04");
    try {
      String language = init.getProperty("XMLEException.ISOLanguageCode");
      String country = init.getProperty("XMLEException.ISOCountryCode");
      // A missing code leaves the JVM default locale in force.
      XMLEException.init(language, country);
      XMLERuntimeException.init(language, country);
    } catch (Exception e) {
      throw new XMLEInitException("XMLEInit.07", e);
    }

    String location = init.getProperty("location.algorithmsProperties");
    if (location == null) {
      throw new XMLEInitException("XMLEInit.02", new Object[] {"location.algorithmsProperties"});
    }
    // The location is resolved relative to this class's package unless it starts with '/'.
    Properties algorithms = load(location, "location.algorithmsProperties", "XMLEInit.05");

    // Both tables are published together under the class lock the getters also take, so no getter
    // sees one file without the other. If loading fails, earlier settings stay.
    synchronized (XMLEInit.class) {
      initProperties_ = init;
      algorithmProperties_ = algorithms;
    }
  }

  /**
   * @return the value of the init property, or null if there is none
   * @exception XMLEInitException if no XMLEInit has been created yet
   */
  public static synchronized String getInitProperty(String key) throws XMLEInitException {
    // Thrown until the first XMLEInit has been created.
    if (initProperties_ == null) {
      throw new XMLEInitException("XMLEInit.01");
    }
    return initProperties_.getProperty(key);
  }

  /**
   * @return the value of the algorithm property, usually the class implementing the algorithm URI
   *         given as key, or null if there is none
   * @exception XMLEInitException if no XMLEInit has been created yet
   */
  public static synchronized String getAlgorithmProperty(String key) throws XMLEInitException {
    if (algorithmProperties_ == null) {
      throw new XMLEInitException("XMLEInit.01");
    }
    return algorithmProperties_.getProperty(key);
  }

  /**
   * Reads the properties file at the given location relative to this class; key names the
   * location in the messages.
   */
  private static Properties load(String location, String key, String readFailure)
      throws XMLEInitException {
    InputStream in = XMLEInit.class.getResourceAsStream(location);
    if (in == null) {
      throw new XMLEInitException("XMLEInit.03", new Object[] {key});
    }
    Properties properties = new Properties();
    try {
      // Read as ISO-8859-1. Unlike Properties.load, no escapes or continuation lines are
      // processed.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
      try {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          line = line.trim();
          int i = line.indexOf('=');
          if (line.length() == 0 || line.charAt(0) == '#' || i == -1) {
            continue;
          }
          properties.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
      } finally {
        // Closing the reader also closes the resource stream.
        reader.close();
      }
    } catch (Exception e) {
      throw new XMLEInitException(readFailure, e);
    }
    return properties;
  }
}
