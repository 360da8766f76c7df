// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.smime;

import java.util.Observable;

/**
 * Counts the S/MIME operations of this package: each trigger hands the observers an Integer with
 * the operation's code (14 encryption, 15 decryption), as iaik.smime.SMIMECounter does for its
 * package.
 */
public class SMIMECounter extends Observable {

  private static SMIMECounter instance;

  protected SMIMECounter() {
  }

  public static synchronized SMIMECounter getInstance() {
    if (instance == null) {
      instance = new SMIMECounter();
    }
    return instance;
  }

  protected void trigger(int type) {
    setChanged();
    notifyObservers(Integer.valueOf(type));
  }
}
