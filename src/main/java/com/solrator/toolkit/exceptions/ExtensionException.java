package com.solrator.toolkit.exceptions;

/**
 * This exception means that a key's extensions prohibit the specified operation.
 */
public class ExtensionException extends CertificationException {

    /**
     * Uses CertificationException's default message, not an extension-specific one.
     */
    public ExtensionException() {

    }

    public ExtensionException(String msg) {
        super(msg);
    }

    public ExtensionException(String msg, Exception e) {
        super(msg, e);
    }
}
