package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * Authority Key Identifier CRL Testlet. Where present, a CRL AuthorityKeyIdentifier extension must match
 * -the issuer name and serial number attributes of the CA that issued the CRL and
 * -the key identifier attribute in the CA's SubjectKeyIdentifier extension
 */
public class AuthorityKeyIdentifierCRLTestlet implements CRLTestlet
{
    private X509Certificate issuerCertificate = null;

    /**
     * Filled by notify and kept until reset. Values from an earlier CRL remain if reset is not
     * called between CRLs.
     */
    private BigInteger authorityCertSerialNumber = null;
    private GeneralNames authorityCertIssuer = null;
    private byte[] keyIdentifier = null;

    /**
     * Called to initialize the CRLTestlet for validation.
     * @param issuerCertificate the X509Certificate (signing certificate) containing the public key and attributes to be used in validating the CRL
     * @param dataSet the TestletDataSet
     */
    @Override
    public void init(X509Certificate issuerCertificate, TestletDataSet dataSet)
    {
        // validate reads the issuer's DN, serial number and SubjectKeyIdentifier from this
        // certificate.
        this.issuerCertificate = issuerCertificate;
    }

    /**
     * Called when a extension matching this testlet's OID is encountered. The testlet overrides this method to get
     * the extension so it can be validated.
     * @param extension the Extension that must be validated by the testlet
     * @param dataSet the TestletDataSet for this validation.
     */
    @Override
    public void notify(V3Extension extension,TestletDataSet dataSet)
    {
        AuthorityKeyIdentifier akIdentifier = (AuthorityKeyIdentifier) extension;
        if (extension!=null)
        {
            // Any of these may be null when the extension omits the field. A missing field skips
            // the matching check in validate.
            authorityCertSerialNumber = akIdentifier.getAuthorityCertSerialNumber();
            authorityCertIssuer = akIdentifier.getAuthorityCertIssuer();
            keyIdentifier = akIdentifier.getKeyIdentifier();
        }
    }

    /**
     * Called to validate a CRL with respect to the extension being analyzed by the CRLTestlet.
     * @param crl the X509CRL being analyzed by the processor
     * @param dataSet the TestletDataSet for this validation.
     * @exception ExtensionException if a problem occurs while validating the CRL
     */
    @Override
    public void validate(X509CRL crl,TestletDataSet dataSet) throws ExtensionException
    {
        // validate authorityCertIssuer and authorityCertSerialNumber
        if(authorityCertSerialNumber!=null && authorityCertIssuer!=null)
        {
            // The issuer and serial checks run only when both fields are present. If only one is
            // present, neither is checked.
            Enumeration enumeration = authorityCertIssuer.getNames();
            if(enumeration==null)
                throw new ExtensionException("Invalid issuer name.");

            // Only the first GeneralName is compared. Any further names in the extension are
            // ignored.
            GeneralName generalName = (GeneralName)enumeration.nextElement();
            if(generalName==null)
                throw new ExtensionException("Invalid issuer name.");

            // The cast assumes the first name is a directory name.
            Name name = (Name)generalName.getName();
            if(name == null)
                throw new ExtensionException("Invalid issuer name.");

			// authorityCertIssuer names the issuer of the CA certificate, so it is compared with
			// that certificate's issuer DN, not its subject.
			if(!name.equals(issuerCertificate.getIssuerDN()))
                throw new ExtensionException("Invalid issuer name.");

			if(!authorityCertSerialNumber.equals(issuerCertificate.getSerialNumber()))
                throw new ExtensionException("Invalid issuer serial number.");
        }

        // validate keyIdentifier
        if(keyIdentifier!=null && keyIdentifier.length>0)
        {
            // An empty key identifier is treated the same as an absent one, and no check is made.
            SubjectKeyIdentifier skIdentifier=null;
	        try
	        {
                // The throwaway instance is created only to obtain the SubjectKeyIdentifier OID.
                skIdentifier = (SubjectKeyIdentifier)issuerCertificate.getExtension(new SubjectKeyIdentifier().getObjectID());
	        }
	        catch(X509ExtensionInitException xei)
	        {
	            throw new ExtensionException(xei.getMessage());
	        }

	        // If the CRL carries a key identifier, the signing CA must have a SubjectKeyIdentifier
	        // extension.
	        if(skIdentifier==null)
                throw new ExtensionException("Invalid issuer's SubjectKeyIdentifier.");

            byte[] bKeyIdentifier = skIdentifier.get();

            // The bytes must match exactly, including length.
            if(!CryptoUtils.equalsBlock(bKeyIdentifier,keyIdentifier))
                throw new ExtensionException("Invalid KeyIdentifier");
        }
    }

    /**
     * Resets the testlet in preparation for a new CRLTestlet
     * @param dataSet the TestletDataSet
     */
    @Override
    public void reset(TestletDataSet dataSet)
    {
        // issuerCertificate is not cleared here; the next init replaces it.
        authorityCertSerialNumber = null;
        authorityCertIssuer = null;
        keyIdentifier = null;
    }
}
