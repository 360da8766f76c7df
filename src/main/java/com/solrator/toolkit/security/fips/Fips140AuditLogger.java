package com.solrator.toolkit.security.fips;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs FIPS audit messages. This class should only be used when operating
 * in FIPS 140 mode. Audit logging is disabled by default. Audit logging
 * can be enabled as follows:
 *
 *<pre>
 *  System.setProperty("com.solrator.toolkit.security.fips.Fips140AuditLoggerEnabled","true");
 *</pre>
 */
public class Fips140AuditLogger 
{
    private final static Logger logger = Logger.getLogger("Fips140AuditLogger");
    /**
     * Stays false until initialize runs, so messages logged before then are dropped.
     */
    private static boolean enabled = false;
    
    /**
     * Traces the specified string to the standard out if FIPS audit logging is enabled.
     * @param s the string to trace
     * @param level the level of this log message (e.g. INFO)
     */
    public static void writeFipsAuditLog(String s, Level level)
    {
        if (enabled)
        {
            // No level is set on this logger, so records below the inherited level (INFO by
            // default) are discarded even when enabled.
            logger.log(level, s);
        }
    }
    
    /**
     * Traces the specified string to the standard out if FIPS audit logging is enabled.
     * @param s the string to trace
     */
    public static void writeFipsAuditLog(String s)
    {
        writeFipsAuditLog(s, Level.INFO);
    }
    
    /**
     * Initialize audit logging - determines if logging is enabled.
     */
    public static void initialize()
    {
        // Set default logging handler to write to standard out.
        Handler myHandler = new AuditLogHandler();
        // Each call adds one more handler, and every handler prints each record.
        logger.addHandler(myHandler);
        // Keeps records from also reaching the root logger's console handler.
        logger.setUseParentHandlers(false);
        
        // Check properties to determine if audit logging is enabled.
        String enabledString = System.getProperty("com.solrator.toolkit.security.fips.Fips140AuditLoggerEnabled", "false");
        // A missing property, or any value other than "true" in any letter case, disables logging.
        if (enabledString.equalsIgnoreCase("true"))
        {
            enabled = true;
        }
        else 
        {
            enabled = false;
        }
    }
}
