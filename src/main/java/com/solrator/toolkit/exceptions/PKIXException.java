package com.solrator.toolkit.exceptions;

/**
 * This class represents errors arising from converting PKCS#10 to X.509 or visa versa.
 */
public class PKIXException extends ExceptionWithInnerException {

    public PKIXException(String msg) {
        // The cast selects the (String, Throwable) super constructor explicitly with a null cause.
        super(msg, (Exception) null);
    }

    public PKIXException(String msg, Exception e) {
        super(msg, e);
    }
}
