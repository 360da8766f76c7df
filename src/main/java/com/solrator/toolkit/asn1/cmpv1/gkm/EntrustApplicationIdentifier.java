package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * An ASN1 type for the Entrust Application Identifier attribute value.
 *
 * The Entrust Application Identifier is encoded as follows:
 * <pre>
 *   id-entrust-applicationIdentifier  OBJECT IDENTIFIER ::=
 *     { id-entrust 8 }
 *
 *   ApplicationIdentifier ::= SEQUENCE {
 *     applicationID    OCTET STRING,
 *     applicationName  UTF8String OPTIONAL }
 * </pre>
 */
public class EntrustApplicationIdentifier implements ASN1Type
{
    /** ASN1 object identifier for Entrust Application Identifier. */
    public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.8", "entrustApplicationIdentifier");

    /** The application ID. */
    private byte[] applicationId;

    /** Client generated text message identifying the application. */
    private String applicationName;

    /**
     *  Constructor for an EntrustApplicationIdentifier structure.
     * Creates an Entrust Application Identifier without an application name.
     *
     * @param applicationId Application-specific binary encoded identifier of the application entity.
     */
    public EntrustApplicationIdentifier (byte[] applicationId) {
        // Goes through the setter so a null application ID is rejected when constructing.
        setApplicationId (applicationId);
    }

    /**
     *  Constructor for an EntrustApplicationIdentifier structure.
     *
     * @param obj an ASN.1 object representing an EntrustApplicationIdentifier
     *
     * @exception CodingException if something goes wrong with the ASN.1 representation
     */
    public EntrustApplicationIdentifier (ASN1Object obj)
            throws CodingException
    {
        decode (obj);
    }

    /**
     * Returns the application specific binary encoded identifier of the client Entrust Application Identifier.
     *
     * @return The byte array containing the application ID.
     */
    public byte[] getApplicationID () {
        return applicationId;
    }

    /**
     * Returns the client generated string describing this Entrust Application Identifer.
     *
     * @return A client generated string describing this Entrust Application Identifer.
     */
    public String getApplicationName () {
        return applicationName;
    }

    private void setApplicationId (byte[] applicationId) {
        try {
            if (applicationId == null) {
                throw new IllegalArgumentException ("'applicationID' cannot be null");
            }
            // The caller's array is stored directly, so later changes to it change this
            // identifier.
            this.applicationId = applicationId;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public void setApplicationName (String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Method to read the ASN.1 image of a EntrustApplicationIdentifier structure.
     *
     * @param obj an ASN.1 image of a EntrustApplicationIdentifier structure.
     *
     * @exception CodingException if something goes wrong with the ASN.1 representation
     */
    @Override
    public void decode (ASN1Object obj)
            throws CodingException
    {
        try {
            if (obj == null) {
                throw new IllegalArgumentException ("'obj' cannot be null");
            }

            // The optional name is cleared first so a reused instance does not keep a name the new
            // encoding lacks.
            applicationName = null;

            // Verify ASN1 structure type tag first
            SEQUENCE st = null;
            try {
                st = (SEQUENCE) obj;
            }
            catch (Exception e) {
                throw new CodingException("must be a SEQUENCE");
            }

            // Verify ASN1 structure component count ranges second
            int count = st.countComponents();
            // One mandatory applicationID and at most one optional applicationName gives the range
            // of 1 to 2.
            if (count < 1) {
                throw new CodingException("not enough components");
            }
            else if (count > 2) {
                throw new CodingException("too many components");
            }

            // Verify ASN1 component type tags third
            int currentComponentIndex = 0;
            for (int componentIndex = currentComponentIndex; componentIndex < count; componentIndex++) {

                ASN1Object oc = null;
                switch (componentIndex) {
                    case 0: // applicationID is fixed and mandatory
                        try {
                            // Component 0 must be the OCTET STRING; any non-OCTET STRING in that
                            // position fails decode.
                            OCTET_STRING os = (OCTET_STRING) st.getComponentAt(currentComponentIndex++);
                            applicationId = (byte[]) os.getValue();
                        }
                        catch (Exception e) {
                            throw new CodingException("'applicationID' must be an OCTET_STRING");
                        }
                        break;

                    // Only index 1 can reach this branch because the count is capped at 2.
                    default: // the optional applicationName
                        try {
                            oc = st.getComponentAt(componentIndex);
                            try {
                                applicationName = (String)((UTF8String)oc).getValue();
                            }
                            catch (Exception e) {
                                throw new CodingException("'applicationName' component must a UTF8String");
                            }

                        }
                        catch (Exception e) {
                            throw e;
                        }
                        break;
                }
            }

        }
        catch (CodingException e) {
            // Inner errors are wrapped with a prefix naming this structure; the original cause is
            // not chained.
            throw new CodingException("EntrustApplicationIdentifier decode error - " + e.getMessage());
        }
    }

    /**
     * Method to returns a string a printable string representation of this object for debugging purpose.
     *
     * @return A printable String containing the nested ASN1 structure of the encoded EntrustApplicationIdentifier.
     */
    @Override
    public String toString() {
        return ASN1.print (this.toASN1Object());
    }

    /**
     * Method to ASN.1 image a EntrustApplicationIdentifier structure.
     *
     * @return an ASN.1 image of a EntrustApplicationIdentifier structure.
     */
    @Override
    public ASN1Object toASN1Object () {

        SEQUENCE sequence = new SEQUENCE();
        try {
            // Entrust application identifier
            sequence.addComponent(new OCTET_STRING(applicationId));
            // Optional client application name string
            if (applicationName != null) {
                sequence.addComponent(new UTF8String(applicationName));
            }
            return sequence;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }
}
