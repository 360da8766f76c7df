/*
 * Loads a ProtectedPassword implementation by class name through reflection. It returns a new
 * instance, or null when the class cannot be found, instantiated or accessed, and each such
 * failure goes to the trace log.
 */
package com.solrator.toolkit.keystore;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * <code>ProtectedPasswordUtil</code> loads <code>ProtectedPassword</code>
 * implementations by class name.
 */
public class ProtectedPasswordUtil
{

    private static TraceLog logger = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.keystore", "ProtectedPasswordUtil");

    public static ProtectedPassword loadPassword( String className )
    {
        try
        {
            // Class.forName loads and initializes the class, and newInstance then needs an
            // accessible no-argument constructor. A named class that does not implement
            // ProtectedPassword fails the cast with a ClassCastException, which none of the catch
            // blocks handles, so it reaches the caller.
            Class myClass = Class.forName ( className );
            return (ProtectedPassword)myClass.newInstance();
        }
        catch ( InstantiationException e )
        {
            logger.trace("An InstantiationException was thrown when trying to load the ProtectedPassword: "+e.getMessage() );
            return null;
        }
        catch ( IllegalAccessException e )
        {
            logger.trace("An IllegalAccessException was thrown when trying to load the ProtectedPassword: "+e.getMessage() );
            return null;
        }
        catch ( ClassNotFoundException e )
        {
            logger.trace("An ClassNotFoundException was thrown when trying to load the ProtectedPassword: "+e.getMessage() );
            return null;
        }
    }
}
