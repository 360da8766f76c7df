/*
 * Holds a CMPv1 KeyRecRepContent and converts it to and from an IAIK ASN.1 SEQUENCE. It has a
 * required PKIStatusInfo plus an optional new signing certificate, a list of CA certificates and a
 * history of CertifiedKeyPair entries. Objects come either from a status, with the optional parts
 * added through setters and add methods, or from decode, which replaces all contents. Each
 * optional part is wrapped in a context-specific tag, [0], [1] or [2], and decode dispatches on
 * that tag. The two lists are written only when non-empty, so an empty list and an absent
 * component encode the same way.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * An implementation of the KeyRecRepContent structure defined by CMPv1. 
 */

public class KeyRecRepContent 
		implements ASN1Type {
		
    private PKIStatusInfo status;

    private X509Certificate newSigCert;

    /**
     * Vector of X509Certificate; both constructors leave it non-null, so the getters can call
     * size() without a null check.
     */
    private Vector caCerts;

    /**
     * Vector of CertifiedKeyPair, kept non-null in the same way as caCerts.
     */
    private Vector keyPairHist;

    /**
     * Tag numbers shared by encoding and decoding, one for each optional component.
     */
    private static final byte TAG_NEW_SIG_CERT = 0;
    private static final byte TAG_CA_CERTS = 1;
    private static final byte TAG_KEY_PAIR_HIST = 2;


    public KeyRecRepContent(PKIStatusInfo status) {
    	if (status == null)  {
    		throw new IllegalArgumentException("KeyRecRepContent - 'status' cannot be null");
    	}
        this.status = status;
        caCerts = new Vector();
        keyPairHist = new Vector();
    }

    
	public KeyRecRepContent(ASN1Object obj) 
    		throws CodingException {
    	decode(obj);
    }

    
    public PKIStatusInfo getStatus() {
        return status;
    }

    
    public X509Certificate getNewSigCert() {
        return newSigCert;
    }

    
    /**
     * Copies the certificates into a new array, which is empty rather than null when none were
     * added.
     */
    public X509Certificate[] getCaCerts() {
    	X509Certificate[] array = new X509Certificate[caCerts.size()];
        return (X509Certificate[])caCerts.toArray(array);
    }

    
    public CertifiedKeyPair[] getKeyPairHist() {
    	CertifiedKeyPair[] array = new CertifiedKeyPair[keyPairHist.size()];
        return (CertifiedKeyPair[])keyPairHist.toArray(array);
    }

    
    public void setNewSigCert(X509Certificate newSigCert) {
        this.newSigCert = newSigCert;
    }

    
    /**
     * Null certificates are skipped, so this list only gains non-null entries; addKeyPairHist does
     * the same.
     */
    public void addCaCerts(X509Certificate cert) {
    	if (cert != null) {
		    this.caCerts.add(cert);
		}
    }

    
    public void addKeyPairHist(CertifiedKeyPair keyPair) {
	    if (keyPair != null) {
	        this.keyPairHist.add(keyPair);
	    }
    }

	
    /**
     * -- decoding 
	 */
	public void decode(ASN1Object obj) 
			throws CodingException {

		// Starts from empty lists so a decode into a reused object does not keep earlier
		// certificates or key pairs; if decoding fails, the parts decoded before the error remain.
		newSigCert = null;
		caCerts = new Vector();
 		keyPairHist = new Vector();

		try {
			SEQUENCE seq;

			try {
				seq = (SEQUENCE)obj;
			} catch (Exception ex) {
				throw new CodingException("must ba a SEQUENCE");
			}

			int size = seq.countComponents();

			if (size < 1) {
				throw new CodingException("not enough components");
			}
			// At most four components: the status plus one each of the three tagged optional
			// parts.
			if (size > 4) {
				throw new CodingException("too many components");
			}
			
			int componentCount = 0;

			try {
				status = new PKIStatusInfo(seq.getComponentAt(componentCount++));
			} catch (Exception ex) {
				throw new CodingException("'status': " + ex.getMessage());
			}
			
			// -- check for the other components
			for (; componentCount < size; componentCount ++) {
				CON_SPEC s = null;
				try {
					s = (CON_SPEC)seq.getComponentAt(componentCount);
				} catch (Exception ex) {
					throw new CodingException("optional components must be CON_SPECs");
				}
				
				int tag = s.getAsnType().getTag();
				
				switch (tag) {
					case TAG_NEW_SIG_CERT:
						try {
							// The tagged value is decoded into a fresh certificate object, and any
							// decoding error is reported with the 'newSigCert' prefix.
							X509Certificate newSigCert = new X509Certificate();
							newSigCert.decode((ASN1Object)s.getValue());
							setNewSigCert(newSigCert);
						} catch (Exception ex) {
							throw new CodingException("'newSigCert': " + ex.getMessage());
						}
						break;
						
					case TAG_CA_CERTS:
						SEQUENCE caCertSeq;
						try {
							caCertSeq = (SEQUENCE)s.getValue();
						} catch (Exception ex) {
							throw new CodingException("'caCerts' must be a SEQUENCE");
						}
						
						// An empty SEQUENCE is rejected here, which matches toASN1Object, since it
						// never writes an empty list.
						int caCertSize = caCertSeq.countComponents();
	
						if (caCertSize < 1) {
							throw new CodingException("'caCerts' must contain at least one component");
						}
						try {
							for (int c = 0; c < caCertSize; c++) {
								X509Certificate cert = new X509Certificate();
								cert.decode(caCertSeq.getComponentAt(c));
								this.addCaCerts(cert);
							}
						} catch (Exception ex) {
							throw new CodingException("'caCerts': " + ex.getMessage());
						}
						break;
						
					case TAG_KEY_PAIR_HIST:
	 					SEQUENCE keyPairHistSeq;
						try {
							keyPairHistSeq = (SEQUENCE)s.getValue();
						} catch (Exception ex) {
							throw new CodingException("'keyPairHist' must be a SEQUENCE");
						}
						
						int keyPairHistSize = keyPairHistSeq.countComponents();
	
						if (keyPairHistSize < 1) {
							throw new CodingException("'keyPairHist' must contain at least one component");
						}
						
						try {
							for (int c = 0; c < keyPairHistSize; c++) {
								// Each element is decoded by the CertifiedKeyPair constructor, and
								// that constructor's errors are wrapped with the 'keyPairHist'
								// prefix.
								this.addKeyPairHist(new CertifiedKeyPair(keyPairHistSeq.getComponentAt(c)));
							}
						} catch (Exception ex) {
							throw new CodingException("'keyPairHist': " + ex.getMessage());
						}
						break;
						
					default:
						throw new CodingException("invalid component tag '" + tag + "'");
				}
			}
		} catch (CodingException ex) {
			// Only CodingExceptions receive this prefix; other runtime exceptions pass through
			// unchanged.
			throw new CodingException("KeyRecRepContent decode failed - " + ex.getMessage());
		}
	}
    
	
    /**
     * -- encoding 
	 */
	public ASN1Object toASN1Object() {

		SEQUENCE s = new SEQUENCE();
		
		try {
			s.addComponent(status.toASN1Object());
			
			// -- optional newSigCert
			if (newSigCert != null) {
				s.addComponent(new CON_SPEC(TAG_NEW_SIG_CERT, newSigCert.toASN1Object()));
			}
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
			
		// -- optional caCerts
		int caCertsSize = this.caCerts.size();
		// For example, two CA certificates and no key pairs encode as [status, [1]{cert, cert}],
		// with no [2] component.
		if (caCertsSize > 0) {
			SEQUENCE caCertsSeq = new SEQUENCE();
			try {
				for (int c = 0; c < caCertsSize; c++) {
					caCertsSeq.addComponent(((X509Certificate)this.caCerts.elementAt(c)).toASN1Object());
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			s.addComponent(new CON_SPEC(TAG_CA_CERTS, caCertsSeq));
		}

		// -- optional keyPairHist
		int keyPairHistSize = this.keyPairHist.size();
		if (keyPairHistSize > 0) {
			SEQUENCE keyPairHistSeq = new SEQUENCE();
			try {
				for (int c = 0; c < keyPairHistSize; c++) {
					keyPairHistSeq.addComponent(((CertifiedKeyPair)this.keyPairHist.elementAt(c)).toASN1Object());
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			s.addComponent(new CON_SPEC(TAG_KEY_PAIR_HIST, keyPairHistSeq));
		}
		
		return s;
	}


    public String toString() {
        return ASN1.print(toASN1Object());
    }

}
