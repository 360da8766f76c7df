package com.solrator.toolkit.util;

import java.util.Properties;

/**
 * Toolkit version information.
 */
public final class Version {
     // -----------------------------------------------------------------------
     // Attributes
     // -----------------------------------------------------------------------

     /*
      * Constants representing version information
      */
     public static final double VERSION_NUMBER = new Double(8.1).doubleValue();
     /**
      * Contains the Toolkit version.
      */
     public static final String VERSION;
     /**
      * Contains the product name.
      */
     public static final String PRODUCT_NAME;
     /**
      * Contains the product version.
      */
     public static final String PRODUCT_VERSION;
     /**
      * True iff Java API 1.4 classes are recognized.
      */
     public static final boolean JAVA_14_API_AVAILABLE;
     /**
      * True iff Java API 1.5 classes are recognized.
      */
     public static final boolean JAVA_15_API_AVAILABLE;
     /**
      * True iff Java API 1.7 classes are recognized.
      */
     public static final boolean JAVA_17_API_AVAILABLE;
     /**
      * Contains Java execution environment information.
      */
     public static final String JAVA_ENV_INFO;

     /*
      * Contains various Java properties
      */
     private static final Properties properties;

     // -----------------------------------------------------------------------
     // Static initializer- initialize version constants and Java API availability
     // -----------------------------------------------------------------------
     static {
          // Static finals must be assigned in the initializer before any use, so VERSION is built
          // only after PRODUCT_NAME and PRODUCT_VERSION are set.
          PRODUCT_NAME = new String("Entrust Authority(TM) Security Toolkit for the Java(R) Platform");
          // With VERSION_NUMBER at 8.1, string concatenation gives "8.1.20 FIPS (FIPS Module
          // Version 1.21)", because a double prints as "8.1".
          PRODUCT_VERSION = new String(""+VERSION_NUMBER+".20 FIPS ("+"FIPS Module Version 1.21"+")");
          VERSION = new String(PRODUCT_NAME + " version " + PRODUCT_VERSION);

          // A NoClassDefFoundError raised while this block runs is rethrown with the product name,
          // so a runtime older than 1.5 reports which toolkit needs the newer platform.
          try {
              /* The Java package is at least the 1.4 version */
              JAVA_14_API_AVAILABLE = true;

              /* The Java package is at least the 1.5 version */
              JAVA_15_API_AVAILABLE = true;

                /* Check for the presence of required Java API 1.7 classes */
                boolean availability = true;
                // The 1.7 check probes one class that exists only from Java 7 on, rather than
                // parsing a version string.
                try {
                    Class.forName("javax.crypto.spec.GCMParameterSpec");
                } catch (ClassNotFoundException e) {
                    // A missing class is an expected outcome here, so it only clears the flag and
                    // never fails class loading.
                    availability = false;
                }
                // The flag goes through a local because a blank final can be assigned only once,
                // and the catch path must not assign it a second time.
                JAVA_17_API_AVAILABLE = availability;
          }
          catch (NoClassDefFoundError e) {
              throw (NoClassDefFoundError)
                                     new NoClassDefFoundError(VERSION+" requires J2SE version 5 (1.5) or later").initCause(e);
          }

          // Each value is read once through getSystemProperty, so a value is never null; the
          // getters below rely on that when they call equals("").
          properties = new Properties();
          properties.put("java.vendor", getSystemProperty("java.vendor"));
          properties.put("java.vm.vendor", getSystemProperty("java.vm.vendor"));
          properties.put("java.vm.name", getSystemProperty("java.vm.name"));
          properties.put("java.vm.version", getSystemProperty("java.vm.version"));
          properties.put("os.name", getSystemProperty("os.name"));
          properties.put("os.version", getSystemProperty("os.version"));
          properties.put("os.arch", getSystemProperty("os.arch"));
          properties.put("java.runtime.name", getSystemProperty("java.runtime.name"));
          properties.put("java.runtime.version", getSystemProperty("java.runtime.version"));
          properties.put("java.home", getSystemProperty("java.home"));
          properties.put("java.vm.info", getSystemProperty("java.vm.info"));

          // This must run after properties is filled, since getJavaRuntimeInfo reads from it while
          // the class is still initializing.
          JAVA_ENV_INFO = getJavaRuntimeInfo();
     }

     // ---------------------------------------------------------------------
     // Private methods
     // ---------------------------------------------------------------------

     // Return current value associated with key. Return empty string if error.
     private static String getSystemProperty(String key) {
          // Under a security manager a denied read throws SecurityException; the key is then
          // treated as unset.
          try {
              return System.getProperty(key, "");
          } catch (SecurityException e) {
              return "";
          }
     }

     // ---------------------------------------------------------------------
     // Public class methods
     // ---------------------------------------------------------------------

     /**
      * Returns Toolkit product name and version.
      *
      * @return  <i>product name</i> version <i>product version</i>
      */
     public static String getToolkitInfo() {
          return VERSION;
     }

     /**
      * Returns Java Runtime information.
      *
      * @return  <i>vendor</i> <i>name</i> <i>version</i> (<i>install-dir</i>)
      */
     public static String getJavaRuntimeInfo() {
          // Empty values are left out with no separator. For example, vendor "X", runtime name
          // "R", version "1", home "/j" give "X R 1 (/j)", which keeps a trailing space whenever
          // home is empty.
          StringBuffer result = new StringBuffer();

          if (!(properties.getProperty("java.vendor").equals(""))) {
              result.append(properties.getProperty("java.vendor"));
              result.append(" ");
          }
          if (!(properties.getProperty("java.runtime.name").equals(""))) {
              result.append(properties.getProperty("java.runtime.name"));
              result.append(" ");
          }
          if (!(properties.getProperty("java.runtime.version").equals(""))) {
              result.append(properties.getProperty("java.runtime.version"));
              result.append(" ");
          }
          if (!(properties.getProperty("java.home").equals(""))) {
              result.append("(");
              result.append(properties.getProperty("java.home"));
              result.append(")");
          }

          return result.toString();
     }

     /**
      * Returns Java Virtual Machine information.
      *
      * @return  <i>vendor</i> <i>name</i> <i>version</i> (<i>info</i>)
      */
     public static String getJavaVirtualMachineInfo() {
          // This is built the same way as getJavaRuntimeInfo, with java.vm.info in parentheses.
          StringBuffer result = new StringBuffer();

          if (!(properties.getProperty("java.vm.vendor").equals(""))) {
              result.append(properties.getProperty("java.vm.vendor"));
              result.append(" ");
          }
          if (!(properties.getProperty("java.vm.name").equals(""))) {
              result.append(properties.getProperty("java.vm.name"));
              result.append(" ");
          }
          if (!(properties.getProperty("java.vm.version").equals(""))) {
              result.append(properties.getProperty("java.vm.version"));
              result.append(" ");
          }
          if (!(properties.getProperty("java.vm.info").equals(""))) {
              result.append("(");
              result.append(properties.getProperty("java.vm.info"));
              result.append(")");
          }

          return result.toString();
     }

     /**
      * Returns operating system information.
      *
      * @return  <i>name</i> <i>version</i> (<i>architecture</i>)
      */
     public static String getOperatingSystemInfo() {
          // When os.arch is empty, the result ends with a space after the version.
          StringBuffer result = new StringBuffer();

          if (!(properties.getProperty("os.name").equals(""))) {
              result.append(properties.getProperty("os.name"));
              result.append(" ");
          }
          if (!(properties.getProperty("os.version").equals(""))) {
              result.append(properties.getProperty("os.version"));
              result.append(" ");
          }
          if (!(properties.getProperty("os.arch").equals(""))) {
              result.append("(");
              result.append(properties.getProperty("os.arch"));
              result.append(")");
          }

          return result.toString();
     }

     /**
      * Gathers information about the Toolkit version as reported by
      * {@link #getToolkitInfo getToolkitInfo}, Java Runtime as reported
      * by {@link #getJavaRuntimeInfo getJavaRuntimeInfo},
      * Java Virtual Machine as reported by {@link
      * #getJavaVirtualMachineInfo getJavaVirtualMachineInfo}, and operating
      * system as reported by {@link #getOperatingSystemInfo getOperatingSystemInfo}.
      *
      * @return little report containing the information mentioned above
      */
     public static String getInfo() {
          // The labels are padded to a common width so the four values line up in columns.
          StringBuilder builder = new StringBuilder();
          builder.append("Java Toolkit:         ");
          builder.append(getToolkitInfo()).append("\n");
          builder.append("Java Runtime:         ");
          builder.append(getJavaRuntimeInfo()).append("\n");
          builder.append("Java Virtual Machine: ");
          builder.append(getJavaVirtualMachineInfo()).append("\n");
          builder.append("Operating System:     ");
          builder.append(getOperatingSystemInfo()).append("\n");
          return builder.toString();
     }

     /**
      * This prints the report for use from the command line; print is used because getInfo already
      * ends with a newline.
      */
     public static void main(String[] args) {
        System.out.print(Version.getInfo());
     }
}
