/*
 * Looks up CA cross-certificate pairs in an LDAP directory, either under a subject name through
 * the ValidationInfo's directory or at the location given by an LDAP URL, and turns each stored
 * pair into its forward and reverse X.509 certificates. Both findCerts overloads hand the raw
 * attribute values to parseCrossCertificates, which builds the CertificateSet. Results of URL
 * lookups are kept in a per-instance map keyed by the URL string; clearCache empties it and
 * useCache sets whether new results are stored.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.structures.CrossCertificatePair;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.LdapURL;
import com.solrator.toolkit.util.net.LDAPConnection;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;

public class CACrossCertCS extends CertificateStore
{

    /**
     * Returns null when no directory is configured, when the name can't be rendered in RFC 2253
     * form, or when the entry has no crossCertificatePair values. The principal is cast to iaik
     * Name, so any other Principal type throws ClassCastException.
     */
    public CertificateSet findCerts(Principal principal)
        throws CertificationException
    {
        // Stays null until parsing, so naming errors other than time-outs and communication
        // failures end in a null result.
        CertificateSet certificateset = null;
        byte abyte0[][];
        try
        {
            LdapDirectory ldapdirectory = validationInfo.getDirectory();
            if(ldapdirectory == null)
                return null;
            if(log.isFinestTraceEnabled())
            {
                log.trace("CACrossCertCS - Subject: ");
                log.trace(principal.getName());
            }
            Name name = (Name)principal;
            abyte0 = ldapdirectory.getAttr(name.getRFC2253String(), "crossCertificatePair");
            if(abyte0 == null)
                return null;
        }
        catch(RFC2253NameParserException rfc2253nameparserexception1)
        {
            return null;
        }
        catch(NamingException namingexception)
        {
            // Only time-outs and communication failures are reported to the caller
            if(!(namingexception instanceof TimeLimitExceededException) && !(namingexception instanceof CommunicationException))
                return certificateset;
            throw new CertificationException("Could not find certificates due to a Directory communication error", namingexception);
        }
        certificateset = parseCrossCertificates(abyte0);
        return certificateset;
    }

    /**
     * Each array element is decoded as a CrossCertificatePair on its own, and an element that
     * throws CertificateException is traced and skipped while the rest are still read. For each
     * pair the forward certificate goes in before the reverse one, and a missing half is left out,
     * so n pairs give at most 2n certificates. An empty array gives an empty set; null comes back
     * only if the set itself can't be created.
     */
    private CertificateSet parseCrossCertificates(byte abyte0[][])
    {
        CertificateSet certificateset;
        try
        {
            certificateset = new CertificateSet();
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            log.trace("Could not find class iaik.x509.X509Certificate!");
            return null;
        }
        byte abyte1[];
        X509Certificate x509certificate;
        int i = abyte0.length;
        for(int j = 0; j < i; j++)
            try
            {
                abyte1 = abyte0[j];
                CrossCertificatePair crosscertificatepair = new CrossCertificatePair(abyte1);
                X509Certificate x509certificate1 = crosscertificatepair.getForwardCertificate();
                if(x509certificate1 != null)
                {
                    certificateset.addElement(x509certificate1);
                    if(log.isFineTraceEnabled())
                    {
                        log.trace("CACrossCertCS - forward: ");
                        log.trace(x509certificate1.getIssuerDN().getName());
                        log.trace("->");
                        log.trace(x509certificate1.getSubjectDN().getName());
                    }
                }
                x509certificate = crosscertificatepair.getReverseCertificate();
                if(x509certificate != null)
                {
                    certificateset.addElement(x509certificate);
                    if(log.isFineTraceEnabled())
                    {
                        log.trace("CACrossCertCS - reverse: ");
                        log.trace(x509certificate.getIssuerDN().getName());
                        log.trace("->");
                        log.trace(x509certificate.getSubjectDN().getName());
                    }
                }
            }
            catch(CertificateException certificateexception)
            {
                log.trace("Could not parse as CACrossCerts...", TraceLevel.FINE);
            }

        return certificateset;
    }

    /**
     * Starts with caching on and an empty cache. A null ValidationInfo throws
     * NullPointerException, so later lookups can rely on validationInfo being set.
     */
    public CACrossCertCS(ValidationInfo validationinfo)
    {
        cache = new HashMap();
        validationInfo = null;
        cacheEnabled = true;
        if(validationinfo == null)
        {
            throw new NullPointerException();
        } else
        {
            validationInfo = validationinfo;
            return;
        }
    }

    /**
     * Serves two GeneralName kinds: type 4, a directory name, is passed to findCerts(Principal),
     * and type 6, a URI, is searched only when it is an LDAP URL. Any other type, or a non-LDAP
     * URI, gives null.
     */
    public CertificateSet findCerts(GeneralName generalname)
        throws CertificationException
    {
        // A new connection object is built on every call, even when the answer comes from the
        // cache or the name is not a URI.
        LDAPConnection ldapconnection = new LDAPConnection(validationInfo);
        Object obj = null;
        if(generalname.getType() != 6)
            try
            {
                if(generalname.getType() == 4)
                    return findCerts((Principal)generalname.getName());
            }
            catch(Exception exception4)
            {
                throw exception4;
            }
        else
        {
            String s = generalname.getName().toString();
            if(LdapURL.isLdapURL(s))
            {
                LdapURL ldapurl;
                try
                {
                    ldapurl = new LdapURL(s);
                    // The cache is checked even after useCache(false), so entries stored earlier
                    // keep being returned until clearCache. A cached null is returned as null
                    // without a new search.
                    if(cache.containsKey(s))
                    {
                        log.trace("This LDAP URI has already been searched... ");
                        return (CertificateSet)cache.get(s);
                    }
                }
                catch(Exception exception1)
                {
                    throw new CertificationException("LDAP URI contains an incorrect format: " + s);
                }
                String s1 = ldapurl.getAttributes();
                CertificateSet certificateset = null;
                // The search runs only if the URL's attribute list contains the cross-certificate
                // attribute name as a substring. Otherwise certificateset stays null and that null
                // is cached for the URL, and the same happens when the directory returns no
                // values.
                if(s1.indexOf(CertType.CROSSCERT.getDirectoryAttributeName()) != -1)
                {
                    byte abyte0[][] = ldapconnection.getAttributeByType(CertType.CROSSCERT, new GeneralNames(generalname));
                    if(abyte0 != null)
                        certificateset = parseCrossCertificates(abyte0);
                }
                try
                {
                    if(cacheEnabled)
                        cache.put(s, certificateset);
                    return certificateset;
                }
                catch(Exception exception2)
                {
                    throw exception2;
                }
            } else
            {
                return null;
            }
        }
        return null;
    }

    public void clearCache()
    {
        cache.clear();
    }

    public void useCache(boolean flag)
    {
        cacheEnabled = flag;
    }

    static final boolean DEBUG_ENABLED = false;
    private HashMap cache;
    private ValidationInfo validationInfo;
    private boolean cacheEnabled;
}
