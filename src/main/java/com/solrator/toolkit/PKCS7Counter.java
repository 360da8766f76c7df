package com.solrator.toolkit;

import java.util.Observable;

/**
 * A counter and notifier of PKCS#7/CMS transactions, which will be functional only in login sessions.
 * A non-singleton Observable, it must be singleton to be useful.
 */
public class PKCS7Counter extends Observable {

    /** The Login transaction. */
    protected static final int LOGIN = 0;

    /** The PKCS#7 signing transaction. */
    protected static final int PKCS7_SIGNING = 1;

    /** The PKCS#7 verification transaction. */
    protected static final int PKCS7_VERIFICATION = 2;

    /** The PKCS#7 encryption transaction. */
    protected static final int PKCS7_ENCRYPTION = 3;

    /** The PKCS#7 decryption transaction. */
    protected static final int PKCS7_DECRYPTION = 4;

    /** The SSL mutual authentication transaction. */
    protected static final int SSL_MUTUAL_AUTHENTICATION = 5;

    /** The SSL server authentication transaction. */
    protected static final int SSL_SERVER_AUTHENTICATION = 6;

    /** The unknown transaction. */
    protected static final int UNKNOWN_TRANSACTION = 7;
    
    /** The XML signing transcation. */
    protected static final int XML_SIGNING = 8;
    
    /** The XML verification transaction. */
    protected static final int XML_VERIFICATION = 9;

    /** The XML encryption transaction. */
    protected static final int XML_ENCRYPTION = 10;

    /** The XML decryption transaction. */
    protected static final int XML_DECRYPTION = 11;

    /** The S/MIME signing transaction. **/
    protected static final int SMIME_SIGNING = 12;

    /** The S/MIME verification transaction. **/
    protected static final int SMIME_VERIFICATION = 13;

    /** The S/MIME encryption transaction. **/
    protected static final int SMIME_ENCRYPTION = 14;

    /** The S/MIME decryption transaction. **/
    protected static final int SMIME_DECRYPTION = 15;

    /** The singleton instance of the observable PKCS7Counter. */
    private static PKCS7Counter pkcs7CounterInstance = null;

    /** Default constructor forces obtaining singleton instance. */
    protected PKCS7Counter() {
    }

    /**
     * Returns the singleton instance of the observable PKCS7Counter.
     * If one does not exist, it is created.
     * @return The singleton instance of the observable PKCS7Counter.
     */
    public static PKCS7Counter getInstance() {
        // create if not existing - non-synchronized - if created near the same time only one will be kept
        if (pkcs7CounterInstance == null) {
            // Without synchronization, concurrent first calls can each create an instance, and
            // observers added to a lost instance never hear triggers.
            pkcs7CounterInstance = new PKCS7Counter();
        }
        // The same instance is returned on every call once the field is set.
        return pkcs7CounterInstance;
    }

    /** 
     * Updates the Observers to the PKCS#7 transaction occurred.
     * @param transaction The transaction that occurred.
     */
    protected void trigger(int transaction) {
        // Observable only notifies after setChanged, so this must come before notifyObservers.
        super.setChanged();
        // The argument passed to observers is the transaction code as an Integer.
        super.notifyObservers(new Integer(transaction));
    }
}
