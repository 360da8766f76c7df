/*
 * Shared Observable that tells registered observers which kind of security operation just
 * finished, passing one of the integer codes 0 to 15 below as the notification argument. The
 * S/MIME classes call trigger after a successful sign, encrypt or decrypt.
 */
package iaik.smime;

import java.util.Observable;

public class SMIMECounter extends Observable {
	protected static final int LOGIN = 0;

	protected static final int PKCS7_SIGNING = 1;

	protected static final int PKCS7_VERIFICATION = 2;

	protected static final int PKCS7_ENCRYPTION = 3;

	protected static final int PKCS7_DECRYPTION = 4;

	protected static final int SSL_MUTUAL_AUTHENTICATION = 5;

	protected static final int SSL_SERVER_AUTHENTICATION = 6;

	protected static final int UNKNOWN_TRANSACTION = 7;

	protected static final int XML_SIGNING = 8;

	protected static final int XML_VERIFICATION = 9;

	protected static final int XML_ENCRYPTION = 10;

	protected static final int XML_DECRYPTION = 11;

	protected static final int SMIME_SIGNING = 12;

	protected static final int SMIME_VERIFICATION = 13;

	protected static final int SMIME_ENCRYPTION = 14;

	protected static final int SMIME_DECRYPTION = 15;

	private static SMIMECounter instance = null;

	protected SMIMECounter() {
		super();
	}

	/**
	 * Created lazily on the first call; later calls return the same instance.
	 */
	public static SMIMECounter getInstance() {
		if (instance == null) {
			instance = new SMIMECounter();
		}
		return instance;
	}

	protected void trigger(int type) {
		// Observable only notifies after setChanged, so each trigger reaches every registered
		// observer.
		super.setChanged();
		super.notifyObservers(new Integer(type));
	}
}
