/*
 * RSA form of the CAPI private key, exposing the modulus through RSAKey. The modulus is read from
 * the key's exported public half on first use and then cached.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.EntrustLogicError;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

public final class CapiRsaPrivateKey extends CapiPrivateKey implements RSAKey {
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Null until getModulus first succeeds.
     */
    private BigInteger modulus;

    public CapiRsaPrivateKey(CryptKey cryptKey) {
        super(cryptKey);
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public BigInteger getModulus() {
        try {
            if (this.modulus == null) {
                // the modulus is taken from the exported public key
                RSAPublicKey rsaPubKey = (RSAPublicKey) cryptKey.exportPublicKey();
                this.modulus = rsaPubKey.getModulus();
            }
        } catch (ClassCastException e) {
            // An exported key that is not RSA means the handle and this class disagree, and this
            // is reported as a logic error.
            throw new EntrustLogicError(e);
        } catch (CapiException e) {
            // RSAKey.getModulus cannot throw checked exceptions, so a CAPI failure becomes
            // unchecked.
            throw new RuntimeException("Unable to extract the modulus from the MSCAPI-based RSA private key", e);
        }

        return modulus;
    }

}
