package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class encapsulates the RSA Public Key Cryptography Standards (PKCS #1) 
 * signature scheme with appendix (RSASS-PSS) algorithm parameters.
 * 
 *  RSASS-PSS-params ::= SEQUENCE {
 *    hashAlgorithm    [0] HashAlgorithm DEFAULT sha1Identifier,
 *    maskGenAlgorithm [1] MaskGenAlgorithm DEFAULT mgf1SHA1Identifier,
 *    saltLength       [2] INTEGER DEFAULT 20,
 *    trailerField     [3] TrailerField DEFAULT trailerFieldBC }
 * 
 *  HashAlgorithm ::= AlgorithmIdentifier
 * 
 *  sha1Identifier ::= AlgorithmIdentifier ::= {
 *      algorithm id-sha1,
 *      parameters NULL }
 * 
 *  MaskGenAlgorithm ::= AlgorithmIdentifier
 * 
 *  mgf1SHA1Identifier ::= AlgorithmIdentifier ::= {
 *    algorithm id-mgf1,
 *    parameters sha1Identifier }
 * 
 *  TrailerField ::= INTEGER { trailerFieldBC(1) }
 * 
 * Only those components that have been explicitly set are encoded.
 */
public class RsaPssParameterSpec implements AlgorithmParameterSpec, ASN1Type {
    /**
     * Shared SHA-1 identifier with NULL parameters, used to build the default MGF1 parameters.
     */
    private static final AlgorithmID defaultHashAlgorithm =
	    new AlgorithmID(ObjectID.Algorithms.id_sha1);
    static { defaultHashAlgorithm.setParameters(new NULL()); };
    
    /**
     * A null field means not explicitly set; the getters then return the default value, and
     * toASN1Object leaves that component out.
     */
    private AlgorithmID hashAlgorithm;
    private AlgorithmID maskGenAlgorithm;
    private Integer saltLength;
    private Integer trailerField;
    
    /**
     * Creates an RSA-PSS algorithm parameters object configured with
     * default values for all fields.
     */
    public RsaPssParameterSpec() {
    	hashAlgorithm = null;
    	maskGenAlgorithm = null;
    	saltLength = null;
    	trailerField = null;
    }
    
    /**
     * Creates an RSA-PSS algorithm parameters object using the specified
     * hash algorithm, MGF1 with that hash algorithm, and a salt length equal
     * to the digest length.
     * 
     * @param hashAlgorithm the hash algorithm to be used; if this parameter
     * is <code>null</code> the defaults are used for all fields
     * @throws IllegalArgumentException if the specified hash algorithm is not an 
     * allowed RSASS-PSS hash algorithm.
     */
    public RsaPssParameterSpec(AlgorithmID hashAlgorithm) {
    	// With a null hash every field keeps its default and nothing is encoded.
    	if (hashAlgorithm == null) return;
    	setHashAlgorithm(hashAlgorithm);

    	// Set the MGF for use with the hash algorithm
    	AlgorithmID mgfAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_mgf1);
    	// MGF1 is given the same hash as the signature digest.
    	mgfAlgorithm.setParameters(hashAlgorithm.toASN1Object());
    	setMaskGenAlgorithm(mgfAlgorithm);
    	
    	// Must come after setHashAlgorithm: a null salt length is replaced by the digest length of
    	// the hash just set, for example 32 for SHA-256.
    	setSaltLength((Integer)null); 
    }        
    
    /**
     * Creates an RSA-PSS algorithm parameters object based on the specified
     * parameters.  A <code>null</code> parameter for any of the parameters
     * indicates that the default should be used for that parameter.
     * 
     * @throws IllegalArgumentException if the hash algorithm or the mask
     * generation algorithm is not allowed, or if the digest length of the
     * hash algorithm cannot be determined.
     */
    public RsaPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, Integer saltLength, Integer trailerField) {

        // Order matters here too: a null saltLength becomes the hash's digest length only when a
        // hash was set first, and stays null with a null hash.
        setHashAlgorithm(hashAlgorithm);
    	setMaskGenAlgorithm(maskGenAlgorithm);
    	setSaltLength(saltLength);
    	setTrailerField(trailerField);
    }

    /**
     * Creates the RSASS-PSS parameters algorithm parameters object based on the 
     * specified ASN.1 encoding.
     * 
     * @exception CodingException if the specified object does not contain a valid
     * RSASS-PSS parameter set/encoding.
     */
    public RsaPssParameterSpec(ASN1Object obj) throws CodingException {
    	decode(obj);
    }

    /**
     * Copy constructor; does not validate the original parameters.
     * 
     * @param origParams the RSASS-PSS parameters to be copied
     * 
     * @throws IllegalArgumentException if the original parameters are 
     * <code>null</code>.
     */
    RsaPssParameterSpec(RsaPssParameterSpec origParams) {
        if (origParams == null)
            throw new IllegalArgumentException("The RSA-PSS algorithm parameters being copied cannot be null");
    	
        try {
            if (origParams.hashAlgorithm != null) {
                this.hashAlgorithm = new AlgorithmID(origParams.hashAlgorithm);
            }
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }

        try {
            if (origParams.maskGenAlgorithm != null) {
                maskGenAlgorithm = new AlgorithmID(origParams.maskGenAlgorithm);
            }
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }

		this.saltLength = origParams.saltLength;
		this.trailerField = origParams.trailerField;
    }
    
	/**
	 * Returns the hash algorithm parameter.
	 * 
	 * @return the hash algorithm parameter value, if explicitly set; 
	 * otherwise, this method returns an AlgorithmID that represents
	 * the SHA1 hash algorithm (default).
	 */
    public AlgorithmID getHashAlgorithm() {
        try {
            if (hashAlgorithm != null)
                return hashAlgorithm;
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        // A new default instance is built on each call, so callers can change it without touching
        // shared state.
        AlgorithmID result = new AlgorithmID(ObjectID.Algorithms.id_sha1);
    	result.setParameters(new NULL());
    	return result;
    }

	/**
	 * Returns the MGF algorithm parameter.
	 * 
	 * @return the MGF algorithm parameter value, if explicitly set; 
	 * otherwise, this method returns an AlgorithmID that represents
	 * the MGF1 generator using SHA1 (default).
	 */
    public AlgorithmID getMaskGenAlgorithm() {
        try {
            if (maskGenAlgorithm != null)
                return maskGenAlgorithm;
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        AlgorithmID result = new AlgorithmID(ObjectID.Algorithms.id_mgf1);
    	result.setParameters(defaultHashAlgorithm.toASN1Object());
        return result;
    }

	/**
	 * Returns the salt length parameter.
	 * 
	 * @return the salt length parameter value, if explicitly set; 
	 * otherwise, this method returns 20 (default).
	 */
    public int getSaltLength() {
        try {
            if (saltLength != null)
                return saltLength;
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        // 20 is the default salt length, the SHA-1 digest length.
        return 20; 
    }
    
    /**
     * Returns the trailer field parameter.
     * 
     * @return the trailer field parameter value, if explicitly set;
     * otherwise, this method returns 1 (default).
     */
    public int getTrailerField() {
        try {
            if (trailerField != null)
                return trailerField;
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        return 1;
    }

    // ---------- Begin ASN1Type methods ------------------------------------
    /**
     * Encodes the RSA-PSS algorithm parameters.
     */
    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE result = new SEQUENCE();
        try {
            if (this.hashAlgorithm != null) {
                result.addComponent(new CON_SPEC(0, this.hashAlgorithm.toASN1Object()));
            }
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        try {
            if (this.maskGenAlgorithm != null) {
                result.addComponent(new CON_SPEC(1, this.maskGenAlgorithm.toASN1Object()));
            }
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        try {
            if (this.saltLength != null) {
                result.addComponent(new CON_SPEC(2, new INTEGER(this.saltLength.intValue())));
            }
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        try {
            if (this.trailerField != null) {
                result.addComponent(new CON_SPEC(3, new INTEGER(this.trailerField.intValue())));
            }
        }
        catch (IllegalArgumentException cause) {
            throw cause;
        }
        
        return result;
    }

    /**
     * Decodes the specified tuple of RSA-PSS algorithm parameters.
     */
    @Override
    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null)
            throw new IllegalArgumentException("'obj' cannot be null");
        // All fields are cleared first, so components missing from the encoding fall back to their
        // defaults and no earlier values remain.
        this.hashAlgorithm = null;
        this.maskGenAlgorithm = null;
        this.saltLength = null;
        this.trailerField = null;
        try {
            SEQUENCE      algSeq;
            try {
                algSeq = (SEQUENCE)obj;
            }
            catch (Exception cause) {
                throw new CodingException("RSASS-PSS-params must be a SEQUENCE", cause);
            }
            int numComponents = algSeq.countComponents();
            
            // At most the four tagged components [0] to [3] may be present; any order is accepted,
            // but a repeated tag is rejected.
            if (numComponents > 4)
                throw new CodingException("too many components");
            
            for (int i = 0;i < numComponents;++i) {
            	CON_SPEC component;
                try {
                    component = (CON_SPEC)algSeq.getComponentAt(i);
                }
                catch (Exception cause) {
                    throw new CodingException("components must be CON_SPECs", cause);
                }
                int tag = component.getAsnType().getTag();
                
                switch (tag) {
                	case 0:	{ 	// HashAlgorithm hashAlgorithm [0]
                		try {
                			if (this.hashAlgorithm != null) {
                				throw new CodingException("structure contains multiple 'hashAlgorithm' components");
                			}
                		}
                		catch (Exception cause) {
                			throw cause;
                		}
                        try {
        	        		this.setHashAlgorithm(
        	        				 new AlgorithmID((ASN1Object)component.getValue()));
                        }
                	    catch (Exception cause) {
                	        throw new CodingException("Invalid 'hashAlgorithm' component", cause);
                	    }
                	} break;
                	case 1:	{	// MaskGenAlgorithm maskGenAlgorithm [1]
                		try {
                			if (this.maskGenAlgorithm != null) {
                				throw new CodingException("structure contains multiple 'maskGenAlgorithm' components");
                			}
                		}
                		catch (Exception cause) {
                			throw cause;
                		}
                        try {
                        	this.setMaskGenAlgorithm(
                        			new AlgorithmID((ASN1Object)component.getValue()));
                        }
                	    catch (Exception cause) {
                	        throw new CodingException("Invalid 'maskGenAlgorithm' component", cause);
                	    }
                	} break;
                	case 2: {	// INTEGER saltLength [2]
                		try {
                			if (this.saltLength != null) {
                				throw new CodingException("structure contains multiple 'saltLength' components");
                			}
                		}
                		catch (Exception cause) {
                			throw cause;
                		}
                        BigInteger value = null;
                        try {
                        	value = (BigInteger)(((INTEGER)component.getValue()).getValue());
                        }
                        catch (Exception cause) {
                            throw new CodingException("'saltLength' must be an INTEGER", cause);
                        }
                        try {
   	                		// intValue keeps only the low 32 bits of the decoded INTEGER, so a
   	                		// very large encoded value is stored truncated.
   	                		this.setSaltLength(new Integer(value.intValue()));
                        }
                	    catch (Exception cause) {
                	        throw new CodingException("Invalid 'saltLength' component", cause);
                	    }
                	} break;
                	case 3: {	// INTEGER trailerField [3]
                		try {
                			if (this.trailerField != null) {
                				throw new CodingException("structure contains multiple 'trailerField' components");
                			}
                		}
                		catch (Exception cause) {
                			throw cause;
                		}
                        BigInteger value = null;
                        try {
                        	value = (BigInteger)(((INTEGER)component.getValue()).getValue());
                        }
                        catch (Exception cause) {
                            throw new CodingException("'trailerField' must be an INTEGER", cause);
                        }
                        try {
   	                		this.setTrailerField(new Integer(value.intValue()));
                        }
                	    catch (Exception cause) {
                	        throw new CodingException("Invalid 'trailerField' component", cause);
                	    }
                	} break;
                	default:
		                throw new CodingException("invalid component tag '" + tag + "'");
                }
            }            
        }
        catch (Exception cause) {
            // Every failure, including the IllegalArgumentException from the setters, ends up as a
            // CodingException; fields decoded before the failure stay set.
            throw new CodingException("RSASS-PSS-params decode error", cause);
        }
    }
    // ---------- End ASN1Type methods --------------------------------------

    /**
     * Returns the ASN.1 representation of the object.
     * 
     * @return the ASN.1 representation of the object.
     */
    @Override
    public String toString() {
        return (ASN1.print(this.toASN1Object()));
    }

    /**
     * Assign the specified hash algorithm, after first validating that the
     * parameter represents an allowed RSASS-PSS hash algorithm.
     * 
     * @param hashAlgorithm the hash algorithm parameters to set
     * 
     * @throws IllegalArgumentException if the specified hash algorithm parameters
     * do not specify an allowed RSASS-PSS parameter.
     */
    private void setHashAlgorithm(AlgorithmID hashAlgorithm) {
        try {
            PssEncoding.checkHashAlgorithm(hashAlgorithm);
        }
        catch (IllegalArgumentException cause) {
            throw new IllegalArgumentException("Invalid hash algorithm", cause);
        }
        this.hashAlgorithm = hashAlgorithm;
    }
    
    /**
     * Assigns the specified mask generation algorithm, after first validating
     * that the mask generation function algorithm is an allowed RSASS-PSS
     * algorithm
     * 
     * @param maskGenAlgorithm the mask generation function algorithm to assign
     * 
     * @throws IllegalArgumentException if the parameters of the mask
     * generation function do not represent an allowed digest algorithm.
     * 
     * @see #checkMaskGenAlgorithm(AlgorithmID)
     */
    private void setMaskGenAlgorithm(AlgorithmID maskGenAlgorithm) {
        try {
            checkMaskGenAlgorithm(maskGenAlgorithm);
        }
        catch (IllegalArgumentException cause) {
            throw new IllegalArgumentException("Invalid mask generation algorithm", cause);
        }
        this.maskGenAlgorithm = maskGenAlgorithm; 
    }
    
    /**
     * Assigns the specified salt length to the RSASS-PSS algorithm parameters.
     * If this parameter is null and a hash algorithm has already been
     * assigned, the salt length is set to the digest length of that hash
     * algorithm; otherwise the given value is assigned as is.
     * 
     * @param saltLength the salt length parameter value to assign to the 
     * RSASS-PSS algorithm parameters.
     * 
     * @throws IllegalArgumentException if the digest length of the assigned
     * hash algorithm cannot be determined.
     */
    private void setSaltLength(Integer saltLength) {
    	// An explicit value is stored as given, and so is null when no hash is set yet; otherwise
    	// null becomes the digest length of the hash.
    	if (saltLength != null || this.hashAlgorithm == null) {
    		this.saltLength = saltLength;
    	}
    	else if (saltLength == null && this.hashAlgorithm != null) {
    		try {
    			this.saltLength = new Integer(AlgorithmID.MessageDigestAlgs.getDigestLength(this.hashAlgorithm));
    		}
    		catch (NoSuchAlgorithmException cause) {
    			throw new IllegalArgumentException("Unsupported hash algorithm; the algorithm " +
    					"parameters reference a digest algorithm for which an implementation does " +
    					"not exist (" + this.hashAlgorithm.toMessageString() + ")", cause);
    		}
    	}
    }
    
    /**
     * Assigns the trailer field parameter.
     * 
     * @param trailerField the trailer field parameter value to be assigned
     */
    private void setTrailerField(Integer trailerField) {
        this.trailerField = trailerField;
    }

    private void checkMaskGenAlgorithm(AlgorithmID maskGenAlg) 
		    throws IllegalArgumentException {
        // Null means the default MGF1 with SHA-1 and passes without checks.
        if (maskGenAlg == null) return;

        ObjectID algorithm   = maskGenAlg.getAlgorithm();
        ASN1Object algParams = maskGenAlg.getParameters();

        try {
            // Only MGF1 has its parameters checked, and they must form an allowed hash
            // AlgorithmID; any other algorithm OID is accepted as it is.
            if (ObjectID.Algorithms.id_mgf1.equals(algorithm)) {
                try {
                    try {
                        PssEncoding.checkHashAlgorithm(new AlgorithmID(algParams));
                    }
                    catch (CodingException cause) {
                        throw new IllegalArgumentException(
                                "Algorithm parameters must be an ALGORITHM-IDENTIFIER", cause);
                    }
                    catch (IllegalArgumentException cause) {
                        throw new IllegalArgumentException(
                                "Algorithm parameters must be an ALGORITHM-IDENTIFIER " +
                                "in set OAEP-PSSDigestAlgorithms", cause);
                    }
                }
                catch (IllegalArgumentException cause) {
                    throw new IllegalArgumentException(
                            "Found mask generation function algorithm '" +
                            algorithm.getName() + "' with invalid algorithm parameters", cause);
                }
            }
        }
	    catch (IllegalArgumentException cause) {
	    	throw new IllegalArgumentException(
	    			"ALGORITHM-IDENTIFIER is not an allowed mask generation function algorithm", cause);
	    }
	}    
}
