/*
 * Defines the lookup contract shared by certificate sources. Subclasses must find certificates by
 * Principal and may override the GeneralName lookup, which otherwise throws; they share helpers
 * for issuer checks and array comparison.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.security.Principal;

public abstract class CertificateStore
{

    public CertificateStore()
    {
    }

    public abstract CertificateSet findCerts(Principal principal)
        throws CertificationException;

    public CertificateSet findCerts(GeneralName generalname)
        throws CertificationException
    {
        throw new CertificationException("findCerts(GeneralName) has not been implemented by this class: " + getClass().getName());
    }

    /**
     * Turns a CertificationException from findCerts into null, so callers can't tell a failed
     * lookup from a lookup with no match.
     */
    public CertificateSet find(Principal principal)
    {
        CertificateSet certificateset = null;
        try
        {
            certificateset = findCerts(principal);
        }
        catch(CertificationException certificationexception)
        {
            certificateset = null;
        }
        return certificateset;
    }

    boolean isIssuer(X509Certificate x509certificate, X509Certificate x509certificate1)
    {
        return X509Certificate.isIssuer(x509certificate, x509certificate1);
    }

    void visitCertificate(X509Certificate x509certificate)
    {
    }

    /**
     * Two references to the same array, or two nulls, count as equal, while a single null does
     * not. Otherwise the lengths must match and elements are compared from the last index down, so
     * {true,false} against {true,true} fails at index 1.
     */
    boolean booleanArraysEqual(boolean aflag[], boolean aflag1[])
    {
        if(aflag == aflag1)
            return true;
        if(aflag == null || aflag1 == null)
            return false;
        int i = aflag.length;
        if(i != aflag1.length)
            return false;
        for(; i-- > 0;)
            if(aflag[i] != aflag1[i])
                return false;

        return true;
    }

    static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.certstore.CertificateStore", "CertificateStore");
    static final boolean debug = false;

}
