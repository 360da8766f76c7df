package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import java.security.KeyStore;

/**
 * An implementation of {@link KeyStore} that is backed by an {@link EntrustKeyStoreSpi} and the Entrust provider.
 */
public class EntrustKeyStore extends KeyStore
{
	/**
	 * Alias names for the entries held in this key store.
	 */
	public static final String SIGNING_KEY = "signingKey";
	public static final String DECRYPTION_KEY = "decryptionKey";
	public static final String VERIFICATION_CERTIFICATE = "verificationCertificate";
	public static final String ENCRYPTION_CERTIFICATE = "encryptionCertificate";
	public static final String CA_CERTIFICATE = "CA";
	public static final String SUBCA = "SUBCA";
	public static final String ROOT_CA_CERTIFICATE = "ROOTCA";
	public static final String SIGNING_KEY_PAIR_JTK_VERSION_6 = "signing";
	public static final String ENCRYPTION_KEY_PAIR_JTK_VERSION_6 = "encryption";
	
	/**
	 * The same user is passed to the SPI in the constructor.
	 */
	private User user;

	/**
	 * @param user The user associated with this {@link EntrustKeyStore}
	 * @param forSaving Indicates if this {@link EntrustKeyStore} will be used to save entries; passed on to the {@link EntrustKeyStoreSpi}
	 */
	public EntrustKeyStore(User user, boolean forSaving)
	{
		// The SPI receives the same user and forSaving flag, and each store gets its own Entrust
		// provider instance under the type name "EntrustKeyStore".
		super(new EntrustKeyStoreSpi(user, forSaving), new Entrust(), "EntrustKeyStore");
		this.user = user;
	}

	/**
	 * Returns the certificate store associated with this {@link EntrustKeyStore}'s user
	 *
	 * @return a {@link CollectionCS} object containing the user certificate store
	 * @throws UserNotLoggedInException if the user's certificate store cannot be obtained because the user is not logged in
     */
	public CollectionCS getCertStore() throws UserNotLoggedInException {
		// Fetched from the user on every call rather than cached, so it fails with
		// UserNotLoggedInException whenever the user is not logged in at that moment.
		return user.getCertificateStore();
	}

	/**
	 * Returns this {@link EntrustKeyStore}'s user
	 * @return the user associated with this {@link EntrustKeyStore}
     */
	public User getUser() {
		return this.user;
	}



}
