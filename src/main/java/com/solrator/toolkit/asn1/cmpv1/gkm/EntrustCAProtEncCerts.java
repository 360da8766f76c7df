package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An ASN1 type for the Entrust CA Protection Certificates attribute value.
 *
 * The Entrust CA Protection Certificates is defined as follows:
 * <pre>
 *    EntrustCAProtEncCerts ::= SEQUENCE OF Certificate
 * </pre>
 *
 */
public class EntrustCAProtEncCerts implements ASN1Type
{
    /** ASN1 object identifier for Entrust CA Protection Certificates. */
    public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.20", "entrustCAProtEncCerts");

    /** The Entrust CA Protected Encryption Certificates. */
    private List<X509Certificate> caProtEncCerts;

    public EntrustCAProtEncCerts (X509Certificate[] caProtEncCerts) {
        // The list must exist before setCAProtEncCerts because addCAProtEncCert appends to it.
        this.caProtEncCerts = new LinkedList<X509Certificate>();
        setCAProtEncCerts (caProtEncCerts);
    }
    
    /**
     * Constructor for an EntrustCAProtEncCerts structure.
     *
     * @param obj an ASN.1 object representing an EntrustCAProtEncCerts
     *
     * @exception CodingException if something goes wrong with the ASN.1 representation
     */
    public EntrustCAProtEncCerts (ASN1Object obj)
            throws CodingException
    {
        // The list is created before decode because decode starts by clearing it.
        caProtEncCerts = new LinkedList<X509Certificate>();
        decode (obj);
    }
    
    /**
     * Returns the Entrust CA Protected Encryption Certificates.
     *
     * @return The Entrust CA Protected Encryption Certificates.
     */
    public X509Certificate[] getCAProtEncCerts() {
        X509Certificate[] certArr = new X509Certificate[caProtEncCerts.size()];
        certArr = caProtEncCerts.toArray (certArr);
        return certArr;
    }
    
    private void setCAProtEncCerts (X509Certificate[] caProtEncCerts) 
    {
        try {
            if (caProtEncCerts == null) {
                throw new IllegalArgumentException ("'EntrustCAProtEncCerts' cannot be null");
            }
                // Null entries are skipped by addCAProtEncCert, so the stored list can be shorter
                // than the array.
                int len = caProtEncCerts.length;
                for (int i=0; i<len; i++) {
                    addCAProtEncCert (caProtEncCerts[i]);
                }
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }
    
    public void addCAProtEncCert (X509Certificate caProtEncCert) {
        try {
            // Null certificates are dropped rather than stored, so toASN1Object never meets a null
            // element.
            if (caProtEncCert != null) {
                caProtEncCerts.add (caProtEncCert);
            }
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Method to read the ASN.1 image of a EntrustCAProtEncCertsSyntax structure.
     *
     * @param obj an ASN.1 image of a EntrustCAProtEncCertsSyntax structure.
     *
     * @exception CodingException if something goes wrong with the ASN.1 representation
     */
    @Override
    public void decode (ASN1Object obj)
            throws CodingException
    {
        // Clearing first makes decode replace the contents instead of appending to them.
        caProtEncCerts.clear();

        try {
            if (obj == null) {
                throw new IllegalArgumentException ("'EntrustCAProtEncCertsSyntax' cannot be null");
            }
            try {
                SEQUENCE st = (SEQUENCE) obj;
                X509Certificate[] arr = new X509Certificate[st.countComponents()];
                for (int i=0; i<st.countComponents(); i++) {
                    ASN1Object oc = st.getComponentAt(i);
                    try {
                        // A null component leaves its array slot null, which setCAProtEncCerts
                        // then skips.
                        if (oc == null) continue;
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    arr[i] = new X509Certificate();
                    arr[i].decode (oc);
                }

                setCAProtEncCerts (arr);
            }
            catch (Exception e) {
                // Cast failures, certificate parse errors and a null argument are all reported as
                // this CodingException with the cause attached.
                throw new CodingException("'EntrustCAProtEncCertsSyntax' must be a SEQUENCE of X509Certificate", e);
            }
        }
        catch (Exception e) {
            throw new CodingException("EntrustCAProtEncCertsSyntax decode error", e);
        }
    }

    /**
     * Method to returns a printable string representation of this object for debugging purpose.
     *
     * @return A printable String containing the nested ASN1 structure of the encoded EntrustCAProtEncCertsSyntax.
     */
    @Override
    public String toString() {

        return ASN1.print (toASN1Object());
    }

    /**
     * Method to ASN.1 image a EntrustCAProtEncCertsSyntax structure.
     *
     * @return an ASN.1 image of a EntrustCAProtEncCertsSyntax structure.
     */
    @Override
    public ASN1Object toASN1Object () {

        SEQUENCE sequence = new SEQUENCE();
        Iterator iter = caProtEncCerts.iterator(); 
        try {
            while (iter.hasNext()) {
                // Certificates are written in the order they were added or decoded.
                sequence.addComponent (((X509Certificate)iter.next()).toASN1Object());
            }
            return sequence;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }
}
