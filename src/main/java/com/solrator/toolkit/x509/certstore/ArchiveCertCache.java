package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class holds and manages a cache of archived certificates. When created
 * from a stream, the constructor will decrypt the cache entries. The in-memory
 * cache is organized based on the subject name used to index entries.
 * <br>
 * The cache is a simple certificate store that can retrieve and add
 * certificates to the cache. Multiple certificates can be stored for a given
 * Distinguished name.
 */
public class ArchiveCertCache extends CertificateStore
{
	/**
	 * Instance variable. The cache of certificates organized by name. This
	 * variable is a linked list structure.
	 */
	private ArchiveCertNode entries = null;

	/**
	 * Instance variable. The key used for encrypting and decrypting certificates in
	 * the persistent cache.
	 */
	private SecretKey cacheKey = null;

	/**
	 * Instance variable. The IV used for encrypting and decrypting certificates
	 * in the persistent cache.
	 */
	private AlgorithmParameterSpec cacheIv = null;

	/**
	 * A static constant representing the size of the key used for encrypting
	 * the persistent cache, in bits.
	 */
	private static final int KEY_BITS = 128;

	/**
	 * The hash iteration count for converting the passphrase to encryption key
	 * This count actually has to match what the cache file was generated with.
	 */
	private static final int HASH_ITERATIONS = 100;
		
	/**
	 * Static constant used as base key for cache encryption.
	 */
	private static final String PASSPHRASE = "Jane Roe and John Doe";

	/**
	 * Flags used by the write method to indicate what certs to put in the
	 * cache.
	 */
	public static int USER_CERT_ONLY = 1; // do not write CA certs
	public static int CROSS_CERT_ONLY = 2; // only write CA certs
	public static int USER_AND_CROSS_CERT = 3; // write both user and CA certs

	/**
	 * The constructor that creates an empty cache. Entries can be added
	 * with the addCertificate or addCertificates method.
	 */
	public ArchiveCertCache()
	{
		initCipher();
	}

	/**
	 * This constructor allows the caller to pass in an input stream that is read
	 * and decrypted into the in-memory cache. Entries are stored by their name field.
	 * Entries are kept in a linked list with no ordering.
	 * <br>
	 * The passed in stream is assumed to be a protected archive cache in PEM format.
	 * No other format is accepted.
	 *
	 * @param 	cacheStream The stream containing the cache data
	 *
	 * @exception	UserFatalException If the cache stream could not be read.
	 */
	public ArchiveCertCache(InputStream cacheStream)
		throws UserFatalException
	{
		initCipher();

		// The whole stream is parsed as an ini file before any entry is decrypted.
		IniFile iniCache = new IniFile(cacheStream);

		// parse in the cache
		try {
			loadCache(iniCache);
		} catch (UserFatalException e) {
			throw e;
		}
	}

	/**
	 * Search the store for certificates with a matching name.
	 *
	 * @param	name The distinguished name to be located
	 *
	 * @return	A set of all certs stored for that name, or null if no entry matches.
	 */
	public CertificateSet findCerts(Principal name)
	{
		try
		{
			ArchiveCertNode currEntry = entries;

			// search cache looking for an entry with the given name.
			while (currEntry != null)
			{
				// get the subject name from the current cert
				Name testName = currEntry.getName();
				// compare the two names to see if they match.
				try
				{
					// Only the first matching node is returned. Nodes with the same name that
					// loadCache appended later are never reached.
					if (testName.equals(name))
					{
						// found a match. Return the certs of this entry
						X509Certificate matchCerts[] = currEntry.getCerts();
						return(new CertificateSet(matchCerts));
					} // if (testName.equals(name))
					currEntry = currEntry.next();
				} catch (IllegalArgumentException iae)
				{
					throw(iae);
				}
			} // while (currEntry != null)
		} catch (IllegalArgumentException e)
		{
			throw(e);
		}

		// could not find the right cert.
		return(null);
	}

	/**
	 * This routine adds a single cert to the cache. The cert is simply added in.
	 * There is a check on the certificate to ensure that it is not already
	 * in the cache. If it is, then this method does not add it in.
	 *
	 * @param	certificate The certificate to be added
	 */
	public void addCertificate(X509Certificate certificate)
	{
		// get the subject DN from the incoming cert
		Name subject = certificate.getSubjectDN();

		// default is to create a new entry
		boolean newEntry = true;

		// save the last node in case we need to add a new one
		ArchiveCertNode lastNode = null, currNode = entries;

		while (currNode != null)
		{
			// get the subject name of cert
			Name currArchiveName = currNode.getName();
			try
			{
				// Subject names are unique among the nodes created here, and a match extends that
				// node's array in place.
				if (currArchiveName.equals(subject))
				{
					// found the right place to add the cert

					// no new entry is needed
					newEntry = false;

					X509Certificate currCerts[] = currNode.getCerts();
					
					// check contents to be sure we don't already have this cert
					boolean foundCert = false;
					for (int i=0; i<currCerts.length; i++)
					{
						// A certificate equal to one already stored is ignored. Because newEntry
						// is already false, no node is added either.
						if (currCerts[i].equals(certificate))
						{
							// the new cert matches an existing cert
							foundCert = true;
							break;
						}
					}
					if (foundCert == true)
					{
						break; // from the while loop
					}
					
					// cert not in store so copy in the current certs to
					// an array one larger
					X509Certificate newCerts[] = new X509Certificate[currCerts.length + 1];
					System.arraycopy(currCerts, 0, newCerts, 0, currCerts.length);
					// add in the new cert and store the new array
					newCerts[newCerts.length - 1] = certificate;
					currNode.setCerts(newCerts);
					break; // from the while loop
				} // if (currArchiveName.equals(subject))
				
				// keep looking
				lastNode = currNode;
				currNode = currNode.next();
			} // while(currNode)
			catch (IllegalArgumentException e)
			{
				throw(e);
			}
		}
	
		// should we add a new entry
		if (newEntry)
		{
			X509Certificate newCerts[] = new X509Certificate[1];
			newCerts[0] = certificate;
			// This point is reached only when no node matched, so lastNode is the tail, or null
			// for an empty list.
			ArchiveCertNode newNode = new ArchiveCertNode(this, subject, newCerts);

			try
			{
				if (lastNode == null)
				{
					// this will be the first node in the linked list
					entries = newNode;
				} else
				{
					// set the next pointer of the last node to the new node.
					lastNode.setSuccessor(newNode);
				}
			} catch (IllegalArgumentException e)
			{
				throw(e);
			}
		}

	}

	/**
	 * This routine adds an array of certificates to the cache.
	 *
	 * @param	certificates The X509Certificates[] array of certs to be added.
	 */
	public void addCertificates(X509Certificate[] certificates)
	{
		try
		{
			for (int i=0; i<certificates.length; i++)
			{
				addCertificate(certificates[i]);
			}
		} catch (IllegalArgumentException e)
		{
			throw(e);
		}
	}

	/**
	 * This method adds the certificates of the global memory cache to this cache.
	 */
	public void addMemoryCache()
	{
		CertificateGraph certGraph = CertificateGraph.Graph(); // get the graph structure
		X509Certificate certs[] = certGraph.getCertificates();
		// Certificates already held here are filtered out by addCertificate.
		addCertificates(certs);
	}

	/**
	 * This method adds the entries of this cache to the global memory cache.
	 */
	public void initMemoryCache()
	{
		CertificateGraph certGraph = CertificateGraph.Graph(); // get the graph structure
		ArchiveCertNode currNode = entries;
		// add each cert of each node to the graph.
		while (currNode != null)
		{
			X509Certificate certs[] = currNode.getCerts();
			try
			{
				for (int i=0; i<certs.length; i++)
				{
					// Every certificate of every node goes into the shared graph, including any
					// that cleanup has not yet removed.
					certGraph.addCertificate(certs[i]);
				}
			} catch (IllegalArgumentException e)
			{
				throw(e);
			}
			currNode = currNode.next();
		}
	}

	/**
	 * This routine will remove expired certs from the in-memory list.
	 * If an entire entry becomes empty after the removal of the cert(s), the entry
	 * is dropped from the cache.
	 */
	public void cleanup()
	{
		ArchiveCertNode currNode = entries, lastNode = null;

		// get the current date
		Date nowDate = new Date();
		while (currNode != null)
		{
			// get the certs for this node
			X509Certificate certs[] = currNode.getCerts();
			// the new array
			Vector newCerts = new Vector();
			// check each entry
			for (int i=0; i<certs.length; i++)
			{
				// get the end date for this cert
				Date certDate = certs[i].getNotAfter();

				// test to see if now is before the end date
				try
				{
					// A certificate is kept only while now is strictly before notAfter. At or
					// after that instant it is dropped.
					if (nowDate.before(certDate))
					{
						// date is not expired so copy it.
						newCerts.addElement(certs[i]);
					} // if (nowDate.before(certDate))
					
				} catch (IllegalArgumentException e)
				{
					throw(e);
				}

			}
			// if all the certs expired, drop the node
			try
			{			
				if (newCerts.size() == 0)
				{
					// lastNode is left unchanged when a node is removed, so a following empty node
					// is unlinked from the correct predecessor.
					if (lastNode == null)
					{
						// first node so remember the next as the new entries
						entries = currNode.next();
						currNode = currNode.next();
					} else
					{
						lastNode.setSuccessor(currNode.next());
						currNode = currNode.next(); // move to next node
					}
					// This skips the lastNode update, which must not point at the removed node.
					continue; // and loop back to check next node
				} // if (newCerts.size() == 0)
				// make sure some certs were actually removed
				if (newCerts.size() != certs.length)
				{
					// copy the non-expired certs to the certs array for the node
					X509Certificate newResizedCerts[] = new X509Certificate[newCerts.size()];
					for (int i=0; i<newResizedCerts.length; i++)
					{
						newResizedCerts[i] = (X509Certificate)newCerts.elementAt(i);
					}
					// replace the certs array with the new expurgated array
					currNode.setCerts(newResizedCerts);
				} // if (newCerts.size() != certs.length)
			} catch (IllegalArgumentException e)
			{
				throw (e);
			}
			lastNode = currNode;
			currNode = currNode.next(); // move to next node and check this next one
		}
	}

	/**
	 * This routine writes the cache out to an outputstream.
	 *
	 * @param	stream The stream to write the PEM to.
	 * @param	flag Indicates which certs are written to the cache.
	 *
	 * @exception	UserFatalException If some exception occurs during writing the cache.
	 */
	public void write(OutputStream stream, int flag)
		throws UserFatalException, IllegalArgumentException
	{
		// check the validity of the flag. Must be USER, CROSS or both
		if ((flag != CROSS_CERT_ONLY) && (flag != USER_CERT_ONLY)
			&& (flag != USER_AND_CROSS_CERT))
		{
			throw new IllegalArgumentException("Invalid write mode specified");
		}

		ArchiveCertNode currEntry = entries;
		// create an ini file object to manage the writing
		IniFile cacheFile = new IniFile();

		while (currEntry != null)
		{
			Name entryName = currEntry.getName();
			X509Certificate certArray[] = currEntry.getCerts();

			// Section names are written in lower case. loadCache passes that same lower-case
			// section name back to unprotectEntry, so the name check still matches it.
			String entryNameStr = entryName.toString().toLowerCase();

			// store each cert in the array
			for (int i=0; i<certArray.length; i++)
			{
				if (flag == USER_CERT_ONLY)
				{
					if (isUserCert(certArray[i]) == false)
					{
						continue; // skip cert since writing user certs only and this is a CA cert
					}
				}
				if (flag == CROSS_CERT_ONLY)
				{
					if (isCaCert(certArray[i]) == false)
					{
						continue; // skip cert since writing CA certs only and this is a user cert
					}
				}

				// make a simple predictable name (eg. Certificate00, Certificate01
				// Certificate02)
				String caNumStr = Integer.toString(i);
				// Indices are padded to two digits, so 7 becomes "Certificate07" while 12 stays
				// "Certificate12". The number is the position in the node's array, so certificates
				// skipped by the flag leave gaps in the numbering.
				if (caNumStr.length() == 1)
				{
					caNumStr = "0" + caNumStr;
				}
				String subValueName = "Certificate" + caNumStr;
				// Base64 out the certificate and protect it
				String certProtectedStr = protectEntry(entryNameStr, subValueName, certArray[i]);
				// prepend an '@' to indicate that "ini" format needs to be used
				cacheFile.putString(entryNameStr, "@" + subValueName, certProtectedStr);

			}
			currEntry = currEntry.next();
		}

		// write out the cache
		try
		{
			// Only RuntimeExceptions are wrapped here. Failures in protectEntry already arrive as
			// UserFatalException, thrown from inside the loop.
			cacheFile.writeStream(stream);
		} catch (RuntimeException e)
		{
			throw new UserFatalException("The certificate cache could not be written: " + e.getMessage(), e);
		}
	}

	/**
	 * This private method tries to determine if a certificate was issued to
	 * a non-CA.
	 *
	 * @param	certificate The X509Certificate to be tested
	 *
	 * @return true	The certificate is a user certificate
	 * @return false The certificate is a CA certificate or null
	 */
	private boolean isUserCert(X509Certificate certificate)
	{
		try
		{
			// first check to make sure certificate is not null
			if (certificate == null)
			{
				// null certs are not treated as user certs so that the
				// calling method skips them
				return(false);
			}
			// For null, isUserCert and isCaCert both return false. For any other certificate they
			// return opposite answers, so USER_CERT_ONLY and CROSS_CERT_ONLY split the cache
			// without overlap.
			if (!X509Certificate.isCertIssuingCaCert(certificate, CertVerifier.readForceV1CertsAsCAUsage()))
			{
				// cert not a CA cert
				return(true);
			}
			// unable to discern that this is a user cert so it must be a CA
			return(false);
		} catch (IllegalArgumentException e)
		{
			throw(e);
		}
	}
	
	/**
	 * This private method tries to determine if a certificate was issued to
	 * a CA.
	 *
	 * @param	certificate The X509Certificate to be tested
	 *
	 * @return false	The certificate is a user certificate or null
	 * @return true	The certificate is a CA certificate
	 */
	private boolean isCaCert(X509Certificate certificate)
	{
		// first check to make sure certificate is not null
		if (certificate == null)
		{
			// null certs are considered user certs so return false so
			// that the calling method skips this cert
			return(false);
		}
		// check certificate usages
		if (X509Certificate.isCertIssuingCaCert(certificate, CertVerifier.readForceV1CertsAsCAUsage()))
		{
			// cert is a CA cert
			return(true);
		}
		
		// unable to discern that this is a ca cert so it must be a user cert
		return(false);
	}

	/**
	 * This routine parses an archive cache and puts all certificates into memory.
	 * <br>
	 * The ini file format assumes that the passed in file is a valid ini file.
	 * The certificate data is stored base64 encoded.
	 *
	 * @param	stream The stream to read the PEM from.
	 *
	 * @exception	UserFatalException If some exception occurs during parsing the cache.
	 */
	public void parse(InputStream stream)
		throws UserFatalException
	{
		try {
			// get the cache file parsed using the IniFile class and then add
			// it into the memcache
			IniFile archiveCache = new IniFile(stream);
			loadCache(archiveCache);
		} catch (UserFatalException e) {
			throw(e);
		}
	}

	/**
	 * This private routine loads a parsed archive file into the in-memory
	 * cache.
	 *
	 * @exception	UserFatalException If some exception occurs during parsing the cache.
	 */
	private void loadCache(IniFile archiveCache)
		throws UserFatalException
	{
		// Now let's add this into the cache structure.
		try
		{
			// get all subject names found in the file and add them
			Enumeration subNames = archiveCache.getSectionNames();
			String subName = null, subValue = null, certNum = null;
			ArchiveCertNode newEntry = null;
			ArchiveCertNode tombEntry = null;
			// find the end of the existing list so new entries are appended
			if (entries != null)
			{
				// the tomb entry is the LAST one stored
				tombEntry = entries;
				try
				{
					while (tombEntry.next() != null)
					{
						tombEntry = tombEntry.next();
					}
				} catch (Exception e)
				{
					throw(e);
				}
			}
			
			while (subNames.hasMoreElements())
			{
				subName = (String)(subNames.nextElement());
				Vector subCerts = archiveCache.getSection(subName);
				// parse the sub section to get each cert for this subName
				if (subCerts != null)
				{
					int count = subCerts.size();
					// copy each certificate to a vector.
					Vector certVector = new Vector();
					for (int i=0; i<count; i++)
					{
						subValue = (String)subCerts.elementAt(i);
						// Each line has the form "@Certificate00=<value>". A line without '='
						// makes substring throw, which aborts the whole load at 746.
						int delimiterPos = subValue.indexOf('=');
						// pull out cert number and wrapped cert.
						certNum = subValue.substring(1, delimiterPos);
						subValue = subValue.substring(delimiterPos+1);

						// we got value. May or may not be a prefixed number.
						if (certNum.startsWith("Certificate"))
						{
							byte[] unwrappedCert = unprotectEntry(subValue, subName, certNum);
							certVector.addElement(new X509Certificate(unwrappedCert));
						} else {
							// ignore entries that are not certificates
							continue;
						}

					} // for (int i=0; i<count; i++)
					X509Certificate newCerts[] = new X509Certificate[certVector.size()];
					try
					{
						for (int i=0; i<newCerts.length; i++)
						{
							newCerts[i] = (X509Certificate)certVector.elementAt(i);
						}
						newEntry = new ArchiveCertNode(this, new Name(subName), newCerts);
					} catch (Exception e)
					{
						throw(e);
					}

					// append it at the end of the list
					if (entries == null)
					{
						entries = newEntry;
						tombEntry = entries;
					} else
					{
						tombEntry.setSuccessor(newEntry);
						tombEntry = newEntry;
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the load. Nodes appended before the failure stay in the list.
			throw new UserFatalException("Failed parsing cache file", e);
		}
	}

	/**
	 * This routine initializes the key and IV used for encrypting and
	 * decrypting the cache entries.
	 */
	private void initCipher()
	{
		// compute the encryption key
		ExtendedHasher hasher = new ExtendedHasher();
		hasher.setInput(Util.toASCIIBytes(PASSPHRASE));
		// The key is 128/8 = 16 bytes and the IV is 64/8 = 8 bytes, one CAST block. Both are
		// derived from the fixed passphrase. Changing the passphrase, KEY_BITS or HASH_ITERATIONS
		// makes every cache written before the change unreadable.
		cacheKey = new SecretKey(hasher.getOutput(KEY_BITS/8, HASH_ITERATIONS), "CAST-128");
		cacheIv = new IvParameterSpec(hasher.getOutput(64/8, HASH_ITERATIONS));
	}
	/**
	 * This method is used to wrap each new entry in the array. This prepends
	 * the entry and subvalue names to the cert in the buffer to be wrapped,
	 * adds a CRC, encrypts, encodes, and generates the PEM format for that certificate.
	 * The caller merely has to add this PEM to the structure.
	 *
	 * @param	certName The name of the top level entry (name of the subject)
	 * @param	subValueName The name of the subvalue (name of a sub entry keys off
	 *	of the top level name)
	 * @param	cert The new X509Certificate to be added to the array
	 *
	 * @return	The PEM representation of the encrypted certificate.
	 */
	private String protectEntry(String certName, String subValueName, X509Certificate cert)
		throws UserFatalException
	{
		try	{
			byte cert1Bytes[] = cert.getEncoded(); // encoded cert

			// the buffer for the bytes is oriented just like this:
			// | entry name | subvalue name | X509Certificate |

			byte cert2Bytes[] = new byte[certName.length() + subValueName.length() + cert1Bytes.length];

			// copy strings and then certificate in order.
			System.arraycopy(Util.toASCIIBytes(certName), 0, cert2Bytes, 0, certName.length());
			System.arraycopy(Util.toASCIIBytes(subValueName), 0,
				cert2Bytes, certName.length(), subValueName.length());

			System.arraycopy(cert1Bytes, 0, cert2Bytes,
				certName.length()+subValueName.length(), cert1Bytes.length);

			// now calculate the CRC
			CRC crc = new CRC();
			int certCRC = crc.calculateCRC(cert2Bytes);

			// make the final buffer the crc + cert buffer and lay it in
			byte cert3Bytes[] = new byte[cert2Bytes.length + 2];
			// Only the low 16 bits of the CRC are kept, stored high byte first. For example,
			// 0x1A2B is stored as 0x1A, 0x2B. unprotectEntry rebuilds the value in the same order.
			cert3Bytes[0] = (byte)((certCRC >> 8) & 0xff);
			cert3Bytes[1] = (byte)((certCRC) & 0xff);

			System.arraycopy(cert2Bytes, 0, cert3Bytes, 2, cert2Bytes.length);

			// encrypt
			Cipher encrypter = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
			encrypter.init(Cipher.ENCRYPT_MODE, cacheKey, cacheIv);
			byte protectedCert[] = encrypter.doFinal(cert3Bytes);

			// encode the result
			String entryPEM = Util.toASCIIString(Util.Base64Encode(protectedCert));

			// pemize and return it
			return(new PEMString(entryPEM).getPemString());
		} catch (Exception e) {
			throw new UserFatalException("Could not protect entries in cache", e);
		}
	}

	/**
	 * This method decrypts a single cache entry and generates a buffer of bytes.
	 * Each entry includes the name of the top level value and the name of the
	 * sub value, which are checked against the expected names.
	 *
	 * @param	encodedCert The base64 encoded certificate (PEM layer removed)
	 * @param	certName The name of the top level entry (name of the subject)
	 * @param	subValueName The name of the subvalue (name of a entry keys off
	 *	of the top level name)
	 *
	 * @return	The byte array containing the DER for the decrypted certificate
	 */
	private byte[] unprotectEntry(String encodedCert, String certName, String subValueName)
		throws UserFatalException
	{
		try	{
			// decrypt
			Cipher decrypter = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
			decrypter.init(Cipher.DECRYPT_MODE, cacheKey, cacheIv);
			byte tempArray[] = Util.Base64Decode(Util.toASCIIBytes(encodedCert));

			byte decryptedCert[] = decrypter.doFinal(tempArray);

			// decryption was good so the buffer is oriented just like this:
			// | CRC | entry name | subvalue name | X509Certificate |

			// extract the certificate minus the check bytes
			byte certWithCheck[] = new byte[decryptedCert.length-2];
			System.arraycopy(decryptedCert, 2, certWithCheck, 0, certWithCheck.length);

			// pull out the stored CRC bytes
			byte checkBytes[] = new byte[2];
			checkBytes[0] = decryptedCert[0];
			checkBytes[1] = decryptedCert[1];

			CRC crc = new CRC();
			int currCheck = crc.calculateCRC(certWithCheck);

			byte currCheckByte[] = new byte[2];
			currCheckByte[0] = (byte)((currCheck >> 8) & 0xff);
			currCheckByte[1] = (byte)((currCheck) & 0xff);

			// check the CRC, then make sure the stored entry and subvalue names
			// match the expected ones
			if ((currCheckByte[0] == checkBytes[0]) &&
				(currCheckByte[1] == checkBytes[1]))
			{
				// make sure the cert name and subvalue strings have not been tampered
				StringBuffer testStr = new StringBuffer(certName + subValueName);
				// The stored name prefix binds a value to its section and key. A value copied
				// under another section or key fails here even though its CRC is valid. A byte
				// above 0x7F sign-extends when cast to char, so only ASCII names can match.
				for (int i=0; i<testStr.length(); i++)
				{
					if (testStr.charAt(i) != (char)certWithCheck[i])
					{
						wipeBytes(certWithCheck);
						wipeBytes(decryptedCert);
						// This exception is caught below and wrapped again. Callers therefore see
						// "Failed unprotecting data" with this message as the cause.
						throw new UserFatalException("The value for entry " + subValueName + " has been tampered.");
					}
				}
				// strip out the certName and subValueName
				int certNameLength = certName.length();
				int subValueNameLength = subValueName.length();
				byte returnCert[] = new byte[certWithCheck.length - (certNameLength+subValueNameLength)];
				System.arraycopy(certWithCheck, certNameLength+subValueNameLength, returnCert, 0, returnCert.length);

				wipeBytes(certWithCheck);
				wipeBytes(decryptedCert);
				return(returnCert);
			} // if ((currCheckByte[0] == checkBytes[0]) &&
			else
			{
				// Unlike the tamper path, this path leaves the decrypted buffers as they are.
				throw new UserFatalException("CRC check failed.");
			}
		} catch (Exception e) {
			throw new UserFatalException("Failed unprotecting data", e);
		}

	}

	/**
	 * This method explicitly wipes an array of bytes.
	 *
	 * @param	byteArray The byte array to be wiped clean.
	 */
	private synchronized void wipeBytes(byte[] byteArray)
	{
		try
		{
			if (byteArray == null)
			{
				return; // do nothing
			}
			// The bytes are zeroed in place, so the caller's array is cleared. A null array is
			// ignored.
			for (int i=0; i<byteArray.length; i++)
			{
				byteArray[i] = 0;
			}
		} catch (IllegalArgumentException e)
		{
			throw(e);
		}
	}
	
	/**
	 * Search the store for certificates with a matching name.
	 *
	 * @param	name The distinguished name to be located
	 *
	 * @return	A set of all certs stored for that name, or null if no entry matches
	 *	or the input does not hold a Principal.
	 *
	 * @exception	CertificationException declared by the overridden method.
	 */
	public CertificateSet findCerts(GeneralName name)
		throws CertificationException
	{
		// Null is returned when the argument is null or its value is not a Principal.
		if ((name != null) && (name.getName() instanceof Principal))
		{
			return(findCerts((Principal)name.getName()));
		} else {
			return(null);
		}
	}
}
