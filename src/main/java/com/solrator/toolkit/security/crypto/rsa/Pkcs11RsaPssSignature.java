package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A PKCS#11 specific implementation of the RSA Probabilistic Signature Scheme (PSS).
 *
 * <p>The digest is computed in software.  When the device supports the {@code CKM_RSA_PKCS_PSS} mechanism, the PSS
 * encoding and the RSA private key operation on the digest are performed on the device; otherwise the PSS encoding is
 * performed in software.  Signature verification is not supported.</p>
 */
final class Pkcs11RsaPssSignature extends AbstractRsaPssSignature {

    // Member Data
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.security.crypto.rsa", "RsaPssSignatureImplP11");
    private Pkcs11RsaSigner signer;
    private boolean pkcs11PssSupported;
    private long hashMechanism;
    private long mgfHashMechanism;

    /**
     * Constructor.
     */
    Pkcs11RsaPssSignature() {
        super(new Pkcs11RsaSigner());
        signer = (Pkcs11RsaSigner) primitive;
    }

    /**
     * Initialize this engine for signature generation on the PKCS 11 hardware, using the given key which must be a
     * reference to a PKCS11 private key.
     */
    @Override
    protected void engineInit(PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Runs the common configure first, which sets params and maskGen; the mechanism mapping
        // below depends on both.
        super.engineInit(key, params);

        PKCS11LibraryConnection connection = null;
        long device = 0;

        // Check to see if the associated hardware device supports PSS
        try {
            // tokenKey is read after super.engineInit has initialized the signer with the key.
            TokenRSAPrivateKey tokenKey = signer.tokenKey;
            connection = tokenKey.getPKCS11LibraryConnection();
            device = tokenKey.getSlotID();
            PKCS11Information info = new PKCS11Information(connection);
            // 13 = CKM_RSA_PKCS_PSS
            pkcs11PssSupported = info.getMechanismList(device).hasMechanism(13L);
        } catch(UserFatalException cause) {
            // We are not able to access the PKCS#11 API; we will use software PSS encoding
            pkcs11PssSupported = false;
            // When the device cannot be queried, this returns early and skips the mechanism
            // mapping, so software encoding is used. The hash and MGF checks below are not applied
            // in that case.
            return;
        }

        // Determine the parameters for the CKM_RSA_PKCS_PSS mechanism; these parameters must match those used by the
        // digest computation (which is performed in software) and the MGF1 mask generation function
        AlgorithmID hashAlgorithm = this.params.getHashAlgorithm();
        if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
            hashMechanism = 544L; // CKM_SHA_1
        } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
            hashMechanism = 597L; // CKM_SHA224
        } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
            hashMechanism = 592L; // CKM_SHA256
        } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
            hashMechanism = 608L; // CKM_SHA384
        } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
            hashMechanism = 624L; // CKM_SHA512
        } else {
            throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported digest algorithm '" +
                                          hashAlgorithm.toMessageString() + "'");
        }
        // The device parameters can only express MGF1, so any other mask generation function is
        // rejected.
        if (maskGen instanceof Mgf1MaskGenerator) {
            hashAlgorithm = ((Mgf1MaskGenerator) maskGen).getHashAlgorithm();
            if (hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1)) {
                mgfHashMechanism = 1L; // CKG_MGF1_SHA1
            } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha224)) {
                mgfHashMechanism = 5L; // CKG_MGF1_SHA224
            } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha256)) {
                mgfHashMechanism = 2L; // CKG_MGF1_SHA256
            } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha384)) {
                mgfHashMechanism = 3L; // CKG_MGF1_SHA384
            } else if(hashAlgorithm.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha512)) {
                mgfHashMechanism = 4L; // CKG_MGF1_SHA512
            } else {
                throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported mask generation function " +
                                              "digest algorithm '" + hashAlgorithm.toMessageString() + "'");
            }
        } else {
            throw new InvalidKeyException("Invalid Algorithm Parameters: Unsupported mask generation function " +
                                          "(MGF) '" + this.params.getMaskGenAlgorithm().toMessageString() + "'");
        }
    }

    /**
     * Signature verification is not supported on the PKCS#11 device.
     */
    @Override
    protected void engineInit(PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Public key init throws an unchecked exception here, while the verify methods below throw
        // SignatureException.
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device " +
                                   "is not supported.");
    }

    /**
     * Generate a signature on the given digest value.  If the device supports the {@code CKM_RSA_PKCS_PSS} mechanism,
     * the PSS encoding and signing are performed on the device; otherwise the PSS encoding is performed in software.
     */
    @Override
    protected byte[] engineSignUsingDigest(byte[] digestValue) throws SignatureException {
        // Sign using software PSS
        if (!pkcs11PssSupported) {
            log.trace("engineSignUsingDigest - Performing PSS encoding in software because the " +
                      "CKM_RSA_PKCS_PSS mechanism is not supported by this PKCS#11 device");
            // The software path signs through the same primitive, which then uses the token key
            // for the raw RSA operation.
            return super.engineSignUsingDigest(digestValue);
        }

        log.trace("engineSignUsingDigest - Performing PSS encoding on the PKCS#11 device.");

        // Get the PKCS#11 library connection
        JNIPKCS11 jniPKCS11;
        TokenRSAPrivateKey tokenKey = signer.tokenKey;
        try {
            jniPKCS11 = tokenKey.getPKCS11LibraryConnection().getJNIPKCS11();
        } catch(UserFatalException cause) {
            throw new SignatureException("Signature generation on the" +
                                         "PKCS#11 device failed; unable to access the PKCS#11 API", cause);
        }

        // Get a temporary session
        long device = tokenKey.getSlotID();
        try {
            // A session is taken for each signature and always released in the finally block, even
            // when sign init or sign fails.
            long session = jniPKCS11.getTemporarySession(device);
            try {
                // Initialize an RSA-PSS signature operation (13 = CKM_RSA_PKCS_PSS)
                jniPKCS11.SignInitWithRSAPSSParameters(session, 13L,
                        tokenKey.getObjectHandle(), hashMechanism, mgfHashMechanism, params.getSaltLength());

                // Sign the digest
                return jniPKCS11.sign(session, digestValue);
            } finally {
                // Release the temporary session when the signature is complete
                jniPKCS11.releaseTemporarySession(device, session);
            }
        } catch(UserFatalException cause) {
            throw new SignatureException("Signature generation on the PKCS#11 device " +
                                         "failed", cause);
        }
    }

    /**
     * Signature verification is not supported on the PKCS#11 device.
     */
    @Override
    protected boolean engineVerifyUsingDigest(byte[] digestValue, byte[] signature) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    /**
     * Signature verification is not supported on the PKCS#11 device.
     */
    @Override
    protected boolean engineVerifyUsingDigest(byte[] digestValue,
                                              byte[] signature,
                                              int signatureOffset,
                                              int signatureLength) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

}
