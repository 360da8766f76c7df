/*
 * Shared RSA signing logic for the CAPI digest-specific subclasses, each of which only passes a
 * digest descriptor to the constructor. Key checking accepts only CapiRsaPrivateKey instances.
 * Signing hands the digest object to its hash, whose getSignedHash produces the signature bytes,
 * so the digest must already hold the data before signing.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithCapiDigestImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

abstract class CapiRsaSignatureImpl extends DigitalSignatureWithCapiDigestImpl {

    CapiRsaSignatureImpl(DigitalSignatureImpl.DigestAlgorithmInfo pDigestAlgorithmInfo) {
        super(pDigestAlgorithmInfo);
    }

    @Override
    protected CapiPrivateKey engineCheckKeyType(
            PrivateKey key) throws InvalidKeyException {

        CapiRsaPrivateKey capiRsaKey;
        try {
            // A failed cast becomes InvalidKeyException with the cast failure as its cause, so
            // callers get the checked exception the key-check contract declares instead of a
            // ClassCastException.
            capiRsaKey = (CapiRsaPrivateKey)key;
        } catch (ClassCastException ex) {
            throw new InvalidKeyException("Only MS-CAPI RSA keys are supported; key must be an instance of '"+
                                          CapiRsaPrivateKey.class.getName()+"'",
                                          ex);
        }
        return capiRsaKey;
    }

    @Override
    protected byte[] engineSignUsingCapiDigest(CapiDigest digest)
            throws CapiException {
        // The signature comes entirely from the hash object; the prefix and padding handling of
        // the PKCS#1 classes is not used on this path.
        return digest.getHash().getSignedHash();
    }

}
