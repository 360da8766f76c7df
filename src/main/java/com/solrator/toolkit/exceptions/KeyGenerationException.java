/*
 * A KeyException for key generation failures; each constructor passes its message and optional
 * cause straight to the superclass.
 */
package com.solrator.toolkit.exceptions;

import java.security.KeyException;

public class KeyGenerationException extends KeyException {
    
    public KeyGenerationException() {
        super();
    }

    public KeyGenerationException(String msg) {
        super(msg);
    }
    
    public KeyGenerationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
