/*
 * Wraps the verifier's credential and substitutes a password taken from a UAL input stream. The
 * constructor extracts the password, closes the stream, and keeps outputPath only when the
 * extracted data needs an update; open() then rebinds the password to that file. writeCredential
 * and prepareCredential forward to the delegate with the extracted password, ignoring the caller's
 * password. Most other calls delegate directly, and wipeSecrets clears the delegate, the base
 * state and the extracted password.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

final class UalCredentials extends CredentialBase {
	private CredentialBase delegate;

	private SecureStringBuffer password;

	private String outputPath;

	UalCredentials(CredentialReader verifier, InputStream input,
			String outputPath) throws UserFatalException, IOException {
		if (verifier == null)
			throw new IllegalArgumentException(
					"The user's credential reader is required (cannot be null)");
		// The credential that does the real work comes from the verifier, not from the stream.
		this.delegate = verifier.getVerifier();

		ExtractedUALData ualData = UALUtil.extractPassword(input);
		this.password = ualData.getPassword();

		// The caller's stream is closed here once the password has been extracted.
		input.close();

		// When no update is required, outputPath stays null and open() writes nothing.
		if (ualData.isUpdateRequired())
			this.outputPath = outputPath;
	}

	@Override
	void open() throws UserFatalException, FileNotFoundException {
		if (this.outputPath != null) {
			UALUtil.bind(this.password, new FileOutputStream(this.outputPath));
		}
	}

	@Override
	void writeCredential(User user, SecureStringBuffer password) throws CertificateException, UserFatalException,
			UserBadPasswordException {
		// The password argument is ignored; the password extracted in the constructor is used
		// instead.
		this.delegate.writeCredential(user, this.password);
	}

	@Override
	CredentialReaderType getKind() {
		return this.delegate.getKind();
	}

	@Override
	User getUser() {
		return this.delegate.getUser();
	}

	@Override
	void prepareCredential(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
		this.delegate.prepareCredential(user, this.password);
	}

	@Override
	CredentialStore getSession() {
		return this.delegate.getSession();
	}

	@Override
	SecureStringBuffer getPassword() {
		return this.delegate.getPassword();
	}

	@Override
	void storePassword(SecureStringBuffer buffer) {
		this.delegate.storePassword(buffer);
	}

	@Override
	void wipeSecrets() {
		try {
			if (this.delegate != null)
				this.delegate.wipeSecrets();
		} catch (IllegalArgumentException e) {
			throw e;
		}
		super.wipeSecrets();
		// The extracted password is wiped last, after the delegate and the base secrets.
		this.password.wipe();
	}

	@Override
	boolean isWrapped() {
		return true;
	}

	/**
	 * Gives callers the inner credential, matching isWrapped returning true.
	 */
	@Override
	CredentialBase asBase() {
		return this.delegate;
	}

	@Override
	final void finish() throws UserKeyManagementException {
		this.delegate.finish();
	}
}
