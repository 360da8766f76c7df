/*
 * Builds a table that maps each CredentialReaderType constant, by its ordinal, to a fixed number
 * from 1 to 15, so code that branches on reader type can use a number that does not depend on the
 * enum's declaration order. Each assignment sits in its own try/catch for NoSuchFieldError, so a
 * constant that is absent at run time leaves its slot at 0 and does not stop the class from
 * initializing.
 */
package com.solrator.toolkit.credentials;

class ReaderTypeOrdinals {
	static final int[] readerTypeOrdinals;

	static {
		// The table is sized to the enum's constant count, so any constant not assigned below
		// keeps the default value 0.
		readerTypeOrdinals = new int[CredentialReaderType.values().length];
		try {
			// For example, the slot at STREAM_PROFILE_READER's ordinal gets 1.
			readerTypeOrdinals[CredentialReaderType.STREAM_PROFILE_READER.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.FILENAME_PROFILE_READER.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.SINGLE_LOGIN_READER_EPF.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.TOKEN_READER.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.TOKEN_CREDENTIAL_CREATOR.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.TOKEN_CREDENTIAL_RECOVERER.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.SINGLE_LOGIN_READER_TOKEN.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CAPI_READER.ordinal()] = 9;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CAPI_CREDENTIAL_CREATOR.ordinal()] = 10;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CAPI_CREDENTIAL_RECOVERER.ordinal()] = 11;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 12;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CREDENTIAL_CREATOR.ordinal()] = 13;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CREDENTIAL_RECOVERER.ordinal()] = 14;
		} catch (NoSuchFieldError ex) {
		}
		try {
			readerTypeOrdinals[CredentialReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 15;
		} catch (NoSuchFieldError ex) {
		}
	}
}
