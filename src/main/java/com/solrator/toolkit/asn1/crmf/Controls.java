package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.crmf.regCtrl.Authenticator;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.RegToken;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Hashtable;

/**
*
* A collection of controls associated with the request.
* <p>
*
* <pre>
* Controls  ::=  SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue
* 
* AttributeTypeAndValue  ::=  SEQUENCE  {
* type         OBJECT IDENTIFIER,
* value        ANY DEFINED BY type }
*  
* </pre>
* <p>
*/

public class Controls implements ASN1Type {

    /**
     * Keyed by the control's type OID, so there is at most one control per type, and adding a
     * second control of the same type replaces the first.
     */
    private Hashtable controlMap;
    
/**
* Constructs an empty instance.
* <p>
*/

    public Controls() {
        controlMap = new Hashtable(); 
    }

/**
* Constructs an instance containing one control.
* <p>
*
* @param  control
*         The control to be added. Cannot be null.
*
* @exception  IllegalArgumentException
*             if the control is null, or its value is invalid for its type.
*/

    public Controls(AttributeTypeAndValue control) {
        
        if (control == null) {
            throw new IllegalArgumentException("Controls - 'control' cannot be null");
        }
        controlMap = new Hashtable(); 
        addControl(control);
    }

/**
* Constructs an instance from the specified object decoding bytes. 
* <p>
*
* @param  object
*         The object containing the Controls ASN.1 encoding.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a Controls.
*/

    public Controls(ASN1Object object) throws CodingException {

        decode(object);
    }


/**
* Gets the control with the specified OID.
* <p>
*
* @param  oid
*         The OID of the desired control. Cannot be null.
*
* @return The control with the specified value; null if it does not exist.
*/

    public AttributeTypeAndValue getControl (ObjectID oid) {

        // Hashtable rejects a null key with a NullPointerException, so the oid must not be null.
        AttributeTypeAndValue control = (AttributeTypeAndValue)(controlMap.get(oid));
        if (control != null) {
            return control;
        }
        return (null);
    }

/**
* Gets the array of controls.
* <p>
*
* @return The array of controls; an empty array if there aren't any.
*/

    public AttributeTypeAndValue[] getControls () {

            int numControls = controlMap.size();
            if (numControls == 0) {
                return (new AttributeTypeAndValue[0]);
            }
            // Hashtable enumeration order is not insertion order. The array is filled back to
            // front, so its order, and the encoding order, can differ from the order controls were
            // added or decoded.
            Enumeration elements = controlMap.elements();
            AttributeTypeAndValue[] controlArray = new AttributeTypeAndValue[numControls];
            for (int i=0; i<numControls; i++) {
                controlArray[numControls-1-i] = (AttributeTypeAndValue)elements.nextElement();
            }
            return (controlArray);
    }

/**
* Counts the number of controls.
* <p>
*
* @return The total number of controls.
*/

    public int countControls () {

        return (controlMap.size());
    }

/**
* Adds a control.
* <p>
*
* @param  control
*         The AttributeTypeAndValue object containing the control to be added.
*         Ignored if null.
*
* @exception  IllegalArgumentException
*             if the control is of a known type but its value is invalid for that type.
*/

    public void addControl (AttributeTypeAndValue control) {

        // A null control is silently ignored rather than rejected.
        if (control == null) {
            return;
        }

        // check to see whether the known control values can be decoded
        // we will replace the control with the more specific subclass, if so.

        ObjectID type = control.getType();

        // Known control types are re-parsed into their specific subclass, so getControl can
        // return, for example, a RegToken. Any parse failure becomes an IllegalArgumentException
        // without the underlying message.
        try {
            if (type.equals(RegToken.oid)) {
                control = new RegToken(control.toASN1Object());
            } else if (type.equals(Authenticator.oid)) {
                control = new Authenticator(control.toASN1Object());
            } else if (type.equals(PKIPublicationInfo.oid)) {
                control = new PKIPublicationInfo(control.toASN1Object());
            } else if (type.equals(PKIArchiveOptions.oid)) {
                control = new PKIArchiveOptions(control.toASN1Object());
            } else if (type.equals(OldCertId.oid)) {
                control = new OldCertId(control.toASN1Object());
            } else if (type.equals(ProtocolEncrKey.oid)) {
                control = new ProtocolEncrKey(control.toASN1Object());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Controls - the control has an invalid 'value' for its 'type'");
        }

        // Replaces any existing control with the same type.
        controlMap.put(type, control);
    }

/**
* Decodes an object containing an ASN.1 DER encoding of a Controls
* and assigns the values to this object's attribute variables.
* <p>
*
* @param  object
*         The object containing the decoding bytes.
*
* @exception  iaik.asn1.CodingException
*             If the object does not contain a valid ASN.1 encoding of a Controls.
*/

    public void decode (ASN1Object object) throws CodingException {

        // Starts from a fresh map so controls from an earlier decode never survive. If decoding
        // fails partway, the map keeps the controls added before the failure.
        controlMap = new Hashtable(); 

        ASN1Object item = null;
        try {
            try {
                // A non-SEQUENCE fails the cast and is reported as a CodingException.
                item = ((SEQUENCE)object);
            } catch (Exception e) {
                throw new CodingException("must be a SEQUENCE");
            }

            int numItems = item.countComponents();
            // SIZE(1..MAX): an empty SEQUENCE is rejected.
            if (numItems < 1) {
                throw new CodingException("must contain at least one component");
            } 

            for (int i = 0;  i < item.countComponents(); i++) {
                
                AttributeTypeAndValue attr = null;
                try {
                    attr = new AttributeTypeAndValue(item.getComponentAt(i));
                } catch (Exception e) {
                    throw new CodingException("'control': "+e.getMessage());
                }
                // An IllegalArgumentException from addControl is caught by the outer handler and
                // rethrown as a CodingException.
                addControl(attr);
            }

        } catch (Exception e) {
            throw new CodingException("Controls decode failed - "+e.getMessage());
        }
    }

/**
* Gets an ASN1Object containing the binary DER encoding of this object.
* <p>
*
* @return An ASN1Object containing the binary DER encoding.
*/

    public ASN1Object  toASN1Object() {

        SEQUENCE seq = new SEQUENCE();
        // With no controls this produces an empty SEQUENCE, which decode does not accept.
        AttributeTypeAndValue[] controls = getControls();
        for (int i=0; i<controls.length; i++) {
            seq.addComponent(controls[i].toASN1Object());
        }
        return seq;
    }

/**
* Gets a string representation of this object.
* <p>
*
* @return A String containing the ASN.1 type; possibly over multiple lines.
*/

    public String  toString() {
        return (ASN1.print(this.toASN1Object()));
    }
}
