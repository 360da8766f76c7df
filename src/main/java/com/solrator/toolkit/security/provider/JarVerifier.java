package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/*
 * Verifies that every entry of a jar file is signed by a given trusted certificate.
 */
final class JarVerifier {
	/**
	 * 
	 * Verify digital signatures on a jar file.
	 * 
	 * If a file is not signed, a SecurityException is thrown.
	 * If the file is signed but not by the specified signer, a SecurityException is thrown.
	 * 
	 */
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.security.provider.c", "JarVerifier");
	private JarVerifier() {
	}
    
	/**
	 * Throws unless every entry other than directories and META-INF entries carries a certificate
	 * chain whose first certificate equals the trusted certificate.
	 */
	static void verifyJarSignatures(JarFile jarFile, X509Certificate trustedCertificate) throws IOException {
        if(trustedCertificate== null)
            throw new SecurityException("No trusted certificate was provided.");
		Manifest manifest = jarFile.getManifest();

		if (manifest == null) {
			throw new SecurityException("The jar file is not signed");
		}
		
		log.trace("Checking signatures on " + jarFile.getName());
		for (Enumeration<JarEntry> jarEntries = jarFile.entries(); jarEntries.hasMoreElements(); ) {
			
			JarEntry jarEntry = jarEntries.nextElement();
	
			
			// Ignore directories
			if (jarEntry.isDirectory())
				continue;
			// Skip META-INF entries
			if (jarEntry.getName().startsWith("META-INF"))
				continue;
	
			log.trace("reading: \""+jarEntry.toString()+"\"", TraceLevel.FINER);
	
			
			// Signatures are verified while the entry is read.
	        InputStream is = jarFile.getInputStream(jarEntry);
	        // A jar entry's certificates are only available once the entry has been read to the
	        // end, so the stream is drained before getCertificates.
	        is.skip(Long.MAX_VALUE);
	        is.close();
			
			Certificate[] certs = jarEntry.getCertificates();
			// An entry with no certificates counts as unsigned and fails the whole jar.
			if ((certs == null) || (certs.length == 0)) {
				throw new SecurityException(jarFile.getName() + " contains at least one unsigned class file -- " + jarEntry.getName());
			}
			// Walk the chains in the certificate array
			int startIndex = 0;
			boolean foundTrustedSignature = false;
			X509Certificate[] certPathCerts;
			// The array holds the chains of all signers one after another, so each pass takes the
			// next chain until none are left.
			while ((certPathCerts = buildCertChain(certs, startIndex)) != null) {
				// Accept the chain if its first certificate is the trusted one
				if (certPathCerts[0].equals(trustedCertificate)) {
					foundTrustedSignature = true;
					log.trace(jarEntry.getName()+" is signed as expected.", TraceLevel.FINER);
					break;
				} else	{
					if(log.isFineTraceEnabled()){
		                for(int c=0;c<certPathCerts.length;c++){
		                	log.trace("\nCertificate in cer chain:\n"+certPathCerts[0], TraceLevel.FINE);
		                	log.trace("Target Certificate:\n"+trustedCertificate, TraceLevel.FINE);
		                	try{
		                		log.trace("The Certificates in Hex Format:\n", TraceLevel.FINE);
		                		log.trace("Certificate in Cert Chain:\n"+Util.toString(certPathCerts[0].getEncoded()), TraceLevel.FINE);
		                		log.trace("Certificate in Target Cert:\n"+Util.toString(trustedCertificate.getEncoded()), TraceLevel.FINE);
		                	} catch (Exception debugEx) {
		                		log.trace("Could not convert certificates to hex for debug", TraceLevel.FINE);
		                	}
		                	log.trace("Certificate chain cert number: "+c, TraceLevel.FINE);
		                	log.trace("Serial number: "+certPathCerts[c].getSerialNumber(), TraceLevel.FINE);
		                	log.trace("Issuer: "+certPathCerts[c].getIssuerDN(), TraceLevel.FINE);
		                	log.trace("Subject: "+certPathCerts[c].getSubjectDN(), TraceLevel.FINE);
	                	}
					}
				}
				// Nothing needed from the chain, go onto the next one, if any
				startIndex += certPathCerts.length;
			}
			if (!foundTrustedSignature) {
				throw new SecurityException(jarEntry.getName() + " is not signed by the specified signer.");
			}
		}
	}

	/**
	 * Returns the chain that starts at startIndex: it grows while the next certificate's subject
	 * equals the current one's issuer, and null is returned once startIndex is past the end.
	 */
	private static X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
		// No certificates left from startIndex, return null
		if (startIndex > certs.length - 1) {
			return null;
		}

		// Extend the chain while the next certificate issued the current one
		int certCount = startIndex;
		while (certCount < certs.length - 1) {
			if (((X509Certificate) certs[certCount + 1]).getSubjectDN().equals(((X509Certificate) certs[certCount]).getIssuerDN())) {
				// we found a parent, go on
			} else {
				// we are done, we have a chain to verify
				break;
			}
			certCount++;
		}
		int chainSize = certCount - startIndex + 1;

		// Build the certificate chain
		X509Certificate[] certPathChain = new X509Certificate[chainSize];
		for (int i = 0; i < chainSize; i++) {
			certPathChain[i] = (X509Certificate) certs[startIndex + i];
		}
		return certPathChain;
	}
}
