/*
 * Opens a password-protected EPF profile through an ApfReader and loads its contents into a new
 * CredentialStore for the user. Both entry points, writeCredential with a password and
 * openWithProtectionKeys with ready keys, follow the same order. They first run readPasswordToken,
 * which parses and CRC-checks the 'Password Token' section and sets the protection fields. They
 * then unlock the reader and run verifySections to fill the store. On a UserFatalException either
 * one calls wipeSecrets, which clears secrets and closes and drops the reader.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class BaseProfileReader extends CredentialBase 
{
	ApfReader reader;
	/**
	 * Protection algorithm code: first read from the token section, then replaced by the reader's
	 * own value once initProtection has run.
	 */
	int protection;
	String macAlgorithm;
	int hashCount;
	/**
	 * Profile format version; a value above 3 is lowered to 3 when the file has no 'Keys' section,
	 * and verifySections uses it to choose how keys and extra entries are read.
	 */
	int profileVersion;


	BaseProfileReader()
	{
		//
	}


	/**
	 * Wraps the stream in an ApfReader at once; dir and baseName are stored as given, and
	 * StreamProfileReader passes null for both when they are not supplied.
	 */
	BaseProfileReader(InputStream is, String dir, String baseName)
	{
		reader    = new ApfReader(is);
		directory = dir;
		this.baseName = baseName;
	}


	/**
	 * Only checks the password against the user's password rules; the profile itself is not
	 * touched here.
	 */
	@Override
	final void prepareCredential(User u, SecureStringBuffer password) throws UserBadPasswordException, CertificateException
	{
		u.getClientSettings().getPasswordRuleTester().validatePassword(password);
	}


	/**
	 * Reads and unlocks the profile with a password after resetting user and store; a password
	 * that fails in all three encodings throws UserBadPasswordException, which is not caught here
	 * and so does not run wipeSecrets.
	 */
	@Override
	void writeCredential(User u, SecureStringBuffer password) throws UserFatalException, UserBadPasswordException
	{
		user = u;
		store = new CredentialStore();
		try
		{
			// token[0] is the salt and token[1] the stored password token; reading them also sets
			// up protection on the reader.
			String[] token = readPasswordToken();
			// try the password in each supported encoding
			reader.deriveKeys(password.toUTF8ByteArray(), token[0]);
			// A match means the derived keys are right; case is ignored. UTF-8, US-ASCII and
			// ISO-8859-1 give the same bytes for a password made only of ASCII characters, but 'é'
			// is two bytes in UTF-8 and one in ISO-8859-1, so a profile made with the latter
			// matches only on the third try.
			if(!reader.getPasswordToken().equalsIgnoreCase(token[1]))
			{
				reader.deriveKeys(password.toUSASCIIByteArray(), token[0]);
				if(!reader.getPasswordToken().equalsIgnoreCase(token[1]))
				{
					reader.deriveKeys(password.toISO88591ByteArray(), token[0]);
					if(!reader.getPasswordToken().equalsIgnoreCase(token[1]))
					{
						throw new UserBadPasswordException("Incorrect Password!");
					}
				}
			}
	
			// Must run before verifySections, which builds a new PasswordHistory from the password
			// field when the file holds none.
			storePassword(password);
			
			verifySections();
		}
		catch(UserFatalException e)
		{
			wipeSecrets(); 
			throw new UserFatalException("An error occured while reading the file-based Entrust Digital Identity (EPF)", e);
		}
	}


	/**
	 * Opens the profile with already derived cipher, MAC and password-token MAC keys instead of a
	 * password, so there is no password check and no storePassword; the salt and token are read
	 * only for the CRC check and protection setup.
	 */
	final void openWithProtectionKeys(User u, byte[] cipherKey, byte[] macKey, byte[] pwTokenMacKey) throws UserFatalException 
	{
		user = u;
		store = new CredentialStore();
		try
		{
			readPasswordToken();
			try 
			{
				// A GeneralSecurityException is rewrapped as UserFatalException so that the outer
				// catch wipes secrets.
				reader.setProtectionKeys(cipherKey, macKey, pwTokenMacKey);
			}
			catch(GeneralSecurityException ge) 
			{
				throw new UserFatalException("Invalid EPF protection keys", ge);
			}
			
			verifySections();
		}
		catch(UserFatalException e)
		{
			wipeSecrets(); 
			throw new UserFatalException("An error occured while reading the file-based Entrust Digital Identity (EPF)", e);
		}
	}


	/**
	 * Nothing to do: all reading is done in writeCredential or openWithProtectionKeys.
	 */
	@Override
	final void finish() throws UserKeyManagementException {;}


	@Override
	CredentialReaderType getKind()
	{
		return CredentialReaderType.STREAM_PROFILE_READER;
	}


	int getProfileVersion()
	{
		return profileVersion;
	}


	@Override
	final void wipeSecrets()
	{
		super.wipeSecrets();
		reader.close();
		reader = null;
	}


	final int getProtection()
	{
		return protection;
	}


	final String getMacAlgorithm()
	{
		return macAlgorithm;
	}


	final int getHashCount()
	{
		return hashCount;
	}

	
	///////////////
	// PRIVATES //
	/////////////
	
	
	private String[] readPasswordToken() throws UserFatalException
	{
		// Reads all seven entries of the 'Password Token' section, checks them against the stored
		// CRC and the version rule, sets up the reader's protection and returns salt and token.
		String section1 = "Password Token";
		String label1 = "SaltValue";
		String label2 = "Token";
		String label3 = "Protection";
		String label4 = "Profile Version";
		String label5 = "MAC Algorithm";
		String label6 = "HashCount";
		String label7 = "CRC";
		
		String salt      = reader.readString(section1, label1, true);
		String token     = reader.readString(section1, label2, true);
		protection = reader.readInt(section1, label3, true);
		profileVersion = reader.readInt(section1, label4, true);
		macAlgorithm = reader.readString(section1, label5, true);
		hashCount = reader.readInt(section1, label6, true);
		
		// The stored CRC is left-padded with zeros to four characters before the case-insensitive
		// compare, so a stored 'a1' is compared as '00a1'.
		String crc = reader.readString(section1, label7, true);
		while(crc.length() < 4) crc = '0' + crc;
		// The CRC covers salt, token, protection, version, MAC algorithm and hash count, so a
		// changed value in any of them fails here.
		String computedCRC = ApfReader.computeCrc(salt, token, protection, profileVersion, macAlgorithm, hashCount);

		if(!crc.equalsIgnoreCase(computedCRC)) throw new UserFatalException("The 'Password Token' section has been tampered");

		// Any version below 3 is rejected before protection is set up.
		if(profileVersion < 3) // only Profiles >= 3 are currently supported
		{
			throw new UserFatalException("Unsupported 'Profile Version'; 3 or greater is supported" + profileVersion);
		}
		
		// A profile of version 4 or higher whose 'Keys' section is missing or empty is handled as
		// version 3, so verifySections reads the 'Digital Signature' and 'User Certificate'
		// sections instead.
		if(profileVersion != 3)
		{
			Vector keysSection = reader.getSection("Keys");
			if(keysSection == null || keysSection.size() == 0)
			{
				// no 'Keys' section: read it as a version 3 profile
				profileVersion = 3;
			}
		}

		try
		{
			reader.initProtection(macAlgorithm, protection, hashCount);
		}
		catch(UserFatalException e)
		{
			throw new UserFatalException("The is an error in the 'Password Token' section", e);
		}

		// getProtection then reports the reader's value, not the raw entry from the file.
		protection = reader.getProtectionAlgorithm();
		
		return new String[] { salt, token };
	}


	/**
	 * Loads the remaining sections in a fixed order: random seed, password history, options, keys,
	 * X.500 name, CA certificate, root CA and, for version 4 and up, intermediate certificates.
	 * Entries read with the flag false may come back null and are reported through UserStatus
	 * codes, not thrown.
	 */
	private void verifySections() throws UserFatalException
	{
		final boolean AVAILABLE = false;
		
		String section1;
		String section2;
		String label1;
		String label2;

		section1 = "Protected";
		label1 = "randomSeed"; // random seed is not used

		reader.readBytes(section1, label1, AVAILABLE);
		
		section1 = "Protected";
		label1 = "pwHistory"; // password history

		boolean available = AVAILABLE;
		// Version 3 passes false here; a null result then adds PASSWORD_HISTORY_NOT_AVAILABLE and
		// a new history built from the password.
		if(profileVersion > 3) available = true;
		byte[] pwHistoryBuffer = reader.readBytes(section1, label1, available);
		
		UserStatus status = user.getStatus();
			
		if(pwHistoryBuffer == null) // missing or empty
		{
			status.addStatus("PASSWORD_HISTORY_NOT_AVAILABLE", "The 'pwHistory' entry in the 'Protected' section in the Entrust file-based Digital Identity store is missing or empty");
			store.setPasswordHistory(new PasswordHistory(password));
		}
		else
		{
			try 
			{
				// A parse failure of any exception type becomes UserFatalException.
				store.setPasswordHistory(new PasswordHistory(pwHistoryBuffer));
			}
			catch(Exception e)
			{
				throw new UserFatalException("The entry 'pwHistory' in section 'Protected' does not contain a properly formatted Password History", e);
			}
		}
		
		section1 = "Options";
		label1 = "Options MAC";
		Vector optionsSection = reader.getSection("Options");
		// The 'Options MAC' entry is kept in the 'Password Token' section, not in 'Options'
		// itself.
		String optionsMAC = reader.readString("Password Token", "Options MAC", AVAILABLE);
		if(optionsSection == null || optionsSection.size() == 0) // missing or empty
		{
			status.addStatus("OPTIONS_NOT_AVAILABLE", "The 'Options' section in the Entrust file-based Digital Identity is missing or empty");
		}
		else if(optionsMAC == null) // MAC entry missing
		{
			status.addStatus("OPTIONS_NOT_AVAILABLE", "The 'Options MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
		}
		else
		{
			// Options are applied only when the MAC computed over 'Options' equals the stored one;
			// on a mismatch only OPTIONS_CHANGED is recorded and the store's options are left as
			// they were.
			byte[] rb = reader.computeSectionMac("Options");
			if(!CryptoUtils.isEqual(rb, Util.toByteArray(optionsMAC)))
			{
				status.addStatus("OPTIONS_CHANGED", "The 'Options' section in the Entrust file-base Digital Identity store has been tampered");
			}
			else
			{
				Options options = store.getOptions();
				Iterator iter = optionsSection.iterator();
				while(iter.hasNext())
				{
					String option = (String)iter.next();
					// Each entry is split at its first '=', so 'a=b=c' gives name 'a' and value
					// 'b=c'.
					int pos = option.indexOf('=');
					String name = option.substring(0, pos);
					String value = option.substring(pos+1);
					options.setOption(name, value);
				}
			}
		}

		// verify keys
		List privateKeys = store.getPrivateKeys();
		// Version 3 keeps the signing key in 'Digital Signature' and further keys in a list
		// checked against 'User Certificate'; later versions load all keys through loadKeys.
		if(profileVersion < 4)
		{
			section1 = "Digital Signature";
			label1 = "Certificate";
			label2 = "Key";
			X509Certificate digSigCert = reader.readCertificate(section1, label1, true);	// read the signature cert

			// read the key associated w/ the signature cert
			EntrustPrivateKey signatureKey = reader.readPrivateKey(section1, label2, digSigCert.getKeyUsageExtension());
			// The signature entry is marked for 'Verification' use, not archived, with version 0.
			CredentialEntry entry = new CredentialEntry(signatureKey, digSigCert);
			KeyAttributes2 ka = entry.getAttributes();
			ka.setUsage("Verification");
			ka.setArchived(Boolean.FALSE);
			ka.setVersion(new Integer(0));
			store.addEntry(entry);

			section1 = "User Certificate";
			label1 = "Certificate";			
			X509Certificate userCert = reader.readCertificate(section1, label1, true);	// read the certificate

			// After loading, the store must hold an entry whose issuer and serial number match the
			// user certificate, or reading fails.
			CredentialStorage.loadPrivateKeys(reader, privateKeys, entry.getIdentifier(), userCert);

			CredentialEntry encEntry = store.findEntry(userCert.getIssuerDN(), userCert.getSerialNumber());
			if(encEntry == null)
			{
				throw new UserFatalException("The 'Private Keys' section does not contain a key that corresponds to the encryption certificate");
			}
		}
		else // version 4 and later
		{
			CredentialStorage.loadKeys(reader, privateKeys);
		}

		section1 = "User X.500 Name";
		label1 = "X500name";
		section2 = "Password Token";

		String x500Name = reader.readString(section1, label1, AVAILABLE);
		// As with the options, the name's MAC is kept in 'Password Token'; a mismatch only records
		// X500NAME_CHANGED, and the name itself is not put into the store here.
		String x500NameMAC = reader.readString(section2, "User X.500 Name MAC", AVAILABLE);
		if(x500Name == null) // missing or empty
		{
			status.addStatus("X500NAME_NOT_AVAILABLE", "The 'User X.500 Name' section in the Entrust file-based Digital Identity store is missing or empty");
		}
		else if(x500NameMAC == null) // MAC entry missing
		{
			status.addStatus("X500NAME_NOT_AVAILABLE", "The 'User X.500 Name MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
		}
		else
		{
			byte[] rb = reader.computeSectionMac(section1);
			if(!CryptoUtils.isEqual(rb, Util.toByteArray(x500NameMAC)))
			{
				status.addStatus("X500NAME_CHANGED", "The 'User X.500 Name' section in the Entrust file-base Digital Identity store has been tampered");
			}
		}


		section1 = "CA Certificates";
		label1 = "Certificate";
	
		// Required entry, decoded as a DER structure whose first component becomes the CA
		// certificate; only that one certificate is added.
		byte[] cb = reader.readBytes(section1, label1, true);
		X509Certificate caCert = new X509Certificate();
		try
		{
			caCert.decode(DerCoder.decode(cb).getComponentAt(0));
		}
		catch(Exception e)
		{
			throw new UserFatalException("The protected entry 'Certificate' in section 'CA Certificates' does not contain properly formatted X.509 Certificates", e);
		}
		store.addCaCertificate(caCert);

		section1 = "ROOT CA";
		label1 = "Certificate";
		
		// Optional; a null result is passed to setRootCertificate unchanged.
		X509Certificate rootCert = reader.readCertificate(section1, label1, AVAILABLE);
        store.setRootCertificate(rootCert);
        
        // Uses the version after any lowering to 3 in readPasswordToken.
        if(profileVersion > 3) {
            List i = CredentialStorage.loadIntermediateCertificates(reader);
            store.setIntermediateCertificates(i);
        }
	}


}
