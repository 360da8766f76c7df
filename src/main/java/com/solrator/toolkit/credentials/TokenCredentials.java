/*
 * Loads a digital identity from a PKCS#11 token slot into a fresh CredentialStore. writeCredential
 * runs readToken, which opens and logs into a session and reads text objects, certificates and
 * private keys; then loadApf, which may read an extra APF file; then updateStore, which merges the
 * two key lists. The library connection, session handle and slot stay in fields and are exposed
 * through SessionContext, and a logout listener built from them is registered on the user after
 * success. On a fatal error the session is logged out and closed and secrets are wiped; on a bad
 * password the session is only closed.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

final class TokenCredentials extends CredentialBase implements SessionContext {
	private PKCS11LibraryConnection connection;

	private JNIPKCS11 jniPkcs11;

	/**
	 * Set by readToken from openSession and used afterwards for logout, close and the logout
	 * listener.
	 */
	private long sessionHandle;

	private long slotId;

	/**
	 * Name/value pairs parsed from the token's "Protected" object; an empty map when that object
	 * is absent.
	 */
	private Map protectedEntries;

	/**
	 * Name/value pairs parsed from the "Password Token" object, which must carry "Profile
	 * Version".
	 */
	private Map tokenEntries;

	/**
	 * Normalized by readToken to exactly 1 or 0; only 1 makes loadApf read the APF file.
	 */
	private int hasAuxProf;

	/**
	 * Bytes read from the token's "AuxProtSecret" object; used to switch the session to public
	 * reads and as the APF reader's secret, and wiped by wipeSecrets.
	 */
	private byte[] auxProtSecret;

	/**
	 * First read from the APF "Password Token" section, then replaced by the reader's resolved
	 * protection algorithm.
	 */
	private int protection;

	private String macAlgorithm;

	private int hashCount;

	/**
	 * Becomes true only when user certificates were found through the aux-secret fallback rather
	 * than as private token objects.
	 */
	private boolean publicUserCerts;

	private boolean publicCACerts;

	/**
	 * Entries loaded from the APF file; loadApf always resets it to a list, empty when there is no
	 * file, so updateStore and wipeSecrets can iterate it.
	 */
	private List apfKeyInfo;

	/**
	 * Set by markLoggedOut; its value at registration time is passed to the logout listener.
	 */
	private boolean loggedOut;

	private int profileVersion;

	TokenCredentials(PKCS11LibraryConnection pkcs11LibraryConnection, long slotId) {
		this.connection = pkcs11LibraryConnection;
		this.slotId = slotId;
	}

	/**
	 * Does nothing; all of the reading happens in writeCredential.
	 */
	@Override
	void prepareCredential(User user, SecureStringBuffer secureStringBuffer) {
	}

	/**
	 * The order matters: loadApf depends on hasAuxProf, directory, baseName, auxProtSecret and the
	 * intermediate certificates that readToken sets, and updateStore needs both lists.
	 */
	@Override
	void writeCredential(User user, SecureStringBuffer secureStringBuffer)
			throws UserFatalException, UserBadPasswordException {
		this.user = user;
		this.store = new CredentialStore();
		try {
			List readToken = readToken(user, secureStringBuffer);
			loadApf();
			updateStore(readToken);
		} catch (UserFatalException userFatalException) {
			// Logout and close failures are swallowed so that the secrets are still wiped and the
			// original fatal error is rethrown.
			try {
				TokenSession.logoutSession(this.jniPkcs11, this.sessionHandle,
						this.slotId);
			} catch (Exception logoutException) {
			}
			try {
				this.jniPkcs11.closeSession(this.sessionHandle);
			} catch (Exception closeException) {
			}
			wipeSecrets();
			throw userFatalException;
		} catch (UserBadPasswordException userBadPasswordException) {
			// For a bad password only the session is closed before rethrowing; no logout or wipe
			// happens here.
			try {
				this.jniPkcs11.closeSession(this.sessionHandle);
			} catch (Exception e) {
			}
			throw userBadPasswordException;
		}
		// The listener is registered only after the whole read and merge has succeeded.
		user.addLogoutListener(new SessionLogoutListener(this.connection,
				this.slotId, this.sessionHandle, this.loggedOut));
	}

	@Override
	void wipeSecrets() {
		// Clears the base secrets first, then the aux secret, then disposes each APF entry and
		// removes it, so the list ends up empty; null entries are skipped but still removed.
		super.wipeSecrets();

		SecureUtils.wipe(this.auxProtSecret);
		this.auxProtSecret = null;

		if (this.apfKeyInfo != null) {
			Iterator it = this.apfKeyInfo.iterator();

			while (it.hasNext()) {
				CredentialEntry entry = (CredentialEntry) it.next();
				if (entry != null) {
					entry.dispose();
				}
				it.remove();
			}
		}
	}

	@Override
	CredentialReaderType getKind() {
		return CredentialReaderType.TOKEN_READER;
	}

	@Override
	public PKCS11LibraryConnection getP11LibConn() {
		return this.connection;
	}

	@Override
	public JNIPKCS11 getJNIP11() {
		return this.jniPkcs11;
	}

	@Override
	public long getSessionHandle() {
		return this.sessionHandle;
	}

	@Override
	public long getSlotId() {
		return this.slotId;
	}

	Map getProtectedEntries() {
		return this.protectedEntries;
	}

	Map getTokenEntries() {
		return this.tokenEntries;
	}

	int getHasAuxProf() {
		return this.hasAuxProf;
	}

	byte[] getAuxProtSecret() {
		return this.auxProtSecret;
	}

	int getProtection() {
		return this.protection;
	}

	String getMacAlgorithm() {
		return this.macAlgorithm;
	}

	int getHashCount() {
		return this.hashCount;
	}

	@Override
	public boolean isPublicUserCerts() {
		return this.publicUserCerts;
	}

	@Override
	public boolean isPublicCACerts() {
		return this.publicCACerts;
	}

	@Override
	public List getAPFKeyInfo() {
		return this.apfKeyInfo;
	}

	@Override
	public int getEntrustProfileVersion() {
		return this.profileVersion;
	}

	/**
	 * Only sets the flag; it changes no session state.
	 */
	void markLoggedOut() {
		this.loggedOut = true;
	}

	/**
	 * Builds the list of token key entries and fills the store with the password history, options,
	 * CA certificate, root certificate and intermediate certificates. It also sets the profile
	 * fields used by loadApf. Any failure is turned into a bad-password or fatal exception.
	 */
	private List readToken(User user, SecureStringBuffer password) throws UserFatalException, UserBadPasswordException {
		List entries = new ArrayList();

		TokenSession session = new TokenSession();
		try {
			this.jniPkcs11 = this.connection.getJNIPKCS11();
			this.sessionHandle = this.jniPkcs11.openSession(this.slotId, false);

			// 0x100 is CKF_PROTECTED_AUTHENTICATION_PATH
			boolean protectedAuthPath = this.jniPkcs11.getTokenInfo(this.slotId).isFlagSet(256L);

			// Login comes before session.initialize; a wrong PIN surfaces as an exception whose
			// message the catch block below inspects.
			TokenSession.loginSession(jniPkcs11, sessionHandle, slotId, protectedAuthPath, 1, password);

			session.initialize(this.connection, this.jniPkcs11, this.slotId, this.sessionHandle);

			// The password is stored only after login has succeeded.
			storePassword(password);

			String tokenEntriesString = session.readString(true, "Password Token", true);
			this.tokenEntries = parseEntries(tokenEntriesString, "Password Token");

			// "Profile Version" is mandatory and must parse as an int: "4" gives 4, while a
			// missing value or "abc" is fatal.
			String profileVersionStr = (String) this.tokenEntries.get("Profile Version");
			if (profileVersionStr == null) {
				throw new UserFatalException(
						"The required entry 'Profile Version' in token entry 'Password Token' is missing");
			}
			try {
				this.profileVersion = Integer.parseInt(profileVersionStr);
			} catch (Exception parseException) {
				throw new UserFatalException(
						"The required entry 'Profile Version' in token entry 'Password Token' does not represent an integer");
			}

			boolean protectedRequired = this.profileVersion > 3;
			// protectedRequired is passed as the last flag, so for version 4 and above the object
			// is demanded; for older versions a null result is parsed as an empty string, giving
			// an empty map.
			String protectedEntriesString = session.readString(true, "Protected", protectedRequired);
			this.protectedEntries = parseEntries(protectedEntriesString == null ? "" : protectedEntriesString,
					"Protected");

			String passwordHistoryBase64 = (String) this.protectedEntries
					.get("pwHistory");
			// With no stored history, a new one is seeded from the login password; otherwise the
			// base64 text is decoded, and a bad encoding is fatal.
			if (passwordHistoryBase64 == null) {
				this.store.setPasswordHistory(new PasswordHistory(
						password));
			} else {
				try {
					byte[] ph = Util.Base64Decode(Util
							.toASCIIBytes(passwordHistoryBase64));
					this.store.setPasswordHistory(new PasswordHistory(ph));
				} catch (Exception decodeException) {
					throw new UserFatalException(
							"The required entry 'pwHistory' in token entry 'Protected' does not contain a properly formatted Password History",
							decodeException);
				}
			}

			String optionsEntriesString = session.readString(true, "Options", false);

			// A missing or empty Options object is recorded as a user status rather than treated
			// as an error; otherwise each pair is copied into the store options.
			if ((optionsEntriesString == null) || (optionsEntriesString.length() == 0)) {
				this.user
						.getStatus()
						.addStatus("OPTIONS_NOT_AVAILABLE", "The 'Options' entry in the Acme token-based profile is missing or empty");
			} else {
				Map options = parseEntries(optionsEntriesString, "Options");

				Options storeOptions = this.store.getOptions();
				for (Map.Entry entry : (Set<Map.Entry>) options.entrySet()) {
					storeOptions.setOption((String) entry.getKey(), (String) entry.getValue());
				}
			}

			// Any value other than 1 collapses to 0: null gives 0, 2 gives 0, 1 stays 1.
			Integer indicator = session.readInteger(true, "HasAuxProf", false);
			if (indicator == null) {
				this.hasAuxProf = 0;
			} else {
				this.hasAuxProf = indicator;
				if (this.hasAuxProf != 1) {
					this.hasAuxProf = 0;
				}
			}

			// The three flags below all equal hasAuxProf == 1 and are passed in the same argument
			// position for AuxProtSecret, Entrust Path and Entrust User.
			boolean v4Aux = this.hasAuxProf == 1;
			this.auxProtSecret = session.readBytes(true, "AuxProtSecret", v4Aux);

			boolean legacyAux = this.hasAuxProf == 1;
			this.directory = session.readString(false, "Entrust Path", legacyAux);

			boolean baseAux = this.hasAuxProf == 1;
			this.baseName = session.readString(false, "Entrust User",
					baseAux);

			this.publicUserCerts = false;

			// A token signing certificate is demanded only for profiles below version 4 with no
			// aux secret; for example, version 3 without a secret requires it, and version 4 never
			// does.
			boolean requireCert = (this.auxProtSecret == null) && (this.profileVersion < 4);
			X509Certificate signingCert = session.readCertificate(true, "Signing Certificate", null, true,
							requireCert);
			boolean foundCert = signingCert != null;

			// Fallback: the session switches to the aux secret and the certificate is read again
			// with the first flag false; publicUserCerts records whether that second read
			// succeeded.
			if ((!foundCert) && (this.auxProtSecret != null)) {
				session.useAuxSecret(this.auxProtSecret);

				requireCert = this.profileVersion < 4;
				signingCert = session.readCertificate(false, "Signing Certificate", null, true,
						requireCert);

				foundCert |= signingCert != null;

				this.publicUserCerts = foundCert;
			}

			// Version 3 profiles get fixed attributes (Verification, not historic); version 4
			// profiles read them from the token by entry identifier.
			if (signingCert != null) {
				TokenPrivateKey signingKey = session.readPrivateKey("Signing Key");
				CredentialEntry entry = new CredentialEntry(signingKey, signingCert);
				if (this.profileVersion < 4) {
					KeyAttributes2 attributes = entry.getAttributes();

					attributes.setUsage("Verification");
					attributes.setHistoric(Boolean.FALSE);
				} else {
					entry.setAttributes(session.readKeyAttributes(entry.getIdentifier()));
				}

				entries.add(entry);
			}

			// The user certificate is read as private unless an earlier fallback showed that user
			// certificates are public.
			boolean privateUserCert = !this.publicUserCerts;
			requireCert = this.profileVersion < 4;
			X509Certificate userCert = session.readCertificate(privateUserCert, "User Certificate",
							null, true, requireCert);

			// foundCert accumulates over every certificate read, so once any certificate is found,
			// later fallbacks are skipped; reaching this fallback means the one at the
			// signing-certificate step already called useAuxSecret.
			foundCert |= userCert != null;
			if ((!foundCert) && (this.auxProtSecret != null)) {
				userCert = session
						.readCertificate(false, "User Certificate",
								null, true, false);

				foundCert |= userCert != null;

				this.publicUserCerts = foundCert;
			}

			if (userCert != null) {
				// "Certificate History" names the current key. The first blob whose name matches
				// it, ignoring case, gets the user certificate and is non-historic; currentKeyName
				// is then cleared, so later blobs become historic name-only entries. For example,
				// history "Key2" with keys Key1 and KEY2 makes KEY2 current and Key1 historic.
				String currentKeyName = session.readString(true, "Certificate History", true);

				TokenPrivateKey[] privateKeyBlobs = session.readPrivateKeys("Private Keys", true);
				for (TokenPrivateKey blob : privateKeyBlobs) {
					String keyName = session.readKeyName("Private Keys",
							blob.getObjectHandle());

					CredentialEntry entry;
					Boolean historical;
					if ((currentKeyName != null) && (currentKeyName.equalsIgnoreCase(keyName))) {
						entry = new CredentialEntry(blob,
								userCert);

						historical = Boolean.FALSE;
						currentKeyName = null;
					} else {
						entry = new CredentialEntry(blob,
								keyName);
						historical = Boolean.TRUE;
					}

					if (this.profileVersion < 4) {
						KeyAttributes2 attributes = entry.getAttributes();

						attributes.setUsage("Encryption");
						attributes.setHistoric(historical);
					} else {
						entry.setAttributes(session.readKeyAttributes(entry.getIdentifier()));
					}

					entries.add(entry);
				}

			}

			// Version 4 and above also read an optional "Keys" object; each key's attributes are
			// looked up by its name.
			if (this.profileVersion > 3) {
				TokenPrivateKey[] keys = session.readPrivateKeys("Keys", false);
				if (keys != null) {
					for (TokenPrivateKey key : keys) {
						String keyName = session.readKeyName("Keys", key.getObjectHandle());

						CredentialEntry entry = new CredentialEntry(key, keyName);
						KeyAttributes2 attributes2 = session.readKeyAttributes(keyName);

						entry.setAttributes(attributes2);

						boolean currentKey = attributes2.isCurrent();
						boolean privateKeyCert = !this.publicUserCerts;
						// A key's certificate is demanded only for a current key when a
						// certificate has already been found or there is no aux secret. For
						// example, a current key with nothing found yet and a secret present is
						// read leniently and then retried as public with currentKey as the flag.
						boolean requireKeyCert = currentKey && (foundCert || this.auxProtSecret == null);

						X509Certificate keyCert = session.readCertificate(privateKeyCert, "Certificates", keyName, false, requireKeyCert);
						foundCert |= keyCert != null;
						if ((!foundCert) && (this.auxProtSecret != null)) {

							keyCert = session.readCertificate(false, "Certificates", keyName, false,
											currentKey);

							foundCert |= keyCert != null;

							this.publicUserCerts = foundCert;
						}

						// keyCert may be null here; the entry is still added.
						entry.setCertificate(keyCert);
						entries.add(entry);
					}
				}

			}

			this.publicCACerts = false;

			// The private CA certificate read is demanded only when there is no aux secret.
			boolean explicitlySet = this.auxProtSecret == null;

			X509Certificate caCert = session
					.readCertificate(true, "CA Certificates", null, true,
							explicitlySet);

			if (caCert == null) {
				// When publicUserCerts is true, useAuxSecret was already called in an earlier
				// fallback, so it is not repeated; the public read that follows is always
				// demanded.
				if (!this.publicUserCerts) {
					session.useAuxSecret(this.auxProtSecret);
				}

				this.publicCACerts = true;

				caCert = session.readCertificate(false, "CA Certificates", null, true, true);
			}

			this.store.setCaCertificate(caCert);

			// Root and intermediate certificates come from the same private or public space as the
			// CA certificate and are not demanded.
			X509Certificate rootCert = session
					.readCertificate(!this.publicCACerts, "ROOT CA", null, true, false);
			this.store.setRootCertificate(rootCert);

			List intermediates = session.readCertificates(
					!this.publicCACerts,
					"Intermediate CA Certificates",
					false);

			this.store.setIntermediateCertificates(intermediates);
		} catch (Exception ex) {
			// Only an exception whose message contains CKR_PIN_INCORRECT becomes a bad-password
			// error; every other exception, including the UserFatalExceptions thrown above, is
			// wrapped in a new fatal error.
			String message = ex.getMessage();

			if ((message != null)
					&& (message.indexOf("CKR_PIN_INCORRECT") != -1)) {
				throw new UserBadPasswordException("Incorrect Password!");
			}

			throw new UserFatalException(
					"An error occured while reading from an Acme Digital Identity on a PKCS#11 device",
					ex);
		} finally {
			// The TokenSession helper is closed on every path; the PKCS#11 session handle in
			// sessionHandle is dealt with separately by writeCredential.
			session.close();
		}

		return entries;
	}

	/**
	 * Reads <directory>/<baseName>.apf, for example "id.apf" in the Entrust Path directory; it
	 * returns silently when hasAuxProf is not 1 or the file does not exist.
	 */
	private void loadApf() throws UserFatalException {
		ApfReader reader = null;
		this.apfKeyInfo = new ArrayList();

		if (this.hasAuxProf != 1) {
			return;
		}
		try {
			FileInputStream input;
			try {
				input = new FileInputStream(new File(this.directory,
						this.baseName + ".apf"));
			}
			catch (FileNotFoundException fileNotFoundException) {
				return;
			}
			// The stream is closed as soon as the reader has been built; all later reads go
			// through the reader.
			try {
				reader = new ApfReader(input);
			} finally {
				try {
					input.close();
				} catch (Exception e) {
				}

			}

			this.protection = reader.readInt("Password Token", "Protection", true);
			this.macAlgorithm = reader.readString("Password Token", "MAC Algorithm",
					true);
			this.hashCount = reader.readInt("Password Token", "HashCount", true);

			int profileVersion = reader.readInt("Password Token", "Profile Version", true);
			// Only APF profile versions 3 and 4 are accepted, so 5 is fatal; like every error in
			// this block, it is wrapped again by the outer catch.
			if ((profileVersion != 3) && (profileVersion != 4)) {
				throw new UserFatalException(
						"Unsupported 'Profile Version'; supported - 3 or 4, found - "
								+ profileVersion);
			}
			try {
				reader.initProtection(this.macAlgorithm, this.protection, this.hashCount);
			} catch (UserFatalException exception) {
				throw new UserFatalException(
						"The is an error in the 'Password Token' section",
						exception);
			}
			this.protection = reader.getProtectionAlgorithm();
			// The aux secret read from the token is the secret that unlocks the APF contents.
			reader.setSecret(this.auxProtSecret);
			if (profileVersion < 4) {
				CredentialStorage.loadLegacyKeys(reader, this.apfKeyInfo, null, null);
			} else {
				CredentialStorage.loadKeys(reader, this.apfKeyInfo);
			}

			// APF intermediates are used only for version 4 and only when the token supplied none
			// (null).
			if ((profileVersion > 3) && (this.store.getIntermediateCertificates() == null)) {
				List list = CredentialStorage.loadIntermediateCertificates(
						reader);

				this.store.setIntermediateCertificates(list);
			}
		} catch (Exception ex) {
			throw new UserFatalException(
					"An error occured while reading from an Acme Digital Identity in APF format",
					ex);
		} finally {
			// The reader is closed on every path once it has been built.
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Merges the APF entries with the token entries, matched through indexOf, that is, equals. A
	 * matching token entry replaces its APF entry, takes the APF certificate if it has none, and
	 * is removed from the list so it is not added twice; the remaining token entries are added
	 * last. For example, APF [A, B] and token [B', C] with B' equal to B store A, B', C. The list
	 * passed in is modified.
	 */
	private void updateStore(List list) {
		Iterator it = this.apfKeyInfo.iterator();
		while (it.hasNext()) {
			CredentialEntry entry = (CredentialEntry) it.next();

			int index = list.indexOf(entry);

			if (index == -1) {
				this.store.addEntry(entry);
			} else {
				CredentialEntry tokenEntry = (CredentialEntry) list.get(index);
				list.remove(index);

				if (tokenEntry.getCertificate() == null) {
					tokenEntry.setCertificate(entry.getCertificate());
				}
				this.store.addEntry(tokenEntry);
			}
		}

		it = list.iterator();
		while (it.hasNext()) {
			CredentialEntry tokenEntry = (CredentialEntry) it.next();
			this.store.addEntry(tokenEntry);
		}
	}

	/**
	 * Splits on newlines and cuts each line at its first '=', so values may contain '='. For
	 * example, "a=b=c\nx=1" gives a→"b=c" and x→"1". A repeated name keeps its last value, an
	 * empty string gives an empty map, and any non-empty line without '=' is fatal.
	 */
	private Map parseEntries(String entriesStr, String type)
			throws UserFatalException {
		StringTokenizer tokenizer = new StringTokenizer(entriesStr, "\n");
		Map entries = new HashMap();

		while (tokenizer.hasMoreElements()) {
			String entry = tokenizer.nextToken();
			if ((entry == null) || (entry.length() == 0)) {
				continue;
			}

			int index = entry.indexOf('=');
			if (index == -1)
				throw new UserFatalException(
						"The token entry '"
								+ type
								+ "' must contain a string of entry-value pairs (<entry-name>=<value>\n<entry-name>=<value>)");

			entries.put(entry.substring(0, index), entry.substring(index + 1));
		}

		return entries;
	}

	/**
	 * Does nothing for token credentials.
	 */
	@Override
	void finish() throws UserKeyManagementException {
	}
}
