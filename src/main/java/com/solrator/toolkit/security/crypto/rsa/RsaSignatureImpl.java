package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;

import java.security.AccessController;

/**
 * Base class for the various implementations of RSA signature algorithms.
 */
public abstract class RsaSignatureImpl extends DigitalSignatureWithSoftDigestImpl {
    RsaSignatureImpl() {
    }

    RsaSignatureImpl(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) {
        setDigestAlgInfo(digestAlgInfo);
    }

    /**
     * Returns the RSA signature implementation named by the given descriptor.
     * 
     * @exception RuntimeException if an implementation of the named algorithm
     * could not be instantiated.
     */
    public static DigitalSignatureImpl getInstance(String implCfgDescriptor) throws RuntimeException {
        try {
            // The instantiation runs with this code's own privileges, whatever the caller's
            // permissions are.
            return AccessController.doPrivileged(new ImplInstantiator(implCfgDescriptor));
        }
        catch (Exception cause) {
            // Every failure, checked or unchecked, is reported as a RuntimeException that names
            // the descriptor.
            throw new RuntimeException("Unable to instantate an instance of the RSA signature implementation '"
                    + implCfgDescriptor + "'", cause);
        }
    }
}
