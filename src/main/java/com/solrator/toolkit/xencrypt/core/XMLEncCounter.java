/*
 * Broadcasts transaction events to Observable observers so that they can count them. getInstance
 * lazily creates one shared instance, and trigger marks it changed and passes the transaction code
 * to every registered observer as an Integer.
 */
package com.solrator.toolkit.xencrypt.core;

import java.util.Observable;

/**
 * <p><font size=2>Event trigger that notifies observers of specific
 *    transactions so that they can be counted.
 */
public class XMLEncCounter
extends Observable {

    /**
     * Transaction codes that trigger wraps in an Integer for observers; they number 0 to 15
     * without gaps.
     */
    protected static final int LOGIN                       = 0;
    protected static final int PKCS7_SIGNING               = 1;
    protected static final int PKCS7_VERIFICATION          = 2;
    protected static final int PKCS7_ENCRYPTION            = 3;
    protected static final int PKCS7_DECRYPTION            = 4;
    protected static final int SSL_MUTUAL_AUTHENTICATION   = 5;
    protected static final int SSL_SERVER_AUTHENTICATION   = 6;
    protected static final int UNKNOWN_TRANSACTION         = 7;
    protected static final int XML_SIGNING                 = 8;
    protected static final int XML_VERIFICATION            = 9;
    protected static final int XML_ENCRYPTION              = 10;
    protected static final int XML_DECRYPTION              = 11;
    protected static final int SMIME_SIGNING               = 12;
    protected static final int SMIME_VERIFICATION          = 13;
    protected static final int SMIME_ENCRYPTION            = 14;
    protected static final int SMIME_DECRYPTION            = 15;

    private static XMLEncCounter instance = null;
    
    
    protected XMLEncCounter() {}

    public static XMLEncCounter getInstance() {
        
        // Created on the first getInstance call and returned by every later call.
        if (instance == null) {
            instance = new XMLEncCounter();
        }

        return instance;    
    }

    protected void trigger(int transactionType) {
        
        // notifyObservers only notifies when the changed flag is set, so setChanged must come
        // first; the flag is cleared again after the notification.
        super.setChanged();
        super.notifyObservers(new Integer(transactionType));

    }

}
