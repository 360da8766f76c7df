/*
 * Serves X509TrustManagerInterface from the certificate graph returned by CertificateGraph.Graph()
 * and from a KeyAndCertificateSource. Incoming certificates are re-parsed as IAIK certificates,
 * and only those that are CA certificates are added to the graph. Lookups by issuer name, by
 * issuer plus serial number, or by subject key identifier scan all graph certificates linearly and
 * answer null when nothing matches. Trust checks go to the source's certificate store, so a source
 * must be set through a constructor or load before isTrusted is called.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.V3Extension;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Trustmanager implements X509TrustManagerInterface {

    private static final boolean DEBUG = false;
    /**
     * Static, so validation is serialized across every Trustmanager instance, not just this one.
     */
    private static Object LOCK = new Object();
    private KeyAndCertificateSource certificateSource = null;
    
    public Trustmanager() {
        
    }

    public Trustmanager(User user) throws UserNotLoggedInException {
         load(user);
    }
    
    public Trustmanager(KeyAndCertificateSource src) {
        certificateSource = src;
    }
    
    public void load(User user) throws UserNotLoggedInException {
        
         // A null user leaves any existing source untouched.
         if (user == null) return;
         try {
                certificateSource = new KeyAndCertificateSource(user);
         } catch (UserFatalException accExc) {
                    // The fatal error's text is appended to the message so its cause is kept.
                    throw new UserNotLoggedInException("Either the user is not logged in  or a valid certificate chain to a root CA was not found." + accExc.toString());
         }
    }

    @Override
    public void putCertificates(X509Certificate[] certs) {
        
        if (certs == null) return;
        
        int i;
        iaik.x509.X509Certificate iaikCert;
        for (i=0; i<certs.length; i++) {
            try {
                iaikCert = toIaikCertificate(certs[i]);
                //add cert if it is a CA cert to the graph, otherwise
		        //do not add
		        CertVerifier certVerifier = null;
		        if (certificateSource != null) {
		            certVerifier = certificateSource.getCertVerifier();
		        }
		        // The JVM-wide setting is the default; a verifier from the source overrides it.
		        boolean checkExtForV1CAFlag = CertVerifier.readForceV1CertsAsCAUsage();
		        if (certVerifier != null){
		            checkExtForV1CAFlag = certVerifier.getForceV1CertAsCA();
		        }    
                // Non-CA certificates are skipped, and any certificate that fails to parse or
                // check is also skipped, through the catch below.
                if (!iaik.x509.X509Certificate.isCertIssuingCaCert(iaikCert, checkExtForV1CAFlag)) {
                    continue;
                }
            } 
            catch (Exception e) {
                //not a valid cert
                continue;
            }
            CertificateGraph.Graph().addCertificate(iaikCert);
        }
    }

    @Override
    public X509Certificate[] getCertificates(Principal issuerDN) 
    throws X509TrustManagerException {
        
        Vector vec = new Vector();
        try {
            iaik.x509.X509Certificate[] iaikCert = CertificateGraph.Graph().getCertificates();
            if (iaikCert.length == 0) return null;
            
            // A null issuerDN raises here and is caught below, giving null.
            Name issuerName = new Name(issuerDN.getName());
            int i;
            for (i=0; i<iaikCert.length; i++) {
                Name certSbjct = new Name(iaikCert[i].getSubjectDN().getName());
                try {
                    if (!certSbjct.equals(issuerName)) continue;
                }
                catch( Exception e ) {
                    throw e;
                }

                V3Extension ext = toIaikCertificate(iaikCert[i]).
                getExtension(KeyUsage.oid);
                try {
                    // certificates without a key usage extension are skipped
                    if (ext == null) continue;
                    // With a critical KeyUsage extension, a certificate must allow
                    // digitalSignature (bit 0) or nonRepudiation (bit 1); a non-critical one is
                    // accepted whatever its bits.
                    if (ext.isCritical()) {
                        boolean[] ku = iaikCert[i].getKeyUsage();
                        if ((ku[0] != true) && (ku[1] != true)) continue;
                    }
                }
                catch (Exception e) {
                    throw e;
                }
                vec.addElement((Object)iaikCert[i]);
            }
        } 
        catch (Exception e) {
            // return whatever has been collected so far
        }
        try {
            // An empty result is reported as null, not as an empty array.
            if (vec.isEmpty()) return null;
        }
        catch( Exception e ) {
            throw e;
        }
        
        X509Certificate[] rv = new X509Certificate[vec.size()];
        vec.copyInto(rv);
        return rv;
    }

    @Override
    public void putCRL(X509CRL crl) {

        //to do nothing, empty method
    }

    @Override
    public boolean isTrusted(X509Certificate trustedCert)
    throws X509TrustManagerException {
        
        boolean rv = false;
        try {
            synchronized (LOCK) {
                rv = validateCertificate(trustedCert);
            }
            return rv;
        }
        catch(Exception e) {
            Object[] args = {e.toString()};
            // Every failure is wrapped, including CertificationException from an invalid
            // certificate and the error raised when no source is set, with the exception text as
            // the message argument.
            throw new X509TrustManagerException("X509TrustManager.100", args);
        }
    }

    @Override
    public X509Certificate getCertificate(Principal subject, BigInteger serialNumber)
    throws X509TrustManagerException {
        
        try {
            iaik.x509.X509Certificate[] iaikCert = CertificateGraph.Graph().getCertificates();
            if (iaikCert.length == 0) return null;
            
            Name subjectName = new Name(subject.getName());
            int i;
            for (i=0; i<iaikCert.length; i++) {
                // Matching is on each certificate's issuer DN against the given principal,
                // together with the serial number.
                Name certSbjct = new Name(iaikCert[i].getIssuerDN().getName());
                try {
                    if (!certSbjct.equals(subjectName)) continue;
                }
                catch( Exception e ) {
                    throw e;
                }
                try {
                    if (!iaikCert[i].getSerialNumber().equals(serialNumber)) 
                    continue;
                }
                catch (Exception e) {
                   throw e;
                }
                // The first match in graph order wins.
                return (X509Certificate)iaikCert[i];
            }
        } 
        catch(Exception e) {
        }
        return null;
    }

    @Override
    public X509Certificate getCertificate(byte[] subjectKeyIdentifier)
    throws X509TrustManagerException {
        
        try {
            iaik.x509.X509Certificate[] iaikCert = CertificateGraph.Graph().getCertificates();
            if (iaikCert.length == 0) return null;
            
            int i;
            for (i=0; i<iaikCert.length; i++) {
                SubjectKeyIdentifier skid 
                = (SubjectKeyIdentifier)iaikCert[i].getExtension(SubjectKeyIdentifier.oid);
                if (skid == null) continue;
                byte[] val = skid.get();
                try {
                    // A null identifier fails here, and the outer catch turns it into null.
                    if (val.length != subjectKeyIdentifier.length) continue;
                }
                catch(Exception e) {
                   throw e;
                }
                boolean allEqual = true;
                int k=0;
                try {
                    // Byte-by-byte comparison of the stored identifier against the requested one.
                    for (k=0; k<val.length; k++) {
                        if (val[k] != subjectKeyIdentifier[k]) {
                            allEqual = false;
                            break;
                        }
                    }
                }
                catch( Exception e ) {
                    throw e;
                }
                if (allEqual)
                    return (X509Certificate)iaikCert[i];
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Copies the graph's certificates into a Vector in the order the graph returns them.
     */
    private Vector getGraphCertificates() {
        iaik.x509.X509Certificate[] iaikCerts 
        = CertificateGraph.Graph().getCertificates();
        
        Vector result = new Vector();
        for (int i=0; i<iaikCerts.length; i++) {
            result.addElement(iaikCerts[i]);
        }
        return result;
    }
            
    /**
     * Round-trips through the DER encoding, so any X509Certificate implementation becomes an IAIK
     * certificate; null input gives null.
     */
    private iaik.x509.X509Certificate toIaikCertificate(X509Certificate cert)
    throws CertificateException, CertificateEncodingException {
        
        if (cert == null) return null;
        byte[] encodedCert = null;
        try {
            encodedCert = cert.getEncoded();
            
        } 
        catch (CertificateEncodingException e) {
            throw e;
        }
        return new iaik.x509.X509Certificate(encodedCert);
    }

    
    private boolean validateCertificate(X509Certificate cert) 
    throws CertificationException, UserNotLoggedInException {
        
        iaik.x509.X509Certificate iaikCert = null;
        try {
            iaikCert = toIaikCertificate(cert);
        }
        catch(Exception e) {
            // An unparseable certificate counts as untrusted instead of raising an error.
            return false;
        }
        //throws a CertificationException is cert is not valid
        certificateSource.getCertStore().validate(iaikCert);
        // Reached only when the store's validate call returns without throwing.
        return true;
    }
    
    private void checkCertificate(X509Certificate cert) 
        throws CertificationException, UserNotLoggedInException {
    }
    
    /**
     * Writes the certificate's DER encoding to the named file; any exception is caught here, so
     * the caller sees no error.
     */
    private void saveCertificate(X509Certificate cert, String fileName) 
        throws CertificationException, UserNotLoggedInException {
        
        try {
            FileOutputStream f = new FileOutputStream(fileName);
            f.write(cert.getEncoded());
            f.flush();
            f.close();
        } catch (Exception e) {}
        return;
    }
}
