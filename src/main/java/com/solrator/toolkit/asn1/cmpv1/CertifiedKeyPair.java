/*
 * Holds a CMPv1 CertifiedKeyPair and converts it to and from an IAIK ASN.1 SEQUENCE. The pair has
 * a required certificate-or-encrypted-certificate, an optional encrypted private key and optional
 * publication info. An object is built either from a CertOrEncCert, with the optional parts added
 * through setters, or by decoding an ASN1Object, which replaces every field. toASN1Object writes
 * the required element first and wraps each optional one in a context-specific tag: [0] for the
 * key and [1] for the publication info. decode reads the optional parts back by those same tags,
 * and toString prints the encoded form.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * An implementation of the CertifiedKeyPair structure defined by CMPv1. 
 */

public class CertifiedKeyPair
		implements ASN1Type {	

    /**
     * Required field; it is never null once a constructor returns, because both paths either set
     * it or throw.
     */
    private CertOrEncCert certOrEncCert;

    private EncryptedValue privateKey;

    private PKIPublicationInfo publicationInfo;
    
    // -- tag values 
    
    private static final byte PRIVATE_KEY_TAG      = 0;
    /**
     * These two tag numbers are shared by encoding and decoding, so changing one stops this class
     * from reading data written with the other value.
     */
    private static final byte PUBLICATION_INFO_TAG = 1;
    

    public CertifiedKeyPair(CertOrEncCert certOrEncCert)
    		throws IllegalArgumentException {
        setCertOrEncCert(certOrEncCert);
    }
    
    
    public CertifiedKeyPair(ASN1Object obj)
    	throws CodingException, IllegalArgumentException {
    	decode(obj);
    }

   
    private void setCertOrEncCert(CertOrEncCert certOrEncCert)
    		throws IllegalArgumentException {
    	if (certOrEncCert == null)  {
    		throw new IllegalArgumentException("'certOrEncCert' cannot be null");		
    	}
        this.certOrEncCert = certOrEncCert;
    }

    
    /**
     * Passing null removes the key, and toASN1Object then leaves the [0] component out.
     */
    public void setPrivateKey(EncryptedValue privateKey) {
        this.privateKey = privateKey;
    }

    
    public void setPublicationInfo(PKIPublicationInfo publicationInfo) {
        this.publicationInfo = publicationInfo;
    }

    
    public CertOrEncCert getCertOrEncCert() {
        return certOrEncCert;
    }

    
    public EncryptedValue getPrivateKey() {
        return privateKey;
    }

    
    public PKIPublicationInfo getPublicationInfo() {
        return publicationInfo;
    }

    
    /**
     * -- decoding 
	 */
	public void decode(ASN1Object obj)
			throws CodingException, IllegalArgumentException {
		if (obj == null)  {
			throw new IllegalArgumentException("'obj' cannot be null");	
		}
		// Clears the optional fields so values from an earlier decode on the same object cannot
		// survive input that omits them; if decoding fails later, fields already parsed stay set.
		privateKey = null;
		publicationInfo = null;

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE)obj;
			} catch (Exception ex) {
				throw new CodingException("must ba a SEQUENCE");
			}
			
			int size = seq.countComponents();

			// Allowed sizes run from 1 (certOrEncCert only) to 3 (certOrEncCert plus both optional
			// components).
			if (size < 1) {
				throw new CodingException("not enough components");
			}
			if (size > 3) {
				throw new CodingException("too many components");
			}
			
			int componentCount = 0;
			
			try {
				certOrEncCert = new CertOrEncCert(seq.getComponentAt(componentCount++));
			} catch (Exception ex) {
				throw new CodingException("'certOrEncCert': " + ex.getMessage());
			}

			// -- check for the other components
			for (; componentCount < size; componentCount ++ ) {
				// Each remaining component must be a CON_SPEC whose tag picks the field; for
				// example, [certOrEncCert, [1]{info}] sets only publicationInfo. The order of [0]
				// and [1] is not checked, but a repeated tag is rejected.
				CON_SPEC s = null;
				try {
					s = (CON_SPEC)seq.getComponentAt(componentCount);
				} catch (Exception ex) {
					throw new CodingException("optional components must be CON_SPECs");
				}
				int tag = s.getAsnType().getTag();
				
				switch (tag) {

				case PRIVATE_KEY_TAG:
					if (privateKey != null) {
						throw new CodingException("structure contains multiple 'privateKey' components");
					}
					try {
						privateKey = new EncryptedValue((ASN1Object)s.getValue());
					} catch (Exception ex) {
						throw new CodingException("'privateKey': " + ex.getMessage());						
					}
					break;
				
				case PUBLICATION_INFO_TAG:
					if (publicationInfo != null) {
						throw new CodingException("structure contains multiple 'publicationInfo' components");
					}
					try {
						publicationInfo = new PKIPublicationInfo((ASN1Object)s.getValue());						
					} catch (Exception ex) {
						throw new CodingException("'publicationInfo': " + ex.getMessage());						
					}
					break;
				
				default:
					throw new CodingException("invalid component tag '" + tag + "'");
				}
			}
		} 
		catch (Exception ex)  {
			// Every exception is caught here, including the CodingExceptions thrown above, so
			// callers see a single CodingException whose message carries this prefix followed by
			// the inner message.
			throw new CodingException("CertifiedKeyPair decode error - " 
				+ ex.getMessage());
		}
	}

	
    
    /**
     * -- encoding 
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE s = new SEQUENCE();
	
		try {
			// The required element goes first, matching decode, which reads component 0 as
			// certOrEncCert.
			s.addComponent(certOrEncCert.toASN1Object());

			// -- optional privateKey
			if (privateKey != null) {
				CON_SPEC c = new CON_SPEC(PRIVATE_KEY_TAG, privateKey.toASN1Object());
				s.addComponent(c);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		try {
		// -- optional publicationInfo
			if (publicationInfo != null) {
				CON_SPEC c = new CON_SPEC(PUBLICATION_INFO_TAG, publicationInfo.toASN1Object());
				s.addComponent(c);
			}
		}  catch (IllegalArgumentException e) {
			throw e;
		}
		
		return s;
	}
	    
    

    /**
     * Encodes afresh on each call, so the output reflects the current field values.
     */
    public String toString() {
        return ASN1.print(toASN1Object());
    }

}
