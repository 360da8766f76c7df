/*
 * Reports a failure from the native crypto interface. The three-argument constructor also records
 * the numeric system error, mapped to an Error value, and the trimmed error text, and builds both
 * into the message.
 */
package com.solrator.toolkit.exceptions;

import iaik.utils.Util;

public class CapiException extends ExceptionWithInnerException {

    private com.solrator.toolkit.capi.Error systemError;

    private String systemErrorString;

    public CapiException() {
        super(null, null);
    }

    public CapiException(String msg) {
        super(msg, null);
    }

    public CapiException(String msg, Exception e) {
        super(msg, e);
    }

    /**
     * The message is msg, then "0x" with the code as rendered by Util.toString minus any colons,
     * then the trimmed error text. errorString must be non-null because it is trimmed.
     */
    public CapiException(String msg, int errorcode, String errorString) {
        super(msg + ": 0x" + Util.toString(errorcode).replace(":", "") + ": " + errorString.trim(), null);
        systemError = com.solrator.toolkit.capi.Error.intToError(errorcode);
        systemErrorString = errorString.trim();
    }

    /**
     * Null unless the constructor taking an error code was used.
     */
    public com.solrator.toolkit.capi.Error getSystemError() {
        return systemError;
    }

    public String getSystemErrorString() {
        return systemErrorString;
    }
}
