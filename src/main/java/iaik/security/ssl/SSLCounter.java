package iaik.security.ssl;

import java.util.Observable;

/**
 * An instance of this observable class monitors the number and type of SSL 
 * transactions.
 */
public class SSLCounter extends Observable {

  // connection modes
  
  /**
   * SSL Login.
   */
  protected static final int LOGIN = 0;
  /**
   * PKCS #7 signing.
   */
  protected static final int PKCS7_SIGNING = 1;
  /**
   * PKCS #7 signature verification.
   */
  protected static final int PKCS7_VERIFICATION = 2;
  /**
   * PKCS #7 encryption.
   */
  protected static final int PKCS7_ENCRYPTION = 3;
  /**
   * PKCS #7 decryption.
   */
  protected static final int PKCS7_DECRYPTION = 4;
  /**
   * SSL client authentication.
   */
  protected static final int SSL_MUTUAL_AUTHENTICATION = 5;
  /**
   * SSL server authentication.
   */
  protected static final int SSL_SERVER_AUTHENTICATION = 6;
  /**
   * unknown transaction.
   */
  protected static final int UNKNOWN_TRANSACTION = 7;
  /**
   * XML signing.
   */
  protected static final int XML_SIGNING = 8;
  /**
   * XML signature verification.
   */
  protected static final int XML_VERIFICATION = 9;
  /**
   * XML encryption.
   */
  protected static final int XML_ENCRYPTION = 10;
  /**
   * XML decryption.
   */
  protected static final int XML_DECRYPTION = 11;
  /**
   * S/MIME signing.
   */
  protected static final int SMIME_SIGNING = 12;
  /**
   * S/MIME signature verification.
   */
  protected static final int SMIME_VERIFICATION = 13;
  /**
   * S/MIME encryption.
   */
  protected static final int SMIME_ENCRYPTION = 14;
  /**
   * S/MIME decryption.
   */
  protected static final int SMIME_DECRYPTION = 15;

  /**
   * Lazily created by getInstance; there is no synchronization, so two threads calling getInstance
   * at once may each build an instance.
   */
  private static SSLCounter instance = null;

//constructor ****************************************************************
  
  /**
   * Creates a new SSLCounter instance. As this is a singleton class,
   * the constructor is protected.
   */
  protected SSLCounter () {
  }
  
// other methods **************************************************************

  /**
   * Return the SSLCounter singleton.
   *
   * @return the SSLCounter singleton.
   */
  public static SSLCounter getInstance () {
    // Only the first call creates the counter; later calls return the same object, so observers
    // added to it see every trigger.
    if (instance == null) {
      instance = new SSLCounter ();
    }
    return instance;
  }
  
  /**
   * Triggers a notification to all registered observers.
   *
   * @param transaction an integer that specifies the transaction type.
   */
  protected void trigger (int transaction) {
    // Observable only notifies when the changed flag is set, and notifyObservers clears it, so
    // every trigger must set it again.
    super.setChanged ();
    // Observers receive the transaction code boxed as an Integer, one of the constants above such
    // as LOGIN (0) or SMIME_DECRYPTION (15).
    super.notifyObservers (new Integer (transaction));
  }

}
