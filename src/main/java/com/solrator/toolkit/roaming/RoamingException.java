/*
 * Checked exception for roaming setup and configuration errors, carrying a message and an optional
 * underlying exception.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.ExceptionWithInnerException;

public class RoamingException
    extends ExceptionWithInnerException
{
    public RoamingException(String message)
    {
        super(message, null);
    }

    public RoamingException(String message, Exception innerException)
    {
        super(message, innerException);
    }
}
