/*
 * Accepts CAPI certificates that belong to one identity, matched either by subject DN or by key
 * container. Each constructor fills one of subjectName or containerName. The CertContext and
 * digest forms derive the container name through loadFromCertificate. The digest form searches the
 * "MY" store, trying a direct SHA-1 lookup first and then enumerating every certificate and
 * comparing fingerprints. acceptCertificate compares by subject when one is set, and by container
 * otherwise.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertFindType;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Arrays;

public class CertIdentityCertFilter implements CapiCertFilter {

    /**
     * When set, it takes precedence over containerName in acceptCertificate.
     */
    private Principal subjectName;

    private CapiContainerName containerName;

    public CertIdentityCertFilter(X509Certificate cert) throws CapiException {
        this(cert.getSubjectDN());
    }

    public CertIdentityCertFilter(Principal subjectName) throws CapiException {
        if (subjectName == null) {
            throw new CapiException("The specified Subject DN may not be null");
        }
        
        this.subjectName = subjectName;
    }

    /**
     * If the certificate has no key info, both fields stay null, and the filter then rejects every
     * certificate.
     */
    public CertIdentityCertFilter(CertContext cc) throws CapiException {
        // take the container name from the certificate's key info
        loadFromCertificate(cc);
    }

    public CertIdentityCertFilter(CapiContainerName containerName) throws CapiException {
        if (containerName == null) {
            throw new CapiException("The specified CapiContainerName may not be null");
        }
        
        this.containerName = containerName;
    }
    
    
    
    public CertIdentityCertFilter(AlgorithmID digestAlgID, byte[] digestValue) throws CapiException {

        if (digestAlgID == null || digestValue == null) {
            throw new CapiException("DigestAlgID or digestValue cannot be null");
        }
        
        CertStore cs = null;
        CertContext cc = null;

        try {
            // The store is closed in the finally block on every path, including the early returns.
            cs = CapiIdentities.getIdentityCertStore("MY");
            if (cs == null) {
                throw new CapiException("Could not open \"MY\" certificate store");
            }

            // SHA-1 fingerprints can be looked up directly in the store
            if (digestAlgID.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
                // The store can index by SHA-1 hash only, so other digest algorithms fall through
                // to the full scan below.
                CertContext found = cs.findCertificateInStore(0, CertFindType.CERT_FIND_SHA1_HASH,
                        digestValue, null);
                if (found != null && found.getCertBytes() != null) {
                    // now load this particular identity from the certificate
                    loadFromCertificate(found);

                    return;
                }
            }

            // Each call passes the previous context, and null ends the enumeration.
            while (true) {
                cc = cs.enumCertificatesInStore(cc);
                if (cc == null) {
                    break;
                }
                
                // compute the fingerprint of each certificate and compare it
                try {
                    X509Certificate iaikCert = new X509Certificate(cc.getCertBytes());
                    // The digest OID is mapped to its JCA name, for example SHA-256, so the
                    // fingerprint uses the same algorithm as digestValue.
                    byte[] fingerprint = iaikCert.getFingerprint(digestAlgID.getJCAAlgName());

                    if (Arrays.equals(fingerprint, digestValue)) {
                        // now load this particular identity from the certificate
                        loadFromCertificate(cc);
                        return;
                    }
                } catch (Exception e) {
                    // skip certificates that cannot be parsed
                }
            }

            // The digest is Base64 encoded so the message stays readable text.
            throw new CapiException("There is no Certificate in CAPI with matching digestAlgID '" + digestAlgID
                    + "' and value '" + Util.toASCIIString(Util.Base64Encode(digestValue)) + "'");
        } finally {
            if (cc != null)
                cc.close();
            if (cs != null)
                cs.close();
        }
    }
    
    private void loadFromCertificate(CertContext cc) throws CapiException {
        
        CapiCertificateAndKeyInfo capiCertificateAndKeyInfo = CapiIdentities.getCertificateAndKeyInfo(cc);

        // A certificate with no key info leaves containerName unchanged.
        if (capiCertificateAndKeyInfo != null) {
            this.containerName = capiCertificateAndKeyInfo.getContainerName();
        }
    }

    @Override
    public boolean acceptCertificate(CertContext cc, CertStore cs) {
        
        // This happens when loadFromCertificate found no key info.
        if (this.subjectName == null && this.containerName == null) {
            CapiCredentialWriter.traceLog.trace("Could not determine if Certificate was acceptable because "
                    + "Subject Name and CapiContainer name were null!");
            return false;
        }
        
        if (this.subjectName != null) {
            
            X509Certificate iaikCert = null;
            
            try {
                iaikCert = new X509Certificate(cc.getCertBytes());
            } catch (CertificateException e) {
                CapiCredentialWriter.traceLog.trace("Could not decode certificate from CAPI: " + e.getMessage());
                return false;
            }
            
            Principal certDN = iaikCert.getSubjectDN();

            // Matching relies on Principal.equals on the decoded subject names.
            if (certDN.equals(subjectName)) {
                return true;
            }
            return false;
            
        } else { // this.containerName non-null 
            
            // Certificates with no associated key container cannot match by container.
            CryptKeyProvInfo cp = CapiIdentities.getKeyProvInfo(cc);
            if (cp == null) {
                return false;
            }
            
            // Matching is by identity, not by exact name, so related containers of one identity
            // are all accepted.
            if (!this.containerName.belongsToSameIdentityAs(cp.getContainerName())) {
                return false;
            }
        }

        return true;
    }

}
