package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypePolicy;
import com.solrator.toolkit.util.IniFile;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class stores the certificate-type configuration settings defined via
 * <code>EntrustCertTypePolicy</code> structures contained in an Entrust main
 * system policy certificate. 
 */
public class EntrustCertTypeSettings {

    /**
     * Initializes this <code>EntrustCertTypeSettings</code> object with a
     * specific <code>EntrustCertInfoId</code> acquired from a
     * {@link com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypePolicy
     * EntrustCertTypePolicy} structure found in the main system policy
     * certificate; <code>EntrustCertDefnSettings</code> components are also
     * built to describe the certificate-definition policy certificates of
     * the specified certificate-type.
     *
     * @param user the application user, may not be 'null'.
     * @param certtypeId the certificate-type identifier.
     * @param refreshPolicies <code>true</code> if the certificate-definition
     * policy certificates are required to be current.
     * @exception NullPointerException if <code>user</code> is <code>null</code>.
     * @exception CertificateException if the certificate-type cannot be found
     * in the main system policy certificate or if a problem occurs 
     * initializing the data.
     */
    public EntrustCertTypeSettings(User user, BigInteger certtypeId,
                                   boolean refreshPolicies)
      throws CertificateException {

        this(user, new EntrustCertInfoId(certtypeId), refreshPolicies);
    }

    /**
     * Initializes this <code>EntrustCertTypeSettings</code> object with a
     * specific <code>EntrustCertInfoId</code> acquired from a
     * {@link com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypePolicy
     * EntrustCertTypePolicy} structure found in the main system policy
     * certificate; <code>EntrustCertDefnSettings</code> components are also
     * built to describe the certificate-definition policy certificates of
     * the specified certificate-type.
     *
     * @param user the application user, may not be 'null'.
     * @param certtypeName the certificate-type name.
     * @param refreshPolicies <code>true</code> if the certificate-definition
     * policy certificates are required to be current.
     * @exception NullPointerException if <code>user</code> is <code>null</code>.
     * @exception CertificateException if the certificate-type cannot be found
     * in the main policy certificate or if a problem occurs initializing the
     * data.
     */
    public EntrustCertTypeSettings(User user, String certtypeName,
                                   boolean refreshPolicies)
      throws CertificateException {

        this(user, new EntrustCertInfoId(certtypeName), refreshPolicies);
    }

    /**
     * Initializes this <code>EntrustCertTypeSettings</code> object by
     * extracting the <code>EntrustCertTypeInformation</code> from the main
     * policy certificate.
     *
     * @param user the application user, may not be 'null'.
     * @param certtypeId the certificate-type identifier.
     * @param refreshPolicies <code>true</code> if the certificate-definition
     * policy certificates are required to be current.
     * @exception NullPointerException if <code>user</code> is <code>null</code>.
     * @exception CertificateException if the certificate-type cannot be found
     * in the main policy certificate or if a problem occurs initializing the
     * data.
     */
    private EntrustCertTypeSettings(User user, EntrustCertInfoId certtypeId,
                                    boolean refreshPolicies)
      throws CertificateException {

        // Any failure to read or decode the type policy from the main policy, including the
        // CodingExceptions thrown below, is rewrapped by the outer catch into one
        // CertificateException carrying only the message.
        ClientSettings mainPolicy = user.getClientSettings();
        PolicyCertSource certSrc = new PolicyCertSource(user);
        EntrustCertTypeInfo typeInfo = null;
        EntrustCertTypePolicy certTypePolicy = null;
        try {
            Attribute attr = mainPolicy.getAttribute(
                                EntrustCertTypePolicy.oid.getID());
            ASN1Object[] values = null;
            if (attr == null) {
                throw new CodingException("The 'entrustCertTypePolicy' "
                                          + "attribute in the main policy "
                                          + "certificate is required, "
                                          + "but does not exist");
            }
            values = attr.getValue();
            if (values == null || values.length < 1) {
                throw new CodingException("The 'entrustCertTypePolicy' "
                                          + "attribute in the main policy "
                                          + "certificate must have at least "
                                          + "one value");
            }
            try {
                // Only the first attribute value is decoded; any further values are ignored.
                certTypePolicy = new EntrustCertTypePolicy(values[0]);
            } catch (CodingException e1) {
                throw new CodingException("The 'entrustCertTypePolicy' "
                                          + "attribute in the main policy "
                                          + "certificate is not formatted "
                                          + "correctly: " + e1.getMessage());
            }
        } catch (Exception e2) {
            throw new CertificateException("Unable determine the user's "
                                           + "certificate-definitions: "
                                           + e2.getMessage());
        }
        /* NOTE: find the appropiate certificate type */
        EntrustCertTypeInfo[] certTypeInfos =
          certTypePolicy.getCertTypePolicy();
        // Linear search with break, so the first equivalent certificate type wins if the policy
        // lists duplicates. No match leaves typeInfo null, which is reported inside the next try
        // block.
        for (int typeCount = 0; typeCount < certTypeInfos.length;
             typeCount++) {

            if (certtypeId.isEquivalent(
                certTypeInfos[typeCount].getCerttype())) {

                typeInfo = certTypeInfos[typeCount];
                break;
            }
        }
        /* NOTE: Source mode for retrieving the certificate-definition policy
           certificates; 2 when they must be refreshed */
        int flags = 0;
        // Source mode is set on the shared certSrc before every fetch, so one value applies to all
        // definitions.
        if (refreshPolicies) {
            flags = 2;
        }
        /*
         * NOTE: Assume that the cached certificate-definition policy
         * certificates are fresh until the certificate source reports
         * otherwise.
         */
        fresh = true;
        // Any failure from here on, including a missing type, a failed fetch or a decode error in
        // initialize, aborts construction with a CertificateException built from e3.toString().
        try {
            /* NOTE: determine if the config type was found */
            if (typeInfo == null) {
                throw new CertificateException("User's certificate type  '"
                                               + certtypeId.toMessageString()
                                               + "' was not found in the main "
                                               + "policy certificate");
            }
            /* NOTE: add each cert defn configuration */
            EntrustCertDefnInfo[] allDefnInfos = typeInfo.getCertdefns();
            for (int defnCount = 0; defnCount < allDefnInfos.length;
                 defnCount++) {
                String certdefnName =
                    allDefnInfos[defnCount].getCertdefn().getName();
                Name policycertdn =
                    allDefnInfos[defnCount].getPolicycertdn();
                // Definitions without a policy certificate DN are not fetched and keep whatever
                // policy certificate they already carry.
                if (policycertdn != null) {
                    // The definition name doubles as the cache key, the same key
                    // updateUserPolicyCertCache stores under.
                    AttributeCertificateBase certDefnCert =
                      fetchPolicyCert(certSrc, policycertdn, certdefnName,
                                      mainPolicy, flags);
                    // A single definition whose last source is 1 makes the whole object report
                    // isFresh() as false; the flag is never reset to true.
                    if (certSrc.getLastSource() == 1) {
                        fresh = false;
                    }
                    /* NOTE: store the verified policy certificate */
                    allDefnInfos[defnCount].setPolicycert(
                        certDefnCert.toASN1Object());
                }
            }
            /* NOTE: now, initialize the certtype settings complete with all
               the cert defns */
            initialize(typeInfo);
        } catch (Exception e3) {
            throw new CertificateException("Unable to initialize the user's "
                                           + "certificate-definition policy "
                                           + "certificates: " + e3.toString());
        }
    }

    /**
     * Constructs and initializes an <code>EntrustCertTypeSettings</code>
     * object using a supplied <code>EntrustCertTypeInfo</code> object. The
     * certificate function assumes the certificate-definition policy
     * certificates are current (but they may not actually be!).
     *
     * @param typeInfo the <code>EntrustCertTypeInfo</code> structure.
     * @exception CodingException if unable to decode a certificate-definition
     * policy certificate in one of the <code>EntrustCertDefnInfo</code>
     * components.
     */
    public EntrustCertTypeSettings(EntrustCertTypeInfo typeInfo)
      throws CodingException {

        /* NOTE: This constructor assumes that all policy certificates are
           valid */
        fresh = true;
        /* NOTE: initialize the certtype settings */
        initialize(typeInfo);
    }

    /**
     * Gets the certificate-type identifier from the main policy.
     *
     * @return the <code>EntrustCertInfoId</code> object for the
     * certificate-type.
     */
    public EntrustCertInfoId getCerttype() {

        return certType;
    }

    /**
     * Gets the configuration information for a specific certificate-definition
     * object. A 'null' is returned if no such <code>EntrustCertDefnSettings
     * </code> can be found matching the data in <code>certdefnId</code>.
     *
     * @param certdefnId the <code>EntrustCertInfoId</code> object for
     * the certificate-definition sought (Although an
     * <code>EntrustCertInfoId</code> is being passed in as the
     * argument, it is really the certificate-definition identifier).
     * @return the <code>EntrustCertDefnSettings</code> object for the
     * certificate-definition.
     */
    public EntrustCertDefnSettings getCertdefn(EntrustCertInfoId certdefnId) {

        if (certdefnId == null) {
            return null;
        }
        BigInteger certdefnNum = certdefnId.getId();
        String certdefnName = certdefnId.getName();
        // Only the name is set: match by name. If both parts are null, the name lookup receives
        // null and returns null.
        if (certdefnNum == null) {
            return getCertdefn(certdefnName);
        } else if (certdefnName == null) {
            return getCertdefn(certdefnNum);
        }
        /*
         * NOTE: Both the name and the number are set, so just use the
         * certificate-definition supplied "as is" for an equivalence match.
         */
        Iterator certdefns = certDefns.iterator();
        while (certdefns.hasNext()) {
            EntrustCertDefnSettings config =
                (EntrustCertDefnSettings)certdefns.next();
            if (config == null) {
                continue;
            }
            // Both parts are set, so the whole identifier must be equal, not just one part. The
            // first match in list order is returned.
            if (certdefnId.equals(config.getCertdefn())) {
                return config;
            }
        }
        return null;
    }

    /**
     * Gets the configuration information for a specific certificate-definition
     * object. A 'null' is returned if no such <code>EntrustCertDefnSettings
     * </code> can be found matching the data in <code>certdefnName</code>.
     *
     * @param certdefnName the certificate-definition name.
     * @return the <code>EntrustCertDefnSettings</code> object for the
     * certificate-definition.
     */
    public EntrustCertDefnSettings getCertdefn(String certdefnName) {

        if (certdefnName == null) {
            return null;
        }
        /*
         * NOTE: Use the supplied name "as is" for an exact match.
         */
        Iterator certdefns = certDefns.iterator();
        while (certdefns.hasNext()) {
            EntrustCertDefnSettings config =
                (EntrustCertDefnSettings)certdefns.next();
            if (config == null) {
                continue;
            }
            // Exact, case-sensitive comparison of names.
            if (certdefnName.equals(config.getCertdefn().getName())) {
                return config;
            }
        }
        return null;
    }

    /**
     * Gets the configuration information for a specific certificate-definition
     * object. A 'null' is returned if no such <code>EntrustCertDefnSettings
     * </code> can be found matching the data in <code>certdefnId</code>.
     *
     * @param certdefnId the certificate-definition identifier.
     * @return the <code>EntrustCertDefnSettings</code> object for the
     * certificate-definition.
     */
    public EntrustCertDefnSettings getCertdefn(BigInteger certdefnId) {

        if (certdefnId == null) {
            return null;
        }
        Iterator certdefns = certDefns.iterator();
        while (certdefns.hasNext()) {
            EntrustCertDefnSettings config =
                (EntrustCertDefnSettings)certdefns.next();
            if (config == null) {
                continue;
            }
            // Compared with BigInteger.equals, so numerically equal values match regardless of how
            // they were built.
            if (certdefnId.equals(config.getCertdefn().getId())) {
                return config;
            }
        }
        return null;
    }

    /**
     * Gets the list of certificate-definition definitions known of for this
     * certificate-type.
     *
     * @return an <code>Iterator</code> of
     * <code>EntrustCertDefnSettings</code> objects. Do not attempt to remove,
     * set or add anything to this iterator.
     */
    public Iterator getCertdefns() {

        // Read-only view: calling remove on this iterator throws UnsupportedOperationException,
        // and the backing list is not copied.
        return Collections.unmodifiableCollection(certDefns).iterator();
    }

    /**
     * Returns the number of certificate-definitions known for this
     * certificate-type.
     *
     * @return the number of certificate-definitions.
     */
    public int countCertdefns() {

        return certDefns.size();
    }

    /**
     * Gets the certificate-definition policy certification directory name.
     *
     * @return the <code>Name</code> if available otherwise <code>null</code>.
     */
    public Name getPolicycertdn() {

        return policyCertDn;
    }

    /**
     * Gets the value of the supplied attribute OID name. A 'null' is
     * returned if no such attribute exists for the certificate-type
     * policy certificate.
     *
     * @param attributeOid the name of the attribute being sought.
     * @return the <code>Attribute</code> object found, otherwise 'null'
     * if the attribute does not exist.
     */
    public Attribute getAttribute(ObjectID attributeOid) {

        // Null when the type info carried no policy certificate, which initialize records as a
        // null policyCert.
        if (policyCert == null) {
            return null;
        }
        return policyCert.getAttribute(attributeOid);
    }

    /**
     * Returns the <code>boolean</code> result of a check performed to see if
     * this object was created with all cached certificate-definition policy
     * certificates valid.
     *
     * @return 'true' if all cached certificate-definition certificates were
     * still valid at the time this object was created.
     */
    public boolean isFresh() {

        return fresh;
    }

    /**
     * Updates the user policy certificate cache with the contents of this
     * certificate-type.
     *
     * @param user the user, cannot be 'null'.
     */
    public void updateUserPolicyCertCache(User user) {

        // A user without a policy certificate cache gets an empty one attached before entries are
        // stored.
        IniFile ini = user.getPolicyCertificate();
        if (ini == null) {
            ini = new IniFile();
            user.setPolicyCertificate(ini);
        }
        Iterator certdefns = certDefns.iterator();
        while (certdefns.hasNext()) {
            EntrustCertDefnSettings config =
                (EntrustCertDefnSettings)certdefns.next();
            AttributeCertificateBase policyCert = config.getPolicyCert();
            // Definitions that carry no policy certificate are skipped, so the cache holds only
            // those that do.
            if (policyCert != null) {
                // Keyed by certificate-definition name, matching the cache key used by
                // fetchPolicyCert.
                PolicyCertSource.storePolicyCertificateByKey(
                    policyCert, config.getCertdefn().getName(), ini);
            }
        }
    }

    /**
     * Initialize this <code>EntrustCertTypeSettings</code> object from a
     * supplied <code>EntrustCertTypeInfo</code>.
     *
     * @param typeInfo the <code>EntrustCertTypeInfo</code> structure.
     * @exception CodingException if unable to decode a certificate-definition
     * policy certificate in one of the <code>EntrustCertDefnInfo</code>
     * components.
     */
    private void initialize(EntrustCertTypeInfo typeInfo)
      throws CodingException {

        /* NOTE: first initialize the type information */
        certType = typeInfo.getCerttype();
        // certType is assigned before validation so the error messages below can show it.
        policyCertDn = typeInfo.getPolicycertdn();
        EntrustCertDefnInfo[] allDefnInfos = typeInfo.getCertdefns();
        ASN1Object typeInfoCert = typeInfo.getPolicycert();
        /*
         * NOTE: then initialize each of the cert defns found in the supplied
         * 'EntrustCertDefnInfo[]'.
         */
        int defnCount = allDefnInfos.length;
        // The list is replaced on every call; if a definition is rejected part-way, the list keeps
        // only the entries added so far.
        certDefns = new ArrayList(defnCount);
        try {
            // The type identifier must carry both id and name, otherwise decoding stops before any
            // definition is added.
            if (certType.getId() == null || certType.getName() == null) {
                throw new CodingException("The certificate-type identifier "
                                          + "must have both the 'name' and "
                                          + "'id' components set; found '"
                                          + certType.toMessageString() + "'");
            }
            for (int counter = 0; counter < defnCount; counter++) {
                EntrustCertInfoId certdefn =
                    allDefnInfos[counter].getCertdefn();
                EntrustCertDefnSettings settings =
                    new EntrustCertDefnSettings(allDefnInfos[counter]);
                /*
                 * NOTE: ensure each certificate-definition is defined
                 * as an id/name pair.
                 */
                BigInteger id = certdefn.getId();
                String name = certdefn.getName();
                // Every definition must carry both id and name; the first incomplete one aborts
                // the whole type with a CodingException.
                if (id == null || name == null) {
                    throw new CodingException("Each certificate-definition "
                                     + "identifier must have both the 'name' "
                                     + "and 'id' components set; found '"
                                     + certdefn.toMessageString() + "'");
                }
                /*
                 * NOTE: add the certificate-definition settings to the
                 * certificate-type settings.
                 */
                certDefns.add(settings);
            }
        } catch (CodingException e1) {
            // Rewrapped so the message names the certificate type that failed.
            throw new CodingException("Error decoding certificate-type "
                                      + "certificate-definition information "
                                      + "for '"
                                      + certType.toMessageString() + "' - "
                                      + e1.getMessage());
        }
        /* NOTE: initialize the 'policycert' */
        if (typeInfoCert == null) {
            // No policy certificate for this type; getAttribute will then return null.
            policyCert = null;
            return;
        }
        try {
            // The ASN.1 object is DER-encoded and parsed again as a policy certificate; any
            // failure keeps only the message as a CodingException.
            policyCert = new EntrustPolicyCertificate(DerCoder.encode(
                                                          typeInfoCert));
        } catch (Exception e0) {
            throw new CodingException(e0.getMessage());
        }
    }

    public String toString() {

        StringBuffer buf = new StringBuffer();
        if (certType != null) {
            buf.append("certtype = " + certType.toMessageString() + "\n");
        }
        buf.append("certdefns - Certificate Definiton Information\n");
        // certDefns is set by initialize in every constructor, so it is non-null here.
        Iterator certdefns = certDefns.iterator();
        while (certdefns.hasNext()) {
            EntrustCertDefnSettings cert_defn = 
                (EntrustCertDefnSettings)certdefns.next();
            buf.append("  "
                       + cert_defn.getCertdefn().toMessageString() + "\n");
        }
        if (policyCertDn != null) {
            buf.append("policycertdn = " + policyCertDn + "\n");
        }
        buf.append("policycert - Actual Policy Values"+ "\n");
        return buf.toString();
    }

    /*
     *Get the specified certificate-definition policy certificate from the
     *certificate source. All certificate-definition policy certificates are
     *indexed using certificate-definition names.
     *
     *@param certSrc the policy certificate source.
     *@param policyDN the actual certificate-definition directory name used to cross
     *reference the main policy.
     *@param cacheKey the name of the certificate-definition policy certificate
     *(this is really a key for indexing into a cache of certificates).
     *@param clientSettings the <code>ClientSettings</code> object which is
     *expecting the certificate-definition policy certificate.
     *@param sourceMode the source mode used retrieve the policy certificate from
     *the certificate source.
     *@exception CertificateException if unable to get and/or validate the
     *certificate-definition policy certificate.
     */
    private AttributeCertificateBase fetchPolicyCert(PolicyCertSource certSrc,
                                                     Name policyDN,
                                                     String cacheKey,
                                                     ClientSettings clientSettings,
                                                     int sourceMode)
      throws CertificateException {

        AttributeCertificateBase certDefnCert = null;
        try {
            // The mode must be set on the source before the lookup, because getLastSource is read
            // afterwards by the caller.
            certSrc.setSourceMode(sourceMode);
            certDefnCert = certSrc.getPolicyCertificateByKey(policyDN, cacheKey);
        } catch (Exception e1) {
            throw new CertificateException("Failed to get the '" + policyDN
                                           + "' certificate-definition "
                                           + "policy certificate from the "
                                           + "certificate source: "
                                           + e1.getMessage());
        }
        /*
         * NOTE: checks to ensure that certificate was retrieved for the right
         * subject
         */
        try {
            // Subject must equal the DN named in the main policy, so a certificate filed under the
            // wrong key is rejected.
            if (! certDefnCert.getSubject().equals(policyDN)) {
                throw new CertificateException("Owner name in a certificate-"
                                               + "definition policy "
                                               + "certificate does not match "
                                               + "the appropiate certificate-"
                                               + "definition policy DN found "
                                               + "in the main policy "
                                               + "certificate");
            }
        } catch (Exception e2) {
            throw e2;
        }
        /* Try to verify the certificate-definition policy certificate */
        try {
            // Checked against the main policy settings; only a certificate passing both the
            // subject and validity checks is returned.
            if (! clientSettings.isValidPolicyCertificate(certDefnCert)) {
                throw new CertificateException("The certificate-definition "
                                               + "policy certificate '"
                                               + policyDN + "' is not "
                                               + "valid");
            }
        } catch (Exception e3) {
            throw e3;
        }
        return certDefnCert;
    }

    /* NOTE: a copy of the users certificate type configuration settings */
    private EntrustCertInfoId certType;
    /*
     * NOTE: the list of a certificate-definition settings for this
     * certificate-type
     */
    private List certDefns;
    /* NOTE: certificate-definition policy certificate directory name */
    private Name policyCertDn;
    /* NOTE: a copy of the users certificate-type configuration policy */
    private EntrustPolicyCertificate policyCert;
    /*
     * NOTE: boolean indicating if all cached certificate-definition policy
     * certificates were valid at the time this object was created.
     */
    private boolean fresh;
}
