/*
 * Decodes an encoded attribute certificate, given as bytes or as an ASN1Object, into fields that
 * the package-level getters inherited from AttributeCertificateBase return. Both entry points end
 * in parse(), which splits the outer SEQUENCE into the signed part, the signature algorithm and
 * the signature bits. It then walks the signed part by position: holder, issuer, serial number,
 * validity, attributes, and an optional sixth or seventh component. Parsed attributes are stored
 * in the inherited attributes map keyed by ObjectID, which every base-class attribute lookup
 * reads. The parsed tree stays in certificateAsn1, so encoding requests serialize that tree rather
 * than returning the input bytes.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

final class AttributeCertificate2 extends AttributeCertificateBase
{
	/**
	 * The signed portion, the first component of the outer SEQUENCE; getSignedBytes returns its
	 * encoding, which is what the bytes in signatureBytes are a signature over.
	 */
	private ASN1 tbsAsn1 = null;
	private AlgorithmID signatureAlgorithm = null;
	private byte[] signatureBytes = null;
        
	/**
	 * parse() does not assign this, so getVersion and toString report 1 for every certificate.
	 */
	private int version = 1;
	/**
	 * Set only when the holder is context tag [1]; it stays null for tag [0] or an untagged
	 * holder.
	 */
	private Name ownerSubject = null;
	private Name issuer = null;
	private BigInteger serialNumber = null;
	private ChoiceOfTime notBefore = null;
	private ChoiceOfTime notAfter = null;    
	/**
	 * Set only when the signed part has exactly six components and the sixth is a BIT STRING.
	 */
	private BIT_STRING issuerUniqueId = null;    
	private X509Extensions extensions = null;

	private boolean parsePending = true;
	/**
	 * Parsed tree of the whole certificate; being transient, Java serialization skips it.
	 */
	private transient ASN1 certificateAsn1;

	/**
	 * parse() runs inside the constructor, so a returned instance is already populated; null input
	 * and ASN.1 decoding errors both surface as CertificateException.
	 */
	AttributeCertificate2(byte[] certificate)
			throws CertificateException
	{
		if (certificate == null) {
			throw new CertificateException("No AttributeCertificate provided");
		}

   	try {

			certificateAsn1 = new ASN1(certificate);
			if (certificateAsn1 != null) {
				parse();
			}
		} 
		catch (CertificateException ce) {
			throw ce;
		}
		catch (CodingException ce) {
  		throw new CertificateException(ce.getMessage());
   	}
	}
	
	/**
	 * Null is rejected with IllegalArgumentException before decode is called, so decode's own null
	 * check is never reached from this path.
	 */
	AttributeCertificate2(ASN1Object obj) throws CodingException {

		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");

		decode(obj);
	}
	
	@Override
	byte[] encodedBytes() {
		 return getDerEncoding();
	}
	
	@Override
	String getTypeName() {
		 return attributeCertificateType;
	}

	/**
	 * Re-parses from obj, overwriting the fields; any failure in parse(), including
	 * CertificateException and a ClassCastException from a component of the wrong type, is
	 * rethrown as CodingException carrying that exception's toString text.
	 */
	@Override
	public void decode(ASN1Object obj) throws CodingException {

		try {
			if (obj == null) {
				throw new CodingException("AttributeCertificate is null.");
			}
		}
		
			
		catch (Exception e) {
			throw e;
		}
		
		certificateAsn1 = new ASN1(obj);
		
		try {
			if (certificateAsn1 != null) {
				parse();
			}
		}
		
			
		catch (Exception ex) {
			throw new CodingException (ex.toString());
		}
	}

	private void parse()
			throws CertificateException
	{
		try {
			// Rewraps the object with indefinite-length encoding turned off recursively, so later
			// toByteArray calls produce definite-length bytes.
			ASN1Object obj = (ASN1Object)certificateAsn1.toASN1Object();
			obj.setIndefiniteRecursive (false);
			certificateAsn1 = new ASN1(obj);

			// Outer layout by index: 0 is the signed part, 1 the AlgorithmIdentifier and 2 the
			// signature BIT STRING; a wrong type here throws ClassCastException, which the catches
			// below do not handle.
			tbsAsn1 = new ASN1(certificateAsn1.getComponentAt(0));
			signatureAlgorithm = new AlgorithmID(certificateAsn1.getComponentAt(1));
			signatureBytes = (byte[])((BIT_STRING)certificateAsn1.getComponentAt(2)).getValue();
						
			ASN1Object holder = tbsAsn1.getComponentAt(0);						
			try {
				// For tag [0] the inner SEQUENCE must hold GeneralNames followed by an INTEGER,
				// and a failed decode or cast aborts the parse; tag [1] becomes ownerSubject.
				if (holder.isA(ASN.CON_SPEC)) {
					if (holder.getAsnType().getTag() == 0) {
						SEQUENCE v2Name = (SEQUENCE)holder.getValue();					
						ASN1Object holderValue = v2Name.getComponentAt(0);					
						GeneralNames generalNames = new GeneralNames(holderValue);
						INTEGER holderEntityName = (INTEGER)v2Name.getComponentAt(1);					
					}
					else if (holder.getAsnType().getTag() == 1) {
						ownerSubject = new Name(holder);
					}
				}
			}
			
				
			catch (CodingException ce) {
				throw ce;
			}

			ASN1Object theIssuerField = tbsAsn1.getComponentAt(1);
			issuer = new Name(theIssuerField);

			serialNumber = (BigInteger)tbsAsn1.getComponentAt(2).getValue();
			ASN1 theValidityField  = new ASN1((tbsAsn1.getComponentAt(3)));
			
			notBefore = new ChoiceOfTime(theValidityField.getComponentAt(0));
			notAfter = new ChoiceOfTime(theValidityField.getComponentAt(1));
      
			ASN1 theAttributeSequence = new ASN1(tbsAsn1.getComponentAt(4));
			
			int numAttributes = theAttributeSequence.countComponents();
			// Initial capacity is 1.5 times the attribute count; for example, 4 attributes give a
			// capacity of 6.
			attributes = new HashMap(numAttributes + (numAttributes / 2));
			
			// Each element is a SEQUENCE of an ObjectID and a SET of values, copied into an array
			// in SET order; a repeated OID replaces the earlier map entry.
			for (int i = 0; i < numAttributes; i++) {
				ASN1Object attribute = theAttributeSequence.getComponentAt(i);				
				ObjectID oid = (ObjectID) attribute.getComponentAt(0);
				SET valueSet = (SET) attribute.getComponentAt(1);

				ASN1Object[] values = new ASN1Object[valueSet.countComponents()];				
				
				for (int n = 0; n < valueSet.countComponents(); n++) {						
					ASN1Object component = valueSet.getComponentAt(n);
					values[n] = component;
				}
				
				Attribute entrustAttribute = new Attribute(oid, values);				
				attributes.put(oid, entrustAttribute);
			}

			// A sixth component of any other type is ignored, and with only five components
			// neither field is set.
			if (tbsAsn1.countComponents() == 6) {
				// the sixth component is either the issuer's unique ID or the extensions
				ASN1Object theUIDField;
				theUIDField = tbsAsn1.getComponentAt(5);				
				if (theUIDField.getAsnType() == ASN.BIT_STRING) {
					issuerUniqueId = (BIT_STRING) theUIDField;
				}
				if (theUIDField.getAsnType() == ASN.SEQUENCE) {
					extensions = new X509Extensions(theUIDField);
				}
			}
			// With seven components only the seventh is read, and only as extensions, so
			// issuerUniqueId stays null.
			if (tbsAsn1.countComponents() == 7) {				
				ASN1Object theUIDField;
				theUIDField = (ASN1Object)tbsAsn1.getComponentAt(6);	
				if (theUIDField.getAsnType() == ASN.SEQUENCE) {
					extensions = new X509Extensions(theUIDField);
				}
			}
		}
		
			
		catch (CodingException ce) {
			// Only the message of the decoding error is kept.
			throw new CertificateException(ce.getMessage());
		}
		catch (X509ExtensionException ee) {
			// malformed extensions are ignored
		}

		// This point is also reached after an extension error, leaving the attributes filled but
		// extensions null.
		this.parsePending = false;
	}

	int getVersion() {
		return version;
	}

	BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	@Override
	Name getIssuer()
	{
		return issuer;
	}

	@Override
	Name getSubject() {
		return ownerSubject;
	}

	/**
	 * Returns null when no validity was parsed; otherwise it returns the ChoiceOfTime converted to
	 * a Date.
	 */
	@Override
	Date getNotBefore() {
		Date result = null;
		try {
			if (notBefore == null)
				return null;
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}
		result = notBefore.getDate();
		
		return result;
	}

	@Override
	Date getNotAfter() {
		Date result = null;
        try {
			if (notAfter == null)
				return null;
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}
		result = notAfter.getDate();
		
		return result;
	}
        
	@Override
	X509Extensions getExtensions() {
		X509Extensions result = null;
        try {
			if (extensions == null)
				return null;
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}
		result = extensions;
		
		return result;
	}

	String getSignatureAlgorithmName() {
		try {
			if (signatureAlgorithm == null)
				return null;
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}
		return signatureAlgorithm.getName();
	}

	@Override
	public ASN1Object toASN1Object() {
		return certificateAsn1.toASN1Object();
	}

	/**
	 * Builds a multi-line summary that skips null fields; attributes are listed by index and OID
	 * only, in HashMap iteration order rather than certificate order.
	 */
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append("Version: " + version + "\n");
			if (serialNumber != null) {
				buffer.append("Serial number: " + serialNumber + "\n");
			}
			
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (signatureAlgorithm != null) {
				buffer.append("Signature algorithm: " + signatureAlgorithm + "\n");
			}
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}
		try {
			if (ownerSubject != null) {
				buffer.append("OwnerSubject: " + ownerSubject + "\n");
			}
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (issuer != null) {
				buffer.append("Issuer: " + issuer + "\n");
			}
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (notBefore != null) {
				buffer.append("Valid not before: " + notBefore + "\n");
			}
		}
		
			
	    catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (notAfter != null) {
				buffer.append("      not after:  " + notAfter + "\n");
			}
			
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (issuerUniqueId != null) { 
				buffer.append("Issuer Unique ID: " + issuerUniqueId + "\n");
			}
			
		}
		
			
		catch (IllegalArgumentException e) {
			throw e;
		}
		
		if (attributes != null) {
			buffer.append("Attributes: " + attributes.size() + "\n");
			int i = 0;
			Iterator iter = attributes.keySet().iterator();
			while (iter.hasNext()) {
				ObjectID oid = (ObjectID)iter.next();
				buffer.append("Attribute " + i + ": " + oid.toString() + "\n");
				i++;
			}			
		}

		return buffer.toString();
	}

	/**
	 * Whole certificate re-encoded from certificateAsn1, with the definite lengths set in parse();
	 * encodedBytes returns the same bytes.
	 */
	byte[] getDerEncoding() {
		return certificateAsn1.toByteArray();
	}

	@Override
	AlgorithmID getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	@Override
	byte[] getSignedBytes() {
		return tbsAsn1.toByteArray();
	}

	@Override
	byte[] getSignature() {
		return signatureBytes;
	}
}
