/*
 * Looks up CA and user certificates in an LDAP directory, either by a directory name through the
 * LdapDirectory held by the ValidationInfo or by an LDAP URL through an LDAPConnection. Both paths
 * fetch raw attribute values as byte arrays, parse each value into an X509Certificate while
 * skipping values that fail, and join the CA set with the user set. URL lookups are cached under
 * the URL string; directory-name lookups are not cached. In the directory-name path, timeouts and
 * communication failures become a CertificationException, and other failures give null.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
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
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;

/**
 * A certificate store that looks up certificates in an LDAP directory.
 * 
 */
class LdapCertificateStore extends CertificateStore
{
    final static boolean DEBUG = false;

    /**
     * a cache of certs requested.
     */
    private HashMap cache = new HashMap(); // URL -> CertificateSet

    /**
     * The constructor requires this to be non-null. findCerts(Principal) reads the directory from
     * it on every call, so the directory setting is taken at lookup time, not at construction.
     */
    private ValidationInfo validationInfo = null;

    /**
     * This flag only controls whether new results are stored. Cached hits are still returned while
     * it is false, until clearCache runs.
     */
    private boolean cacheEnabled = true;

    @Override
    public CertificateSet findCerts(Principal name) throws CertificationException
    {
        LdapDirectory directoryInfo = validationInfo.getDirectory();

        // With no directory configured no lookup is possible, so the result is null rather than an
        // empty set.
        if (directoryInfo == null)
            return null;

        CertificateSet pkc = null;
        CertificateSet cacerts = null;

        try
        {
            // Both sets start empty, so an absent attribute adds an empty set to joinsets. A
            // present attribute whose values all fail to parse replaces its set with null.
            pkc = new CertificateSet();
            cacerts = new CertificateSet();
            // The cast requires an iaik Name. Any other Principal type throws ClassCastException,
            // which none of the catch blocks below handle.
            String dn = ((Name) name).getRFC2253String();
            String cacertattribute = "cACertificate";
            byte[][] caattr = directoryInfo.getAttr(dn, cacertattribute);

            if (caattr != null)
                cacerts = parseCertificates(caattr);

            String usercertattribute = "userCertificate";
            byte[][] userattr = directoryInfo.getAttr(dn, usercertattribute);

            if (userattr != null)
                pkc = parseCertificates(userattr);
        }
        catch (RFC2253NameParserException ex2)
        {
            // A DN that cannot be rendered is treated as having no certificates rather than as an
            // error.
            return null;
        }
        catch (NamingException nex)
        {
            // Only these two failures propagate, so callers can tell an unreachable directory from
            // an entry that has no certificates.
            if (nex instanceof TimeLimitExceededException || nex instanceof CommunicationException)
                throw new CertificationException(
                        "Could not find certificates due to a Directory communication error", nex);

            return null;
        }
        catch (ClassNotFoundException cnf)
        {
            return null;
        }

        return CertificateSet.joinsets(cacerts, pkc);
    }

    /**
     * Constructs a new LdapCertificateStore.
     * 
     */
    public LdapCertificateStore(ValidationInfo validationInfo)
    {
        if (validationInfo == null)
            throw new NullPointerException();

        this.validationInfo = validationInfo;
    }

    /**
     * Given an endpoint to search, this method will search the LDAP directory for the
     * certificates at that location. The identifier is a directory name or an LDAP URL.
     * 
     * @param ident
     *            the directory name or LDAP Url of the point to search.
     * 
     * @return the certificates found at this location, or null if none were found.
     */
    @Override
    public CertificateSet findCerts(GeneralName ident) throws CertificationException
    {
        // Only directory names and URIs are handled. Every other GeneralName type falls through to
        // the final null.
        switch (ident.getType())
        {
            case GeneralName.directoryName:
                Principal name = (Principal) ident.getName();
                return findCerts(name);
            case GeneralName.uniformResourceIdentifier:
                String location = ident.getName().toString();

                if (LdapURL.isLdapURL(location))
                {
                    LdapURL ldapurl = null;

                    try
                    {
                        // The URL is parsed before the cache check, so a badly formatted URL
                        // raises CertificationException. Such a URL is never cached, because
                        // caching happens only after a successful parse. The cache key is the raw
                        // string, so two spellings of the same URL are cached separately.
                        ldapurl = new LdapURL(location);

                        //
                        // if the cache contains this URL, return the cached set
                        //

                        if (cache.containsKey(location))
                        {
                            log.trace("This URL has already been searched... ");

                            return ((CertificateSet) cache.get(location));
                        }
                    }
                    catch (Exception e)
                    {
                        throw new CertificationException(
                                "LDAP URL contains an incorrect format: " + location);
                    }

                    // The attribute list in the URL decides which lookups run, using a substring
                    // match. A list naming only the CA attribute skips the user lookup, and a list
                    // naming neither leaves both sets null.
                    String attribute = ldapurl.getAttributes();

                    CertificateSet cacerts = null;
                    CertificateSet pkc = null;

                    LDAPConnection ldapConnection = new LDAPConnection(this.validationInfo);
                    
                    // look for ca cert
                    if (attribute.indexOf(CertType.CACERT.getDirectoryAttributeName()) != -1)
                    {
                        byte[][] caattr = null;

                        caattr = ldapConnection.getAttributeByType(CertType.CACERT,
                                new GeneralNames(ident));
                        
                        if (caattr != null)
                            cacerts = parseCertificates(caattr);
                    }

                    // look for user cert
                    if (attribute.indexOf(CertType.USERCERT.getDirectoryAttributeName()) != -1)
                    {
                        byte[][] userattr = null;
                        userattr = ldapConnection.getAttributeByType(CertType.USERCERT,
                                new GeneralNames(ident));
                        
                        if (userattr != null)
                            pkc = parseCertificates(userattr);
                    }

                    // Whatever joinsets returns, including its result for two nulls, is cached. A
                    // later call for the same URL then returns it without querying again.
                    CertificateSet retSet = CertificateSet.joinsets(cacerts, pkc);

                    if (cacheEnabled)
                        cache.put(location, retSet);

                    return retSet;
                }

                break;

        }
        
        return null;
    } // end of findCerts()

    /**
     * Returns null for missing or unparsable data instead of throwing, so one bad value does not
     * abort the whole lookup.
     */
    private X509Certificate parseCertificate(byte[] cert)
    {
        X509Certificate x509cert = null;

        if (cert == null)
        {
            log.trace("Cannot parse response because no data was provided");

            return null;
        }

        try
        {
            x509cert = new X509Certificate(cert);
        }
        catch (Exception ex)
        {
            log.trace("Data does not represent an X.509 Certificate.  " + ex.getMessage());

            x509cert = null;
        }

        return x509cert;
    } // end of parseCertificate()

    /**
     * Keeps only the values that parse. For example, three values with a corrupt second one give a
     * set holding the first and third. Returns null, not an empty set, when certs is null or no
     * value parses.
     */
    private CertificateSet parseCertificates(byte[][] certs)
    {
        if (certs == null)
            return null;

        CertificateSet retSet = null;
        X509Certificate ca = null;

        for (int i = 0; i < certs.length; i++)
        {
            ca = parseCertificate(certs[i]);

            if (ca != null)
            {
                if (retSet != null)
                    retSet.addElement(ca);
                else
                    retSet = new CertificateSet(new X509Certificate[]
                    { ca });
            }
        }

        return retSet;
    } // end of parseCertificates()

    /**
     * Drops every cached URL result, so the next lookup of each URL queries the directory again.
     */
    public void clearCache()
    {

        cache.clear();
    }

    public void useCache(boolean useCache)
    {

        cacheEnabled = useCache;
    }

} // end of LdapCertificateStore class.
