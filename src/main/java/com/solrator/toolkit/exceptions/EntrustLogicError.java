/*
 * A runtime exception for conditions that are never expected; every constructor starts its message
 * with one fixed prefix.
 */
package com.solrator.toolkit.exceptions;

/**
 * Indicates that a configuration or logic error has been detected.
 */
public class EntrustLogicError extends java.lang.RuntimeException {

    private static final String logicErrorMessage = 
        "LOGIC ERROR: This should never happen; please report this problem to Acme Support (http://support.acme.example)";

    public EntrustLogicError() {
        super(logicErrorMessage);
    }

    public EntrustLogicError(String msg) {
        // A null msg leaves only the prefix. Otherwise msg follows after ": ", so "x" gives the
        // prefix, then ": x".
        super(logicErrorMessage + ((msg != null) ? ": " + msg : ""));
    }
    
    public EntrustLogicError(String msg, Throwable cause) {
        super(logicErrorMessage + ((msg != null) ? ": " + msg : ""), cause);
    }

    public EntrustLogicError(Throwable cause) {
        super(logicErrorMessage, cause);
    }
}
