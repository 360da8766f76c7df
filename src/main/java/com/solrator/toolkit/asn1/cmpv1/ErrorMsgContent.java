/*
 * Holds a CMPv1 ErrorMsgContent and converts it to and from an IAIK ASN.1 SEQUENCE. It has a
 * required PKIStatusInfo, an optional error code and an optional list of detail texts. Callers
 * build it from a status and add the code and details through setters, or decode it from an
 * ASN1Object. decode tells the untagged optional parts apart by their universal type: INTEGER for
 * the code and a SEQUENCE of UTF8String for the details. toASN1Object writes them back in the
 * order status, code, details, and toMessageString renders the same data as one readable line.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the ErrorMsgContent structure defined by CMPv1. 
 */

public class ErrorMsgContent
		implements ASN1Type {	
	
	// -- info members
    private PKIStatusInfo pkiStatusInfo;
    
    /**
     * Null means the optional INTEGER is absent, and encoding then leaves it out.
     */
    private BigInteger errorCode;
    
    /**
     * List of String; null means there are no details, which getErrorDetails reports as null
     * rather than as an empty array.
     */
    private List errorDetails;

    
    public ErrorMsgContent(PKIStatusInfo pkiStatusInfo)
    		throws IllegalArgumentException {
    	setPKIStatusInfo(pkiStatusInfo);
    }

    
	public ErrorMsgContent(ASN1Object obj)
			throws CodingException, IllegalArgumentException {
		decode(obj);
	}

    public PKIStatusInfo getPKIStatusInfo() {
    	return pkiStatusInfo;
    }

    
    public BigInteger getErrorCode() {
    	return errorCode;
    }
    
    
    public String[] getErrorDetails() {
    	if (errorDetails == null) {
    		return null;
    	}
    	// Returns a new array, so changes made to it do not reach the stored list.
    	return (String[])errorDetails.toArray(new String[errorDetails.size()]);
    }
    
    
    private void setPKIStatusInfo(PKIStatusInfo pkiStatusInfo)
    		throws IllegalArgumentException {
    	
    	if (pkiStatusInfo == null)  {
    		throw new IllegalArgumentException("'pkiStatusInfo' cannot be null");	
    	}
    	this.pkiStatusInfo = pkiStatusInfo;
    }

    
    public void setErrorCode(BigInteger errorCode) {
    	this.errorCode = errorCode;
    }
    
    
    /**
     * Replaces any existing details with a copy of the given array. Null clears them, while an
     * empty array leaves an empty list, which toMessageString treats as having no details.
     */
    public void setErrorDetails(String[] errorDetails) {
    	
    	if (errorDetails == null) {
    		this.errorDetails = null;
    	}
    	else {
    		int size = errorDetails.length;
    		
    		this.errorDetails = new ArrayList(size);
    		
    		for (int c = 0; c < size; c++) {
    			this.errorDetails.add(errorDetails[c]);
    		}
    	}
    }
    
    
    /**
     * Appends one detail and creates the list on first use; null input is ignored, so this method
     * never adds null entries.
     */
    public void addErrorDetails(String errorDetails) {
    	if (errorDetails == null) {
   			return;
    	}
    	if (this.errorDetails == null) {
    		this.errorDetails = new ArrayList();
    	}
   		this.errorDetails.add(errorDetails);
    }
   
    
	/**
	 * Decode from a ASN encoded ASN1Object  
	 */
	public void decode(ASN1Object obj)
			throws CodingException, IllegalArgumentException {
		if (obj == null)  {
			throw new IllegalArgumentException("'obj' cannot be null");	
		}
		
		// Resets the optional fields so a decode into a reused object does not keep an old code or
		// old details; pkiStatusInfo is always overwritten below or the decode fails.
		errorCode = null;
		errorDetails = null;
		
		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE)obj;
			} catch (Exception ex) {
				throw new CodingException("must be a SEQUENCE");
			}
			
			int size = seq.countComponents();

			if (size < 1) {
				throw new CodingException("not enough components");
			}
			if (size > 3) {
				throw new CodingException("too many components");
			}

			int componentCount = 0;
			
			// -- PKIStatusInfo
			try {
				// Component 0 is always the status; at most two untagged optional components may
				// follow it.
				pkiStatusInfo = new PKIStatusInfo(obj.getComponentAt(componentCount++));
			} catch (Exception ex) {
				throw new CodingException("'pkiStatusInfo': " + ex.getMessage());
			}
			
			// -- check for the other components
			for (; componentCount < size; componentCount ++ ) {
				ASN1Object obj2 = seq.getComponentAt(componentCount);
				// The untagged optional components are identified by universal type rather than by
				// position. For example, [status, INTEGER 7] sets errorCode to 7, while [status,
				// SEQUENCE{UTF8String}] sets only the details.
				ASN asnType = obj2.getAsnType();

				// -- errorCode - is an INTEGER
				if (asnType.equals(ASN.INTEGER)) {
					if (errorCode != null) {
						throw new CodingException("structure contains multiple 'errorCode' components");
					}
					try {
						errorCode = (BigInteger)((INTEGER)obj2).getValue();
					} catch (Exception ex) {
						throw new CodingException("'errorCode' must be an INTEGER");
					}
				}
				
				// -- errorDetails - is a SEQUENCE of UTF8String
				else if (asnType.equals(ASN.SEQUENCE)) {
					if (errorDetails != null) {
						throw new CodingException("structure contains multiple 'errorDetails' components");
					}
					SEQUENCE errorSeq;
					try {
						errorSeq = (SEQUENCE)obj2;
					} catch (Exception ex) {
						throw new CodingException("'errorDetails' must be a SEQUENCE");
					}
					
					int errorSeqSize = errorSeq.countComponents();
					
					if (errorSeqSize < 1) {
						throw new CodingException("'errorDetails' must contain at least one component");
					}
				
					// Each element goes through addErrorDetails, which creates the list; any
					// element that is not a UTF8String fails the cast and aborts the whole decode.
					try {
						for (int e = 0; e < errorSeqSize; e++ ) {
							String errorDetail = (String)((UTF8String)errorSeq.getComponentAt(e)).getValue();
							addErrorDetails(errorDetail);
						}
					} catch (Exception ex) {
						throw new CodingException("'errorDetails' components must be UTF8Strings");
					}
				}
				else {
					throw new CodingException("invalid optional component: " + asnType);
				}
			}
		} 
		catch (CodingException ex)  {
			// Only CodingExceptions receive this prefix; other runtime exceptions pass out
			// unchanged.
			throw new CodingException("ErrorMsgContent decode error - " 
				+ ex.getMessage());
		}
	}
    
	
	/**
	 * Convert to an ASN.1 encoded ASN1Object  
	 */

	public ASN1Object toASN1Object() {
		SEQUENCE s = new SEQUENCE();
		try {
			s.addComponent(pkiStatusInfo.toASN1Object());
	
			// -- errorCode (optional)
			if (errorCode != null) {
				INTEGER errorCodeInt = new INTEGER(errorCode);
				s.addComponent(errorCodeInt);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		// -- errorDetails (optional)
		if (errorDetails != null) {
			// The details are nested in their own SEQUENCE, one UTF8String per entry in list
			// order.
			int size = errorDetails.size();
			SEQUENCE errorDetailsSeq = new SEQUENCE();
			try {
				for (int e = 0; e < size; e++) {
					errorDetailsSeq.addComponent(new UTF8String((String)errorDetails.get(e)));
				}				
			}  catch (IllegalArgumentException e) {
				throw e;
			}
			s.addComponent(errorDetailsSeq);
		}
		
		return s;
	}
	
	
    
    public String toString() {
        return ASN1.print(toASN1Object());
    }

    
    /**
     * For code 42 and two details this builds "(42) <status text> - disk full; retry later".
     * Without a code the parenthesised part is left out, and without details the " - " part is
     * left out.
     */
    public String toMessageString() {
    	StringBuffer buffer = new StringBuffer();
    	
    	try {
    		if (errorCode != null) {
	    		buffer.append("(");
	    		buffer.append(errorCode);
	    		buffer.append(") ");
	    	}
     		buffer.append(pkiStatusInfo.toMessageString());
    	}
    	catch (IllegalArgumentException e) {
    		throw e;
    	}
    	
    	if (errorDetails != null && errorDetails.size() != 0) {
    		buffer.append(" - ");
    		int size = errorDetails.size();
    		
    		try {
    			for (int c = 0; c < size; c++) {
    				// The separator goes before every entry except the first.
    				if (c != 0) {
    					buffer.append("; ");
    				}
    				buffer.append(errorDetails.get(c));
    			}
    		} catch (IllegalArgumentException e) {
    			throw e;
    		}
    	}
    	return buffer.toString();
    }
    
}
