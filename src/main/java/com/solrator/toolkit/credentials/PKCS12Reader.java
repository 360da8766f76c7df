package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credential reader that reads credentials from a PKCS#12 stream.
 */
public class PKCS12Reader extends CredentialReader
{

	public PKCS12Reader(InputStream pkcs12InputStream) throws PKCSParsingException, IOException {
		super();
		// The importer becomes this reader's verifier. Creating it may throw the declared parsing
		// or I/O exceptions, which fail the construction of the reader.
		this.verifier = new Pkcs12CredentialReader(pkcs12InputStream);
	}

	/*-
	 * Announce what type of reader this is:
	 */
	@Override
	public String getType() { return "PKCS12Reader"; }
}
