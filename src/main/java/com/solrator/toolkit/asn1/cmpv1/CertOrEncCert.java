package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * The certificate a CA returns, in the clear or encrypted.
 *
 * <pre>
 * CertOrEncCert ::= CHOICE {
 *     certificate     [0] Certificate,
 *     encryptedCert   [1] EncryptedValue }
 * </pre>
 */
public class CertOrEncCert implements ASN1Type {

    /**
     * These are the tag numbers of the CHOICE alternatives. decode and toASN1Object must use the
     * same values.
     */
    private static final int CERTIFICATE_TAG = 0;
    private static final int ENCRYPTED_CERT_TAG = 1;

    private X509Certificate certificate;
    private EncryptedValue encryptedCert;

    public CertOrEncCert(X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("'certificate' cannot be null");
        }
        this.certificate = certificate;
    }

    public CertOrEncCert(EncryptedValue encryptedCert) {
        if (encryptedCert == null) {
            throw new IllegalArgumentException("'encryptedCert' cannot be null");
        }
        this.encryptedCert = encryptedCert;
    }

    public CertOrEncCert(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * The certificate in the clear, or null when it came encrypted.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * The encrypted certificate, or null when it came in the clear.
     */
    public EncryptedValue getEncryptedCert() {
        return encryptedCert;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Both fields are reset so a reused object holds only the newly decoded alternative. The
        // getters and toASN1Object rely on exactly one of them being non-null.
        certificate = null;
        encryptedCert = null;
        // Both alternatives are context-specific tagged. Anything else is rejected before the try,
        // so its message gets no "decode error" prefix.
        if (!(obj instanceof CON_SPEC)) {
            throw new CodingException("CertOrEncCert must be a CON_SPEC");
        }
        CON_SPEC c = (CON_SPEC) obj;
        try {
            switch (c.getAsnType().getTag()) {
                case CERTIFICATE_TAG:
                    // The tag is explicit, so the certificate is the content of the CON_SPEC.
                    certificate = new X509Certificate();
                    certificate.decode((ASN1Object) c.getValue());
                    break;
                case ENCRYPTED_CERT_TAG:
                    encryptedCert = new EncryptedValue((ASN1Object) c.getValue());
                    break;
                default:
                    throw new CodingException("invalid tag '" + c.getAsnType().getTag() + "'");
            }
        } catch (Exception e) {
            throw new CodingException("CertOrEncCert decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        // Every constructor and every successful decode sets exactly one field. When certificate
        // is null, encryptedCert is the one set.
        if (certificate != null) {
            // With no implicit flag the tag wraps the value, matching how decode reads
            // c.getValue().
            return new CON_SPEC(CERTIFICATE_TAG, certificate.toASN1Object());
        }
        return new CON_SPEC(ENCRYPTED_CERT_TAG, encryptedCert.toASN1Object());
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
