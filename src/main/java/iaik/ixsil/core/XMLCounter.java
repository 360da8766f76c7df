package iaik.ixsil.core;

import java.util.Observable;

/**
 * This Class enables the observation of some internal crypto Operations.<br>
 * It makes it possible to implement Accounting Mechanisms for example.
 */
public class XMLCounter extends Observable {

  // Internal Static Values

  public static final int LOGIN                   = 0;
  public static final int PKCS7_SIGNING           = 1;
  public static final int PKCS7_VERIFICATION      = 2;
  public static final int PKCS7_ENCRYPTION        = 3;
  public static final int PKCS7_DECRYPTION        = 4;
  public static final int SSL_MUTUAL_AUTHENTICATION = 5;
  public static final int SSL_SERVER_AUTHENTICATION = 6;
  public static final int UNKNOWN_TRANSACTION     = 7;
  public static final int XML_SIGNING             = 8;
  public static final int XML_VERIFICATION        = 9;
  public static final int XML_ENCRYPTION          = 10;
  public static final int XML_DECRYPTION          = 11;
  public static final int SMIME_SIGNING           = 12;
  public static final int SMIME_VERIFICATION      = 13;
  public static final int SMIME_ENCRYPTION        = 14;
  public static final int SMIME_DECRYPTION        = 15;

  /**
   * Created on the first getInstance call, then shared by all later calls.
   */
  private static XMLCounter instance = null;

  /** This Constructor is made for inheritance reasons.  */
  protected XMLCounter() {
    super();
  }

  public static XMLCounter getInstance() {
    if(instance==null)
      instance = new XMLCounter();
    return instance;
  }

  protected void trigger(int p) {
    // Observable only notifies observers while the changed flag is set, and clears it afterwards.
    // The argument is one of the codes above.
    super.setChanged();
    super.notifyObservers(new Integer(p));
  }


 }
