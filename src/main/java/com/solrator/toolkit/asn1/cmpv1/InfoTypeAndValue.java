/*
 * Pairs an object identifier with an optional, undecoded ASN.1 value and converts the pair to and
 * from a one- or two-element IAIK SEQUENCE. The public constructors and setType require the type.
 * The value is stored and written back exactly as given, so interpreting it is left to the caller.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class InfoTypeAndValue
		implements ASN1Type {	
	
	protected ObjectID  m_type;
    protected ASN1Object m_value;


    /**
     * Leaves both fields null; only subclasses and classes in this package can call it.
     */
    protected InfoTypeAndValue() {
    }
    
    
    public InfoTypeAndValue(ObjectID type) {
    	setType(type);
    }

    
    public InfoTypeAndValue(ObjectID type, ASN1Object value) {
    	setType(type);
    	setValue(value);
    }

    
    public InfoTypeAndValue(ASN1Object obj)
    		throws CodingException {
    	decode(obj);
    }

    
    public ObjectID getType() {
    	return m_type;
    }
    
    
    public ASN1Object getValue() {
    	return m_value;
    }
    
    
    protected void setType(ObjectID type) {
    	if (type == null)  {
    		throw new IllegalArgumentException("'type' cannot be null");	
    	}
    	m_type = type;
    }

    
    public void setValue(ASN1Object value) {
    	m_value = value;
    }
    
    
    /**
     * -- decoding 
	 */
	public void decode(ASN1Object obj)
			throws CodingException {
		if (obj == null)  {
			throw new IllegalArgumentException("'obj' cannot be null");	
		}
		// Only the value is reset, because a one-element input must leave it null; the type is
		// always overwritten below or the decode fails.
		m_value = null;

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE)obj;
			} catch (Exception ex) {
				throw new CodingException("InfoTypeAndValue must be a SEQUENCE");
			}
			
			int size = seq.countComponents();

			if (size < 1) {
				throw new CodingException("not enough components");
			}
			// Size 1 means the type alone, and size 2 means the type plus a value.
			if (size > 2) {
				throw new CodingException("too many components");
			}
			
			int componentCount = 0;
			
			try {
				m_type = (ObjectID)seq.getComponentAt(componentCount++);
			} catch (Exception ex) {
				throw new CodingException("'type' must be an ObjectID");
			}

			try {
				if (size == 2) {
					// The value is kept as the raw ASN1Object without any check of its type.
					m_value = (ASN1Object)seq.getComponentAt(componentCount++);
				}
			} catch (Exception ex) {
				throw ex;
			}
		} 
		catch (Exception ex)  {
			// Any failure, including the CodingExceptions thrown above, is wrapped into one
			// CodingException carrying this prefix.
			throw new CodingException("InfoTypeAndValue decode error - " 
				+ ex.getMessage());
		}
	}

	
    
    /**
     * -- encoding 
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE s = new SEQUENCE();
	
		try {
			s.addComponent(m_type);
		
			if (m_value != null) {
				s.addComponent(m_value);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return s;
	}
	    
    

    public String toString() {
        return ASN1.print(toASN1Object());
    }

}
