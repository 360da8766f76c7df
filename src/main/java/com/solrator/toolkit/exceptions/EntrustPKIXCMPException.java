package com.solrator.toolkit.exceptions;

/**
 * Indicates that a PKIX-CMP exchange with the CA (building, protecting, sending or checking a
 * PKIX-CMP message) has failed.
 */
public class EntrustPKIXCMPException extends PKIXException {

    /**
     * Message only. The two-argument constructor keeps an underlying exception as the cause.
     */
    public EntrustPKIXCMPException(String msg) {
        super(msg);
    }

    /**
     * The cause is kept, so getMessageChain() reports it after this exception's own message.
     */
    public EntrustPKIXCMPException(String msg, Exception e) {
        super(msg, e);
    }
}
