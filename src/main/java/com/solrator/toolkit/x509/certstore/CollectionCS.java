package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationSignatureException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.revocation.RevocationChecker;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.security.Principal;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The certificate store of a verifier: the trusted certificates, and the stores searched for the
 * issuers of a certificate (the process-wide CertificateGraph, the directory, cross-certificate
 * pairs, and the caIssuers locations of the Authority Information Access extension).
 * <p>
 * validate builds the chain from a certificate up to a trusted certificate, checks each
 * signature, the validity periods, the extensions and the revocation status, and returns the
 * chain ordered from the trusted certificate (index 0) to the validated certificate.
 */
public class CollectionCS extends CertificateStore
{
    private ValidationInfo validationInfo;

    /**
     * The trusted certificates added to this store; the verifier's root of trust is trusted as
     * well.
     */
    private List<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();

    /**
     * Null means the default stores (see getStores) and AIA following.
     */
    private ValidationConfig validationConfig = null;

    /**
     * Chains longer than this are not built, which also ends loops among cross certificates.
     */
    private static final int MAX_CHAIN_LENGTH = 16;

    /**
     * The verifier passes itself while it is still being constructed, so nothing is read from it
     * here.
     */
    public CollectionCS(ValidationInfo validationInfo)
    {
        if (validationInfo == null)
            throw new IllegalArgumentException("'validationInfo' cannot be null");
        this.validationInfo = validationInfo;
    }

    /**
     * Adds certificates that are trusted without further checks; nulls and duplicates are
     * skipped. Each is also added to the CertificateGraph so other verifiers can find it as an
     * issuer (they still need a path to a certificate they trust).
     */
    public synchronized void addTrustedCertificates(X509Certificate[] certificates)
    {
        if (certificates == null)
            return;
        for (int i = 0; i < certificates.length; i++)
        {
            X509Certificate certificate = certificates[i];
            // contains uses equals, so an equal certificate passed again, even as another object,
            // is kept only once.
            if (certificate == null || trustedCertificates.contains(certificate))
                continue;
            trustedCertificates.add(certificate);
            CertificateGraph.Graph().addCertificate(certificate);
        }
    }

    /**
     * Returns the trusted certificates: the root of trust first, then the added ones.
     */
    public synchronized X509Certificate[] getTrustedCertificates()
    {
        List<X509Certificate> all = new ArrayList<X509Certificate>(trustedCertificates.size() + 1);
        // The root is read at call time, not in the constructor, because the verifier is still
        // being built when it constructs this store.
        X509Certificate root = validationInfo.getRootOfTrust();
        if (root != null)
            all.add(root);
        for (X509Certificate certificate : trustedCertificates)
            if (!certificate.equals(root))
                all.add(certificate);
        return all.toArray(new X509Certificate[all.size()]);
    }

    /**
     * Returns the trusted certificates that are CAs issuing certificates.
     */
    public X509Certificate[] getRootsOfTrust()
    {
        X509Certificate[] trusted = getTrustedCertificates();
        List<X509Certificate> roots = new ArrayList<X509Certificate>(trusted.length);
        for (int i = 0; i < trusted.length; i++)
            if (X509Certificate.isCertIssuingCaCert(trusted[i], validationInfo.getForceV1CertAsCA())
                    || trusted[i].equals(validationInfo.getRootOfTrust()))
                roots.add(trusted[i]);
        return roots.toArray(new X509Certificate[roots.size()]);
    }

    public boolean isTrustedCertificate(X509Certificate certificate)
    {
        if (certificate == null)
            return false;
        if (certificate.equals(validationInfo.getRootOfTrust()))
            return true;
        // Only the list is guarded by this object's lock. The root is read outside it.
        synchronized (this)
        {
            return trustedCertificates.contains(certificate);
        }
    }

    public void setValidationConfig(ValidationConfig config)
    {
        this.validationConfig = config;
    }

    public ValidationConfig getValidationConfig()
    {
        return validationConfig;
    }

    /**
     * Returns the certificates with the given subject from the trusted certificates and the
     * stores, or null if none is found.
     */
    @Override
    public CertificateSet findCerts(Principal principal) throws CertificationException
    {
        CertificateSet result = null;
        X509Certificate[] trusted = getTrustedCertificates();
        for (int i = 0; i < trusted.length; i++)
            if (trusted[i].getSubjectDN().equals(principal))
                result = add(result, trusted[i]);

        CertificateStore[] stores = getStores();
        CertificationException failure = null;
        // Every store is asked, even after one has failed.
        for (int i = 0; i < stores.length; i++)
        {
            try
            {
                CertificateSet found = stores[i].findCerts(principal);
                if (found != null)
                    result = CertificateSet.joinsets(result, found);
            }
            catch (CertificationException e)
            {
                // Only the last failure is kept and may be thrown.
                failure = e;
            }
        }
        // a store that could not be reached fails the lookup only when no other store found
        // anything
        if (result == null && failure != null)
            throw failure;
        return result;
    }

    /**
     * Validates a certificate now.
     * 
     * @return the chain, from the trusted certificate to the given certificate
     * @exception CertificationException if no valid chain to a trusted certificate is found, or the
     *                certificate or one of its issuers is revoked
     */
    public X509Certificate[] validate(X509Certificate certificate) throws CertificationException
    {
        return validate(certificate, null);
    }

    /**
     * Validates a certificate at the given date (null means now): the validity periods are
     * checked at that date, and a certificate that was revoked after it gives a
     * RevocationWarningException instead of a RevocationException.
     * 
     * @return the chain, from the trusted certificate to the given certificate
     * @exception RevocationWarningException if a certificate of the chain was revoked after the
     *                validation date
     * @exception CertificationException if no valid chain to a trusted certificate is found, or a
     *                certificate of the chain was revoked on or before the validation date
     */
    public X509Certificate[] validate(X509Certificate certificate, Date validationDate)
            throws CertificationException, RevocationWarningException
    {
        if (certificate == null)
            throw new IllegalArgumentException("'certificate' cannot be null");
        // The original validationDate is kept apart from date, because the revocation warning
        // below needs to know whether a date was given.
        Date date = (validationDate == null) ? new Date() : validationDate;

        if (log.isFineTraceEnabled())
            log.trace("Validating " + CertNode.describe(certificate), TraceLevel.FINE);

        List<X509Certificate> path = new ArrayList<X509Certificate>();
        path.add(certificate);
        // A one-element array carries the last reason for refusing a candidate out of the
        // recursion.
        CertificationException[] lastFailure = new CertificationException[1];
        X509Certificate[] chain = buildChain(path, date, lastFailure);
        if (chain == null)
        {
            // The reason thrown is the last refusal in search order, from whichever branch was
            // tried last.
            if (lastFailure[0] != null)
                throw lastFailure[0];
            throw new CertificationException("No chain to a trusted certificate was found for the certificate '"
                    + certificate.getSubjectDN() + "' issued by '" + certificate.getIssuerDN() + "'");
        }

        // Extensions are checked only once a full chain exists, on the chain ordered from the
        // trusted certificate.
        if (validationInfo.getExtensionTester() != null)
            validationInfo.getExtensionTester().validate(chain);

        RevocationChecker checker = validationInfo.getRevocationChecker();
        if (checker != null)
        {
            try
            {
                checker.check(chain);
            }
            catch (RevocationException e)
            {
                Date revoked = e.getRevocationDate();
                // A warning is given only for an explicit date, and only when the revocation is
                // strictly after it. A revocation on exactly that date, or any revocation when
                // validating now, is rethrown.
                if (validationDate != null && revoked != null && revoked.after(validationDate))
                    throw new RevocationWarningException("The certificate was revoked on " + revoked
                            + ", after the validation date " + validationDate, e);
                throw e;
            }
        }

        // the issuers found are kept for later searches; the trusted ones are there already
        for (int i = 1; i < chain.length - 1; i++)
            CertificateGraph.Graph().addCertificate(chain[i]);

        CertificateChainCache.logChain(chain, log);
        return chain;
    }

    /**
     * Extends path (the certificate first, its issuers after it) by depth-first search until a
     * trusted certificate is reached. Returns the chain ordered from the trusted certificate, or
     * null; lastFailure receives the last reason why a candidate issuer was refused.
     */
    private X509Certificate[] buildChain(List<X509Certificate> path, Date date,
            CertificationException[] lastFailure)
    {
        X509Certificate current = path.get(path.size() - 1);

        // A trusted certificate ends the search without a validity check.
        if (!isTrustedCertificate(current))
        {
            try
            {
                current.checkValidity(date);
            }
            catch (CertificateExpiredException e)
            {
                lastFailure[0] = new LifespanException("The certificate '" + current.getSubjectDN()
                        + "' expired on " + current.getNotAfter(), e);
                return null;
            }
            catch (CertificateNotYetValidException e)
            {
                lastFailure[0] = new LifespanException("The certificate '" + current.getSubjectDN()
                        + "' is not valid before " + current.getNotBefore(), e);
                return null;
            }
        }
        else
        {
            X509Certificate[] chain = new X509Certificate[path.size()];
            for (int i = 0; i < chain.length; i++)
                chain[i] = path.get(path.size() - 1 - i);
            return chain;
        }

        // This check comes after the trust test, so a trusted certificate at position 16 still
        // completes a chain. An untrusted certificate at position 16 ends this branch.
        if (path.size() >= MAX_CHAIN_LENGTH)
            return null;

        // Trusted issuers come first in the candidates, so they are tried before the others.
        List<X509Certificate> candidates = findIssuers(current);
        for (X509Certificate issuer : candidates)
        {
            // A certificate already on the path is skipped, which ends loops among cross
            // certificates.
            if (path.contains(issuer))
                continue;
            // A trusted issuer is accepted even if it fails the CA test.
            if (!isTrustedCertificate(issuer)
                    && !X509Certificate.isCertIssuingCaCert(issuer, validationInfo.getForceV1CertAsCA()))
            {
                lastFailure[0] = new CertificationException("The certificate '" + issuer.getSubjectDN()
                        + "' is not a CA certificate that may issue certificates");
                continue;
            }
            try
            {
                // Any exception here counts as a signature failure, including a key whose
                // algorithm cannot be verified.
                current.verify(issuer.getPublicKey());
            }
            catch (Exception e)
            {
                lastFailure[0] = new CertificationSignatureException("The signature of the certificate '"
                        + current.getSubjectDN() + "' does not verify with the key of '"
                        + issuer.getSubjectDN() + "'", e);
                continue;
            }
            path.add(issuer);
            X509Certificate[] chain = buildChain(path, date, lastFailure);
            if (chain != null)
                return chain;
            // The issuer is removed so that the next candidate is tried from the same path.
            path.remove(path.size() - 1);
        }
        return null;
    }

    /**
     * Collects the candidate issuers of a certificate: the trusted certificates first, then the
     * CertificateGraph and the other stores, then the caIssuers locations of its Authority
     * Information Access extension.
     */
    private List<X509Certificate> findIssuers(X509Certificate certificate)
    {
        List<X509Certificate> candidates = new ArrayList<X509Certificate>();
        X509Certificate[] trusted = getTrustedCertificates();
        for (int i = 0; i < trusted.length; i++)
            if (isIssuer(trusted[i], certificate))
                candidates.add(trusted[i]);

        CertificateStore[] stores = getStores();
        for (int i = 0; i < stores.length; i++)
            addIssuers(candidates, stores[i].find(certificate.getIssuerDN()), certificate);

        // AIA locations are followed when there is no configuration, or when the configuration
        // allows it.
        if (validationConfig == null || validationConfig.getAllowAIAExtensionFollowing())
        {
            try
            {
                AuthorityInfoAccess aia = (AuthorityInfoAccess) certificate.getExtension(AuthorityInfoAccess.oid);
                if (aia != null)
                {
                    for (Enumeration e = aia.getAccessDescriptions(); e.hasMoreElements();)
                    {
                        AccessDescription ad = (AccessDescription) e.nextElement();
                        // Only caIssuers descriptions name issuer certificates; other access
                        // methods are skipped.
                        if (!ObjectID.caIssuers.equals(ad.getAccessMethod()))
                            continue;
                        GeneralName location = ad.getAccessLocation();
                        for (int i = 0; i < aiaStores().length; i++)
                        {
                            try
                            {
                                addIssuers(candidates, aiaStores()[i].findCerts(location), certificate);
                            }
                            catch (CertificationException ce)
                            {
                                // An unreadable location is only traced, and the other stores and
                                // locations are still tried.
                                log.trace("The issuer location " + location + " could not be read: "
                                        + ce.getMessage(), TraceLevel.FINE);
                            }
                        }
                    }
                }
            }
            catch (X509ExtensionInitException e)
            {
                log.trace("The AuthorityInfoAccess extension cannot be parsed: " + e.getMessage(), TraceLevel.FINE);
            }
            catch (ClassCastException e)
            {
                // This happens when the extension under this OID is not returned as an
                // AuthorityInfoAccess.
                log.trace("The AuthorityInfoAccess extension is not recognized", TraceLevel.FINE);
            }
        }
        return candidates;
    }

    private void addIssuers(List<X509Certificate> candidates, CertificateSet found, X509Certificate certificate)
    {
        if (found == null)
            return;
        X509Certificate[] certificates = found.getCertificates();
        for (int i = 0; i < certificates.length; i++)
            if (certificates[i] != null && !candidates.contains(certificates[i])
                    && !certificates[i].equals(certificate) && isIssuer(certificates[i], certificate))
                candidates.add(certificates[i]);
    }

    /**
     * The stores searched by subject name: those of the ValidationConfig, or the
     * CertificateGraph, the directory and its cross-certificate pairs.
     */
    private CertificateStore[] getStores()
    {
        // Stores from the configuration replace the defaults completely, CertificateGraph
        // included.
        if (validationConfig != null && validationConfig.getCertificateStores() != null)
            return validationConfig.getCertificateStores();
        // The default stores are created on first use, because the verifier is not complete at
        // construction. They are reused after that.
        if (defaultStores == null)
            defaultStores = new CertificateStore[] { CertificateGraph.Graph(),
                    new LdapCertificateStore(validationInfo), new CACrossCertCS(validationInfo) };
        return defaultStores;
    }

    /**
     * The stores that read the locations named by the AIA extension: HTTP and LDAP URLs.
     */
    private CertificateStore[] aiaStores()
    {
        if (aiaStores == null)
            aiaStores = new CertificateStore[] { new HTTPCS(validationInfo), new LdapCertificateStore(validationInfo) };
        return aiaStores;
    }

    private static CertificateSet add(CertificateSet set, X509Certificate certificate)
    {
        // A null set means nothing has been found yet, so a set is created on the first match.
        if (set == null)
            return new CertificateSet(new X509Certificate[] { certificate });
        set.addElement(certificate);
        return set;
    }

    private CertificateStore[] defaultStores = null;

    private CertificateStore[] aiaStores = null;
}
