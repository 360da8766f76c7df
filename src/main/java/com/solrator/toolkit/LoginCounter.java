package com.solrator.toolkit;

import java.util.Observable;

/**
 * A counter and notifier of logins, which will be functional only in login sessions.
 * A non-singleton Observable, it must be singleton to be useful.
 */
public class LoginCounter extends Observable {

    /** The Login transaction. */
    protected static final int LOGIN                          = 0;
    /** The PKCS#7 signing transaction. */
    protected static final int PKCS7_SIGNING                  = 1;
    /** The PKCS#7 verification transaction. */
    protected static final int PKCS7_VERIFICATION             = 2;
    /** The PKCS#7 encryption transacdtion. */
    protected static final int PKCS7_ENCRYPTION               = 3;
    /** The PKCS#7 decryption transaction. */
    protected static final int PKCS7_DECRYPTION               = 4;
    /** The SSL mutual authentication transaction. */
    protected static final int SSL_MUTUAL_AUTHENTICATION      = 5;
    /** The SSL server authentication transaction. */
    protected static final int SSL_SERVER_AUTHENTICATION      = 6;
    /** The unknown transaction. */
    protected static final int UNKNOWN_TRANSACTION            = 7;
    /** The XML signing transaction. ***/
    protected static final int XML_SIGNING                    = 8;
    /** The XML verification transaction.  **/
    protected static final int XML_VERIFICATION               = 9;
    /** The XML encrytion transaction. **/
    protected static final int XML_ENCRYPTION                 = 10;
    /** The XML decryption transaction. **/
    protected static final int XML_DECRYPTION                 = 11;
    /** The S/MIME signing transaction. **/
    protected static final int SMIME_SIGNING                  = 12;
    /** The S/MIME verification transaction. **/
    protected static final int SMIME_VERIFICATION             = 13;
    /** The S/MIME encryption transaction. **/
    protected static final int SMIME_ENCRYPTION               = 14;
    /** The S/MIME decryption transaction. **/
    protected static final int SMIME_DECRYPTION               = 15;

    /** The singleton instance of the observable LoginCounter. */
    private static LoginCounter loginCounterInstance = null;

    /** Default constructor forces obtaining singleton instance. */
    protected LoginCounter() {
    }

    /**
     * Returns the singleton instance of the observable LoginCounter.
     * If one does not exist, it is created.
     * @return The singleton instance of the observable LoginCounter.
     */
    public static LoginCounter getInstance() {
        // create if not existing - non-synchronized - if created near the same time only one will be kept
        if (loginCounterInstance == null) {
            // Without synchronization, two threads can each build an instance; callers that
            // registered observers on the discarded one receive no notifications.
            loginCounterInstance = new LoginCounter();
        }
        // Subclasses are never stored here, so this always returns a plain LoginCounter.
        return loginCounterInstance;
    }

    /** 
     * Updates the Observers to the transaction occurred.
     * @param transaction The transaction that occurred.
     */
    protected void trigger(int transaction) {
        // setChanged is required first; without it notifyObservers sends nothing.
        super.setChanged();
        // Observers receive the transaction code boxed as an Integer, one of the constants above.
        super.notifyObservers(new Integer(transaction));
    }
}
