package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <code>CertStore</code> is a class that stores certificates in encrypted form.
 */
public class CertStore
{

	/**
	 * Names of password-based encryption algorithms, offered as public constants.
	 */
	public static final String ALG_STRING_3DES = "pbeWithSHA1AndDES-EDE3-CBC";
	public static final String ALG_STRING_DES = "pbeWithSHA1AndDES-CBC";
	public static final String ALG_STRING_IDEA = "pbeWithSHA1AndIDEA-CBC";
	public static final String ALG_STRING_CAST = "pbeWithSHA1AndCAST5-CBC";


	/**
	 * Stays null when built with the boolean-only constructor, so store() without arguments then
	 * throws IOException.
	 */
	private String m_filePath = null;
	private boolean m_writeMode = false;
	private SecureStringBuffer m_password = null;
	/**
	 * Maps alias to certificate. Hashtable rejects null keys and values, so a null alias or
	 * certificate throws NullPointerException.
	 */
	private Hashtable m_certificates = new Hashtable();
	/**
	 * Set by any add or delete call. writeCertificates skips writing to a FileOutputStream unless
	 * this is true.
	 */
	private boolean m_modified = false;

	/**
	 * <code>DEBUG</code> debugging switch.
	 */
	public final static boolean DEBUG	= false;

	/**
	 * Creates a new <code>CertStore</code> instance.
	 *
	 * @param path a <code>String</code> value denoting the path to the encrypted certificate
	 *          store file
	 * @param password a <code>SecureStringBuffer</code> value that is used to encrypt and
     *          decrypt the certificates inside the certificate store.
     * @param writeMode a <code>boolean</code> value which denotes if the
     *          certificate store can be written to.
	 * @exception IOException if the file cannot be accessed or contains unexpected data
	 */
	public CertStore ( String path, SecureStringBuffer password, boolean writeMode )
		throws IOException
	{

		// Only the suffix "p12" is accepted. A null path throws NullPointerException here.
		if ( !path.endsWith( "p12" ) )
			throw new IllegalArgumentException( "The path must either point to a *.epf or to a *.p12 file" );

		m_filePath = path;
		m_password = password;
		m_writeMode = writeMode;

		InputStream is = null;

		// A missing or unreadable file is not an error. The store starts empty, and path and
		// password are kept so a later store() can create the file.
		try
		{
			is = new FileInputStream( m_filePath );
		}
		catch ( Exception e )
		{
			return;
		}

		try
		{
			// Decrypts with m_password, so a wrong password or a failed verification surfaces as
			// IOException.
			readCertificates( is );
		}
		catch ( IOException e )
		{
			throw e;
		}
		finally
		{
			// The stream is closed on both success and failure.
			is.close();
		}
	}

	/**
	 * Creates a new <code>CertStore</code> instance.
	 *
	 * @param writeMode a <code>boolean</code> value
	 */
	public CertStore ( boolean writeMode )
	{
		// No path or password is kept, so only store(OutputStream, SecureStringBuffer) can write
		// this store.
		m_writeMode = writeMode;
	}

	public boolean isWriteStore()
	{
		return m_writeMode;
	}

	/**
	 *
	 * @param cert a <code>Certificate</code> value
	 * @param alias a <code>String</code> value
	 */
	public void addCertificate( Certificate cert, String alias )
	{
		try
		{
			// The store is marked modified even when the call ends up changing nothing.
			if ( m_modified == false )
			{
				m_modified = true;
			}
		}
		catch ( IllegalArgumentException e )
		{
			throw e;
		}

		// An existing alias has its certificate replaced.
		m_certificates.put( alias, cert );
	}

	/**
	 * delete a certificate from the store.
	 * @param alias the certificate alias.
	 */
	public void deleteCertificate(String alias)
	{
		try
		{
			if ( m_modified == false )
			{
				m_modified = true;
			}
		}
		catch ( IllegalArgumentException e )
		{
			throw e;
		}
		// Removing an unknown alias is a no-op but still marks the store modified.
		m_certificates.remove(alias);
	}

	/**
	 * delete all certificates from the store.
	 */
	public void deleteAllCertificates()
	{
		try
		{
			if ( m_modified == false )
			{
				m_modified = true;
			}
		}
		catch ( IllegalArgumentException e )
		{
			throw e;
		}
		m_certificates.clear();
	}

	/**
	 *
	 * @param alias a <code>String</code> value to identify the certificate that shall be retrieved
	 * @return a <code>Certificate</code> value
	 */
	public Certificate getCertificate (String alias)
	{
		// Returns null for an unknown alias.
		Certificate cert = (Certificate)m_certificates.get(alias);

		return cert;
	}

	/**
	 * <code>containsAlias</code> returns <code>true</code> if the certificate store
	 * contains the certificate with the given alias.
	 *
	 * @param alias a <code>String</code> value
	 * @return a <code>boolean</code> value
	 * @exception IllegalArgumentException if an error occurs
	 */
	public boolean containsAlias ( String alias )
	{

		try
		{
			if ( m_certificates.containsKey( alias ) )
				return true;
		}
		catch ( IllegalArgumentException e )
		{
			throw e;
		}

		return false;
	}

	public String[] getAliases()
	{
		// Aliases come back in Hashtable order, not insertion order.
		String[] s = new String[m_certificates.size()];
		Enumeration aliases = m_certificates.keys();
		int i=0;
		try
		{
			while ( aliases.hasMoreElements() )
			{
				s[i++] = (String)aliases.nextElement();
			}
		}
		catch ( IllegalArgumentException e )
		{
			throw e;
		}

		return s;
	}

	/**
	 * <code>getAlias</code> retrieves the alias of a specific
	 * certificate.
	 *
	 * @param cert a <code>Certificate</code> value
	 * @return a <code>String</code> value
	 */
	public String getAlias ( Certificate cert )
	{
		Enumeration aliases = m_certificates.keys();
		Enumeration certificates = m_certificates.elements();

		try
		{
			while ( aliases.hasMoreElements() )
			{
				// Keys and elements of the same unmodified Hashtable are enumerated in the same
				// order, so the n-th alias belongs to the n-th certificate. The first equal
				// certificate wins.
				if ( cert.equals( certificates.nextElement() ) )
				{
					return (String)aliases.nextElement();
				}
				else
				{
					aliases.nextElement();
				}
			}
		}
		catch ( IllegalArgumentException e )
		{
			throw e;
		}

		// Returned when no stored certificate equals cert.
		return null;
	}


	/**
	 * <code>store</code> is a method that stores the certificate store to a
	 * file. The certificates are encrypted with the password which must be given in
	 * the constructor.
	 *
	 * @exception IOException if an error occurs
	 */
	public void store ()
		throws IOException
	{
		try
		{
			if ( m_filePath == null )
				throw new IOException( "Outputstream expected." );
		}
		catch ( IOException e )
		{
			throw e;
		}

		OutputStream os = new FileOutputStream( m_filePath );

		// write out the certificates.
		writeCertificates( os, m_password );

		// close output file
		os.close();
	}


	/**
	 * <code>store</code> is a method that stores the certificate store to a
	 * stream. The certificates are encrypted with the supplied password.
	 *
	 * @param o an <code>OutputStream</code> value
	 * @param password a <code>SecureStringBuffer</code> value
     * @exception IOException if an error occurs
	 */
	public void store ( OutputStream o, SecureStringBuffer password )
		throws IOException
	{
		// Uses the password given here, not the one from the constructor.
		writeCertificates( o, password );
	}


	private void writeCertificates ( OutputStream o, SecureStringBuffer password )
		throws IOException
	{
		try
		{
			// The write-mode and modified checks apply only to file streams. Any other stream is
			// always written.
			if ( o instanceof FileOutputStream )
			{
				// we write to a file.
				if ( m_writeMode == true )
				{
					if ( m_modified == true )
					{
						// the cert store has been modified and must be written to disk
					}
					else
					{
						// the cert store has not been modified. Therefore we don't need to write it to disk.
						return;
					}
				}
				else
				{
					// the cert store has been loaded in read mode. Thus it can't be written to disk.
					return;
				}
			}


			// get certificate bags.
			CertificateBag[] certBags = new CertificateBag[m_certificates.size()];
			Enumeration aliases = m_certificates.keys();
			Enumeration certificates = m_certificates.elements();
			int i = 0;
			byte[] localKeyId = { 1 };

			while (aliases.hasMoreElements())
			{
				// Each stored certificate must be an iaik X509Certificate, otherwise
				// ClassCastException. The alias becomes the friendly name, which readCertificates
				// reads back as the key.
				certBags[i] = new CertificateBag((X509Certificate)certificates.nextElement(), // certificate

											(String)aliases.nextElement(), // alias
											(byte[])null);
				i++;
			}

			// put the certificates into a PKCS12 structure and encrypt them
			char[] password_array = null;

			try
			{
				password_array = password.toCharArray();
				// No key bags, so the written structure holds certificates only.
				KeyBag[] keyBags = new KeyBag[]{};

				PKCS12 pkcs12 = new PKCS12( keyBags, certBags );
				pkcs12.encrypt( password_array );

				// write it out
				pkcs12.writeTo( o );
			}
			catch ( Exception e )
			{
				// Any failure becomes an IOException that keeps only the message.
				throw new IOException( "Could not store certificate store: " + e.getMessage());
			}
			finally
			{
				// The password copy is wiped on every path, including failure.
				SecureUtils.wipe ( password_array );
				password_array = null;
			}
		}
		catch ( IOException e )
		{
			throw e;
		}
	}

	private void readCertificates( InputStream is )
		throws IOException
	{
		char[] password_array = null;

		// open the InputStream and parse the keystore content
		PKCS12 pkcs12 = null;

		try
		{
			password_array = m_password.toCharArray();

			pkcs12 = new PKCS12( is );
			pkcs12.decrypt( password_array );
			// Integrity is checked with the same password, and a mismatch is reported with the
			// file path.
			if ( !pkcs12.verify( password_array ) )
				throw new IOException( "Verification of P12 file failed: " + m_filePath );
		}
		catch ( PKCSException e )
		{
			throw new IOException( "Could not read PKCS12 file " + m_filePath + ": " + e.getMessage() );
		}
		finally
		{
			// The password copy is wiped before the bags are read.
			SecureUtils.wipe ( password_array );
			password_array = null;
		}

		// read certificates
		CertificateBag[] certificateBags = pkcs12.getCertificateBags();

		for ( int i = 0; i < certificateBags.length; i++ )
		{
			X509Certificate x509Certificate = certificateBags[i].getCertificate();
    		String alias = certificateBags[i].getFriendlyName();
    		// The friendly name is required because it becomes the Hashtable key.
    		if ( alias == null )
    			throw new IOException( "Error in reading cert store. Certificate has no alias." );

    		// If two bags share a friendly name, the later one replaces the earlier.
    		m_certificates.put( alias, x509Certificate );
    	}
	}


	public int size()
	{
		return m_certificates.size();
	}


}
