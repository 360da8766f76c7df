package com.solrator.toolkit.exceptions;

import java.io.IOException;

/**
 * This exception supertype is the one that embodies all cms package level exceptions.
 */
public class PKCS7Exception extends IOException {

    /**
     * The cause is held here because IOException(String) does not record one.
     */
    protected Exception m_exception;

    public PKCS7Exception() {
    }

    public PKCS7Exception(String msg) {
        super(msg);
    }

    public PKCS7Exception(String msg, Exception e) {
        super(msg);
        m_exception = e;
    }
    
    public Exception getInnerException() {
        return m_exception;
    }
    
    /**
     * Overridden so that standard cause chains and getMessageChain() can see m_exception.
     */
    @Override
    public Throwable getCause()
    {
        // Return the exception which caused this exception:
        return m_exception;
    }
}
