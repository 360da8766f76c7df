package com.solrator.toolkit.security.fips;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Handler for logging FIPS audit messages. 
 * Outputs audit log records to standard out.
 */
class AuditLogHandler
extends Handler
{
    /**
     * Default constructor.
     */
    AuditLogHandler()
    {
    }

    /**
     * Implements <code>Handler</code> method.
     */
    @Override
    public void publish(LogRecord record)
    {
        // Each record becomes one line of bracketed timestamp, level and module tag, then the
        // message. getMessage gives the raw text, so parameters are not substituted.
        StringBuffer sb = new StringBuffer(1000);

        // Print timestamp.
        sb.append( "[" + formatTimestamp(record.getMillis())+ "]" );

        // Print log level.
        sb.append( "[" + record.getLevel() + "]" );
        
        // Print module tag.
        sb.append( "[FIPS 140-2 Audit]" );

        // Append space
        sb.append( ' ' );

        // Print message.
        sb.append( record.getMessage() );

        // Writes straight to standard out, so flush and close have nothing to do.
        System.out.println(sb.toString());
    }
    
    /**
     * Implements <code>Handler</code> method.
     */
    @Override
    public void flush()
    {
    }
    
    /**
     * Implements <code>Handler</code> method.
     */
    @Override
    public void close()
    throws SecurityException
    {
    }

    private String formatTimestamp( long timestamp )
    {
        // Uses the default locale and time zone.
        return new SimpleDateFormat( "MMM dd,yyyy HH:mm:ss aa" ).format( new Date( timestamp ) );
    }
}
