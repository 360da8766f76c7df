package com.solrator.toolkit.exceptions;

/**
 * This exception means that a certificate designated in the CMS message is not one of the recipients of the CMS
 * message.
 */
public class NotARecipientException extends PKCS7Exception {

    public NotARecipientException() {

    }

    public NotARecipientException(String msg) {
        super(msg);
    }

    public NotARecipientException(String msg, Exception e) {
        super(msg, e);
    }
}
