/*
 * Keeps one process-wide, in-memory graph of unexpired X.509 certificates, reached through
 * Graph(). Each certificate maps to a CertNode, and two indexes map subject and issuer names to
 * the certificates that carry them. insertCertificate uses these indexes to link a new node to its
 * issuers and to the certificates it issued, matched by name alone. deleteCertificate undoes the
 * indexing once a node's reference count is zero or below, and findIssuerNodes narrows the name
 * matches with a real issuer check. Most methods synchronize on the single instance.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class CertificateGraph extends CertificateStore
{

    private CertificateGraph()
    {
        nodes = new Hashtable(89);
        bySubject = new Hashtable(89);
        byIssuer = new Hashtable(89);
    }

    public static CertificateGraph Graph()
    {
        return instance;
    }

    /**
     * Drops every node and index entry and starts again with new empty tables of the same starting
     * capacity.
     */
    public void clear()
    {
        nodes.clear();
        nodes = new Hashtable(89, 0.75F);
        bySubject.clear();
        bySubject = new Hashtable(89, 0.75F);
        byIssuer.clear();
        byIssuer = new Hashtable(89, 0.75F);
    }

    /**
     * The lookup uses the principal's equals and hashCode against the stored subject Name keys.
     * The caller gets a new CertificateSet built from the stored one rather than the indexed set
     * itself; a name with no match gives null.
     */
    public synchronized CertificateSet findCerts(Principal principal)
    {
        CertificateSet certificateset = (CertificateSet)bySubject.get(principal);
        if(certificateset == null)
            return null;
        else
            return new CertificateSet(certificateset);
    }

    /**
     * Any GeneralName whose name object is a Principal is looked up by subject; a null name or any
     * other kind gives null.
     */
    public CertificateSet findCerts(GeneralName generalname)
        throws CertificationException
    {
        if(generalname != null && generalname.getName() instanceof Principal)
            return findCerts((Principal)generalname.getName());
        else
            return null;
    }

    /**
     * Adds without counting a reference, so a certificate already present, or one with the same
     * issuer and serial number, returns false. Null and expired certificates also return false.
     */
    public synchronized boolean addCertificate(X509Certificate x509certificate)
    {
        if(x509certificate == null)
            return false;
        else
            return insertCertificate(x509certificate, false);
    }

    /**
     * Passes false, so the count is not lowered; the node is removed only if its count is already
     * zero or below.
     */
    public synchronized void removeCertificate(X509Certificate x509certificate)
    {
        if(x509certificate == null)
        {
            return;
        } else
        {
            deleteCertificate(x509certificate, false);
            return;
        }
    }

    /**
     * With flag true the call also counts a reference: repeating a stored certificate, or its
     * issuer and serial number, raises the existing node's count and returns true instead of
     * false. The expiry test only compares notAfter with the current time.
     */
    synchronized boolean insertCertificate(X509Certificate x509certificate, boolean flag)
    {
        Date date = new Date();
        if(x509certificate.getNotAfter().before(date))
            return false;
        CertNode certnode = (CertNode)nodes.get(x509certificate);
        Name name;
        CertificateSet certificateset;
        if(certnode != null)
        {
            if(flag)
            {
                certnode.incrementReferenceCount();
                return true;
            } else
            {
                return false;
            }
        }
        name = x509certificate.getIssuerDN();
        certificateset = (CertificateSet)byIssuer.get(name);
        if(certificateset != null)
        {
            // A certificate with the same issuer and serial number is treated as already present
label0:
            {
                // For example, adding a certificate issued by CN=A with serial 5 while CN=A's set
                // already holds serial 5 stops here, even if the two encodings differ, since only
                // the serial number is compared.
                BigInteger biginteger = x509certificate.getSerialNumber();
                Enumeration enumeration = certificateset.elements();
                X509Certificate x509certificate1;
                do
                {
                    if(!enumeration.hasMoreElements())
                        break label0;
                    x509certificate1 = (X509Certificate)enumeration.nextElement();
                } while(!x509certificate1.getSerialNumber().equals(biginteger));
                if(flag)
                {
                    CertNode certnode1 = (CertNode)nodes.get(x509certificate1);
                    certnode1.incrementReferenceCount();
                    return true;
                } else
                {
                    return false;
                }
            }
        }
        if(log4.isFineTraceEnabled())
            log4.trace(Thread.currentThread().getName() + " -- addCertificate starting: " + x509certificate.getIssuerDN().toString() + " " + x509certificate.getSubjectDN().toString() + " " + x509certificate.getSerialNumber().toString(), TraceLevel.FINE);
        // Reached only when a new node will really be added, because expired and duplicate inputs
        // have already returned.
        CertificateChainCache.requestClear();
        CertNode certnode2 = new CertNode(x509certificate);
        if(flag)
            certnode2.incrementReferenceCount();
        nodes.put(x509certificate, certnode2);
        if(certificateset == null)
        {
            X509Certificate ax509certificate3[] = new X509Certificate[1];
            ax509certificate3[0] = x509certificate;
            CertificateSet certificateset1 = new CertificateSet(ax509certificate3);
            byIssuer.put(name, certificateset1);
        } else
        {
            certificateset.addElement(x509certificate);
        }
        Name name1 = x509certificate.getSubjectDN();
        CertificateSet certificateset2 = (CertificateSet)bySubject.get(name1);
        if(certificateset2 == null)
        {
            X509Certificate ax509certificate2[] = new X509Certificate[1];
            ax509certificate2[0] = x509certificate;
            CertificateSet certificateset3 = new CertificateSet(ax509certificate2);
            bySubject.put(name1, certificateset3);
        } else
        {
            certificateset2.addElement(x509certificate);
        }
        // Link certificates issued by the new one, then the new one to its issuers
        CertificateSet certificateset4 = (CertificateSet)byIssuer.get(name1);
        // Each stored certificate whose issuer name equals the new subject gains the new node as
        // an issuer. A self-issued certificate is already in both of its own sets, so both loops
        // link its node to itself.
        if(certificateset4 != null)
        {
            X509Certificate x509certificate2;
            for(Enumeration enumeration1 = certificateset4.elements(); enumeration1.hasMoreElements(); getNode(x509certificate2).addIssuer(certnode2))
                x509certificate2 = (X509Certificate)enumeration1.nextElement();

        }
        // The new node gains every stored certificate whose subject equals its issuer name as an
        // issuer, with no signature check.
        CertificateSet certificateset5 = (CertificateSet)bySubject.get(name);
        if(certificateset5 != null)
        {
            X509Certificate x509certificate1;
            for(Enumeration enumeration2 = certificateset5.elements(); enumeration2.hasMoreElements(); certnode2.addIssuer(getNode(x509certificate1)))
                x509certificate1 = (X509Certificate)enumeration2.nextElement();

        }
        log4.trace(" -- finished.", TraceLevel.FINE);
        return true;
    }

    /**
     * With flag true a reference is released first. The node and its index entries are removed
     * only when the count is zero or below, and a name whose set becomes empty is dropped from its
     * index, so lookups give null rather than an empty set. A certificate not in the graph is
     * ignored.
     */
    synchronized void deleteCertificate(X509Certificate x509certificate, boolean flag)
    {
        CertNode certnode = (CertNode)nodes.get(x509certificate);
        if(certnode == null)
            return;
        if(flag)
            certnode.decrementReferenceCount();
        if(certnode.referenceCount <= 0)
        {
            nodes.remove(x509certificate);
            Name name = x509certificate.getIssuerDN();
            CertificateSet certificateset = (CertificateSet)byIssuer.get(name);
            if(certificateset != null)
            {
                certificateset.removeElement(x509certificate);
                int i = certificateset.size();
                if(i == 0)
                    byIssuer.remove(name);
            }
            Name name1 = x509certificate.getSubjectDN();
            CertificateSet certificateset1 = (CertificateSet)bySubject.get(name1);
            if(certificateset1 != null)
            {
                certificateset1.removeElement(x509certificate);
                int j = certificateset1.size();
                if(j == 0)
                    bySubject.remove(name1);
            }
            certnode.detach();
        }
    }

    public synchronized int getTotalNumberOfCertificates()
    {
        return nodes.size();
    }

    public synchronized X509Certificate[] getCertificates()
    {
        X509Certificate ax509certificate[] = new X509Certificate[nodes.size()];
        int i = 0;
        for(Enumeration enumeration = nodes.elements(); enumeration.hasMoreElements();)
        {
            CertNode certnode = (CertNode)enumeration.nextElement();
            ax509certificate[i] = certnode.certificate;
            i++;
        }

        return ax509certificate;
    }

    synchronized CertNode getNode(X509Certificate x509certificate)
    {
        return (CertNode)nodes.get(x509certificate);
    }

    /**
     * Candidates come from find on the issuer name, which goes through findCerts(Principal) and
     * yields null on a miss. Each candidate is kept only if isIssuer confirms it issued the
     * target, and its node is read from the singleton, which is this object. No match gives an
     * empty list, never null.
     */
    synchronized List findIssuerNodes(X509Certificate x509certificate)
    {
        CertificateSet certificateset = find(x509certificate.getIssuerDN());
        if(certificateset == null)
            return new ArrayList(0);
        ArrayList arraylist = new ArrayList(certificateset.size());
        Enumeration enumeration = certificateset.elements();
        X509Certificate x509certificate1 = null;
        log4.trace("Looking up issuer certificates in certificate graph for the following target certificate", TraceLevel.FINE);
        if(log4.isFineTraceEnabled())
            log4.trace("  Target Certificate: " + CertNode.describe(x509certificate), TraceLevel.FINE);
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            x509certificate1 = (X509Certificate)enumeration.nextElement();
            if(isIssuer(x509certificate1, x509certificate))
            {
                CertNode certnode = instance.getNode(x509certificate1);
                arraylist.add(certnode);
                if(log4.isFineTraceEnabled())
                    log4.trace("  Issuer Certificate: " + CertNode.describe(x509certificate1), TraceLevel.FINE);
            }
        } while(true);
        if(arraylist.isEmpty())
            log4.trace("  0 issuer certificates found", TraceLevel.FINE);
        return arraylist;
    }

    private static TraceLog log4 = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.certstore.CertificateGraph", "CertificateGraph");
    private static CertificateGraph instance = new CertificateGraph();
    /**
     * nodes maps each certificate to its CertNode, and its size is the certificate count.
     * bySubject and byIssuer map a name to the set of stored certificates with that subject or
     * issuer.
     */
    private Hashtable nodes;
    private Hashtable bySubject;
    private Hashtable byIssuer;

}
